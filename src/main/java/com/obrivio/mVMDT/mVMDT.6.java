package com.obrivio.mVMDT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.datecs.api.card.FinancialCard;
import com.obrivio.component.HWebWebView;
import com.obrivio.constants.IniConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.IPCPrinter;
import com.obrivio.structures.PrinterBase;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.Utils;
import com.rensalix.n5library.MagneticStripeReader.MSRSecurity;
import java.util.LinkedList;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener, BlueBamboo.BlueBambooListener, XMPPClient.XMPPListener, UnimagSupport.UnimagListener, ServiceConnection
{
	private static HWebLogging log;
	private HWebWebView browser;
    public String url;

	private IniConstants.Swipers swiper;
	private IPCPrinter printer;
	private BlueBamboo bbPrinter;
	private UnimagSupport unimagSupport;
    
	public class BlueBambooAction
	{
		public Object actionObject;
		public String actionString;
		public int type;
		public long time;
	}
	LinkedList<BlueBambooAction> bbActions;
	
	private static Context myApp;
	
    private Dialog persistentWVDialog;
    private HWEBJavascriptInterface jsInterface;
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadPersistentWebDialog(String Params)
	{
		log.logd("Loading Persistant WebView Browser");
		
		String urlValue = Utils.getKeyValue("url", Params, "&");
		String htmlValue =  Utils.getKeyValue("html", Params, "&");
		String title =  Utils.getKeyValue("title", Params, "&");
		int alignment = Utils.StringToInt(Utils.getKeyValue("alignment", Params, "&"), Gravity.CENTER);
		int width = Utils.StringToInt(Utils.getKeyValue("width", Params, "&"), WindowManager.LayoutParams.MATCH_PARENT);
		int zoomDensity = Utils.StringToInt(Utils.getKeyValue("zoom_density", Params, "&"), -1);
		
		boolean clearExisting = Utils.StringToInt(Utils.getKeyValue("clear_existing", Params, "&"), 0) == 1 ? true : false;
		
		if(persistentWVDialog != null)
    	{
    		log.logd("Persistent webview is not shown but exists");
			
			if(clearExisting == false)
			{
	    		persistentWVDialog.show();
	    		return;
			}
			else
			{
				persistentWVDialog.dismiss();
	    		persistentWVDialog = null;
			}
    	}

		width = width > 0 ? width : WindowManager.LayoutParams.WRAP_CONTENT;
		
    	final ProgressDialog progDialog = new ProgressDialog(this);
    	progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progDialog.setMessage("Loading...");
    	progDialog.setCancelable(false);
    	
    	WebView wv = new WebView(myApp);
    	
    	log.logd("Persistent webview Loading");
    	wv.getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			wv.getSettings().setBuiltInZoomControls(true);
		}
		
		wv.setWebViewClient(new WebViewClient()
    	{
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url)
    		{
    			if (url.contains("about:blank"))
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }
    			log.logd("Loading URL on WebView");
				view.loadUrl(url);
    			return true;
    		}
    		
    		@Override
    		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    		{
    			handler.cancel();
    		}
    	}
    	);
    	
		wv.addJavascriptInterface(jsInterface, "HudAndrd");
		
		persistentWVDialog = new Dialog(this, R.style.Theme_TransparentDialog)
		{
			@Override
		    public boolean onTouchEvent(MotionEvent event)
			{
				log.logd("Got a hit");
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
	                Rect dialogBounds = new Rect(0, 0, 0, 0);
	                getWindow().getDecorView().getHitRect(dialogBounds);

	                if (!dialogBounds.contains((int) event.getX(), (int) event.getY()))
	                {
	                    // Tapped outside so hide the dialog
	                	hide();
	                	return true;
	                }
	            }

	            return super.onTouchEvent(event);
			}
			
			@Override
			public void onBackPressed()
			{
				hide();
			}
		};
		
		if(title != null && title.length() > 0)
		{
			persistentWVDialog.setTitle(title);
		}
		else
		{
			persistentWVDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		persistentWVDialog.setCancelable(false);
		persistentWVDialog.setCanceledOnTouchOutside(false);

		 if(zoomDensity > -1)
		 {
			 
			 switch(zoomDensity)
			 {
			 	case 0:
				{
					 wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
					 break;
				}
			 	case 1:
			 	{
			 		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					 break;
			 	}
			 	case 2:
			 	{
			 		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			 		break;
			 	}
			 }
			 
		 }
		 
		 if(alignment != Gravity.CENTER)
		 {
			 persistentWVDialog.getWindow().setGravity(alignment);
		 }
		 
		 persistentWVDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		 
		wv.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				log.logd("WebView: Javascript log:  %s from [%d]", cm.message(), cm.lineNumber());
				return true;
			}

			@Override
			public void onProgressChanged(WebView wv, int progress)
			{
				progDialog.setProgress(progress);
				log.logd("Progress is now " + progress);
				if (progress == 100)
				{
					progDialog.dismiss();
					persistentWVDialog.show();
				}
			}
		});
		
		if(urlValue != null && urlValue.length() > 0)
		{
			progDialog.show();
			String url = new String(Base64.decode(urlValue, android.util.Base64.DEFAULT));
			log.logd("Got a load url command with the following parameters [%s]", Params);
			log.logd("Decoded URL is [%s]", url);
			wv.loadUrl(url);
		}
		else
		{
			String html = new String(Base64.decode(htmlValue, android.util.Base64.DEFAULT));
			log.logd("Got a load url command with the following parameters [%s]", Params);
			log.logd("Decoded HTML is [%s]", html);
			wv.loadData(html, "text/html", "utf-8");
		}
		
		persistentWVDialog.setContentView(wv, new LinearLayout.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT));
	}
    
	// <PAUSE time=5>
	public void printTemplateText(final String Text, final PrinterBase.PrinterDiagnostics pd)
	{
		if (allowNSScan && n5scanAvailable)
		{
			log.logd("About to Print To NSScan Terminal");
			printDemoTextForNSScan();
		}
		else
		{
			Thread printThread = new Thread(
					new Runnable()
					{
						@Override
						public void run()
						{
				
							try
							{
								Looper.prepare();
								if (printer == null)
								{
									log.logi("Printer object invalid.  Creating new one");
									printer = new IPCPrinter(myApp, log, pd);
								}
								else
								{
									printer.setPrinterDiagnostics(pd);
								}
				
								log.logd("Printer name is [%s]", printer.getDeviceName());
								log.logd("Printer object created");
				
								if (printer.getDeviceName() == null)
								{
									log.loge("Failed to connect to printer.  Cannot complete swipe");
									printer = null;
								}
								else
								{
									long timeout = System.currentTimeMillis() + 30000;
									while (timeout > System.currentTimeMillis())
									{
										if (printer.isReady())
											break;
										Thread.sleep(1000);
									}
									log.logd("Finished Sleeping");
				
									if (printer.isReady())
									{
										printText(printer, Text);
									}
									else
									{
										printer = null;
									}
								}
							}
							catch (Exception e)
							{
								// TODO:  Handle exception
							}
						}
					}
					);
			
			
			BlueBambooAction swipeAction = new BlueBambooAction();
			swipeAction.actionObject = browser;
			swipeAction.type = 1;
			swipeAction.actionString = Text;
			swipeAction.time = System.currentTimeMillis();
			
			switch(swiper)
			{
				case P25:
				{
					bbActions.add(swipeAction);
					if(bbPrinter == null)
					{
						log.logi("Printer object invalid.  Creating new one BLUEBAMBOO");
						bbPrinter = new BlueBamboo(myApp, log, pd);
						bbPrinter.setBlueBambooListener(this);
					}
					else if(bbPrinter.isReady())
					{
						log.logi("Printer BLUEBAMBOO object is already Ready");
						bbPrinter.setPrinterDiagnostics(pd);
						printText(bbPrinter, Text);
						break;
					}
					else
					{
						log.logd("Printer BLUEBAMBOO valid reconnecting");
						bbPrinter.setPrinterDiagnostics(pd);
						bbPrinter.connectToDevice();
					}
					
					log.logd("Printer name is [%s]", bbPrinter.getDeviceName());
					log.logd("Printer BLUEBAMBOO object created");
					break;
				}
				case DPP350:
				{
					printThread.start();
				}
			}
		}
	}
	
	public void printTemplateText(final String Text)
	{
		printTemplateText(Text, null);
	}
	
	
	

	private void printText(final PrinterBase printerObject, final String text)
	{
		Thread printThread = new Thread()
		{
			public void run()
			{
				// Handle <PAUSE time=# seconds>
				String regex = "\\<PAUSE time=(\\d+)\\>";
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(text);
				
				int lastEndIndex = 0;
				
				while(m.find())
				{
					MatchResult mr = m.toMatchResult();
					String time = mr.group(1);
					
					String textToPrint = text.substring(lastEndIndex, mr.start());
					
					printerObject.printText(textToPrint);
					log.logd("Printing [%s] then pausing for %d seconds", textToPrint, Integer.parseInt(time));
					
					lastEndIndex = mr.end();
					
					try
					{
						Thread.sleep(Integer.parseInt(time) * 1000);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				if(lastEndIndex < text.length())
				{
					printerObject.printText(text.substring(lastEndIndex));
				}
				
			}
		};
		printThread.start();
	}
	
	private static String escapeJsString(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029)
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	private boolean chargeRunning;
	
	private Thread chargeThread;
	private Dialog ccDiag;
	public boolean nsscanSwipeCard;
	
	@SuppressLint("DefaultLocale")
	private void chargeCard(String Params, final WebView wv)
	{
		log.logd("Got a charge card command with the following parameters [%s]", Params);
		
		if(Params == null)
		{
			Params = "";
		}
		final String resID = Utils.getKeyValue("res_id", Params, "&");
		final String name = Utils.getKeyValue("name", Params, "&");
		nsScanResID = resID;
		nsScanName = name;
		jsWebView = wv;
		
		// Get the JS function to call
		final String jsChargeCard = getString(R.string.ChargeCard);
		final String jsSwipeFailed = getString(R.string.SwipeFailed);
		
		if(chargeRunning == true)
		{
			log.loge("Charge process already running.  Ignoring command");
			return;
		}
		
		if(allowNSScan && n5scanAvailable)
		{
			boolean bEnabled = MSRSecurity.enableSwipe(187, 35911);
			if(bEnabled)
			{
				log.logi("N5Scan Started");
				showCCSwipeDialog("Swipe Card");
				nsscanSwipeCard = true;
			}
			else
			{
				showCCSwipeDialog("MSR Not Ready");
				nsscanSwipeCard = false;
			}
		}
		
		chargeThread = new Thread()
		{
			@Override
			public void run()
			{
				String jsToCall = jsSwipeFailed;
				try
				{
					chargeRunning = true;
					Looper.prepare();
					
					if(nsscanSwipeCard)
					{
						log.logi("N5Scan Started Instead of other swiper");
						startCCTimer();
					}
					else
					{
						
						if (printer == null)
						{
							showCCSwipeDialog("Connecting to printer");
							log.logi("Printer object invalid.  Creating new one");
							printer = new IPCPrinter(myApp, log);
						}

						log.logd("Printer name is [%s]", printer.getDeviceName());
						log.logd("Printer object created");

						if (printer.getDeviceName() == null)
						{
							log.loge("Failed to connect to printer.  Cannot complete swipe");
							printer = null;
							wv.loadUrl(jsSwipeFailed);
							chargeRunning = false;
							return;
						}
						else
						{
							log.logd("Device name is %s", printer.getDeviceName());
						}
						
						long timeout = System.currentTimeMillis() + 25000;
						while (timeout > System.currentTimeMillis())
						{
							if (printer.isReady())
								break;
							Thread.sleep(1000);
						}
						log.logd("Finished Sleeping");

						if (printer.isReady())
						{
							log.logd("Getting swipe");

							if (ccDiag != null && ccDiag.isShowing())
							{
								updateCCSwipeDialogTxt("Connected.  Swipe Card");
							}
							else
							{
								showCCSwipeDialog("Swipe Card");
							}

							startCCTimer();
							
							String[] tracks = printer.doReadMagstripe(40);

							if (tracks == null)
							{
								closeCCSwipeDialog();
								log.loge("No card read");
								wv.loadUrl(jsSwipeFailed);
								chargeRunning = false;
								return;
							}
							
							log.logi("Successfully read swipe");

							FinancialCard fc = printer.getCardInfo(tracks);

							String ccName = fc.getName();
							String ccExp = String.format("%02d20%02d", fc.getExpiryMonth(), fc.getExpiryYear());
							String ccNum = fc.getNumber();
							String ccNumCheck = null;
							if (tracks[1] != null)
							{
								ccNumCheck = tracks[1].substring(1, tracks[1].indexOf("="));
							}

							if (ccNumCheck != null && !ccNumCheck.equals(ccNum))
							{
								log.logi("The cc number doesn't seem to match with the track 2 data.  Setting it to the track 2 version");
								ccNum = ccNumCheck;
							}

							String js = Utils.formatString(jsChargeCard, escapeJsString(resID), escapeJsString(name), escapeJsString(ccName), escapeJsString(ccExp), escapeJsString(ccNum), escapeJsString(tracks[1]));
							jsToCall = js;
							closeCCSwipeDialog();
						}
						else
						{
							log.loge("Error getting swipe.  Printer is not ready");
							log.loge("Printer.isReady returned:  %s", printer.isReady() ? "YES" : "NO");
							closeCCSwipeDialog();
							jsToCall = jsSwipeFailed;
							printer = null;
						}
					}
				}
				catch (Exception e)
				{
					closeCCSwipeDialog();
					log.loge("Error getting swipe:  " + e.toString());
					jsToCall = jsSwipeFailed;
					printer = null;
					chargeRunning = false;
				}

				final String jsToCall2 = jsToCall;
				
				try
				{
					Activity act = (Activity)myApp;
					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								wv.loadUrl(jsToCall2);
							}
							catch (Exception e)
							{
								log.loge("Error loading browser response:  %s", e.toString());
							}
						}
					}
					);
				}
				catch (Exception e)
				{
					log.loge("Error running on ui thread [%s]", e.toString());
				}
				
				chargeRunning = false;
			}
		};

		BlueBambooAction swipeAction = new BlueBambooAction();
		swipeAction.actionObject = wv;
		swipeAction.type = 2;
		swipeAction.actionString = null;
		swipeAction.time = System.currentTimeMillis();
		if(allowNSScan && n5scanAvailable && !nsscanSwipeCard)
		{
			log.logd("Enabling NSSCAN Charge Card");
			boolean bEnabled = MSRSecurity.enableSwipe(187, 35911);

			if(bEnabled)
			{
				showCCSwipeDialog("Swipe Card");
				nsscanSwipeCard = true;
			}
			else
			{
				showCCSwipeDialog("MSR Not Ready");
				nsscanSwipeCard = false;
			}
		}
		else
		{
			switch (swiper)
			{
				case USB:
				{
					bbActions.add(swipeAction);
					break;
				}
				case DPP350:
				{
					chargeThread.start();
					break;
				}
				case P25:
				{
					log.logi("Using P25 Printer");
					if (bbPrinter == null)
					{
						showCCSwipeDialog("Connecting to printer");
						log.logi("Printer object invalid.  Creating new one");
						bbPrinter = new BlueBamboo(log, myApp);
						bbPrinter.setBlueBambooListener(this);
					}
					else if (bbPrinter.isReady())
					{
						showCCSwipeDialog("Swipe Card");
						startCCTimer();
						
						log.logd("Charing card using P25");
						bbPrinter.chargeCard(wv);

						break;
					}
					else
					{
						showCCSwipeDialog("Connecting to printer");
						bbPrinter.connectToDevice();
					}

					log.logd("Printer name is [%s]", bbPrinter.getDeviceName());
					log.logd("Printer object created");
					bbActions.add(swipeAction);
					break;
				}
				case UNIMAG:
				{
					log.logi("Using Unimag Swiper");
					if (unimagSupport.isConnected())
					{
						showCCSwipeDialog("Swipe Card");
						startCCTimer();
						log.logd("Charing card using Unimag");
						unimagSupport.startSwipeCard(wv);
					}
					else
					{
						showCCSwipeDialog("Swiper not connected");
						Thread delayThread = new Thread()
						{
							public void run()
							{
								try
								{
									sleep(2000);
									closeCCSwipeDialog();
								}
								catch (Exception e)
								{
								}
							}
						};
						delayThread.run();
						bbActions.add(swipeAction);
					}
					break;
				}
				case CARDIO: 
				{
					bbActions.add(swipeAction);
				}
				default:
					break;
			}
		}

	}
	
	
	public String nsScanResID;
	public String nsScanName;
	WebView jsWebView;
	
	private boolean allowNSScan;
	private boolean n5scanAvailable;

}
