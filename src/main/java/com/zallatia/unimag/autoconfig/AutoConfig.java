/*
 * Searches for audio settings under which the reader answers, then saves the setting that works
 * and reports it to an AutoConfigClient. run() picks one of two searches from the method field.
 * When an XML file name is given, each search first walks that file's profiles, sending
 * set-baud-rate, powerup-string and get-setting commands through a uniMagReaderHelper and blocking
 * on a per-command monitor until onReceiveMsgCommandResult or onReceiveMsgTimeout sets
 * doneCommandID. If no profile succeeds, it sweeps baud rates, output frequencies and input
 * frequencies from a ConfigHelper, running a RecordThread and a PowerUpThread for each input
 * frequency. safeStop sets a flag that the loops check and wakes the record and play monitors.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.autoConfigMsg;
import IDTech.MSR.uniMag.uniMagReaderHelper;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimag.command.Command;
import com.zallatia.unimag.command.CommandExecutor;
import com.zallatia.unimag.command.StringCommandSender;
import com.zallatia.unimag.command.impl.GetSettingCommand;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.AudioHelper;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.ConfigFileUtil;
import com.zallatia.unimag.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * This thread searches for a ConfigParameter that works on the current phone and reports it to the
 * AutoConfigClient. Both search orders try profiles from an XML file first, then fall back to a
 * frequency sweep. Command replies come through the autoConfigMsg callbacks, and the search blocks
 * on the matching monitor until one has come in.
 */
public class AutoConfig extends Thread implements autoConfigMsg{
    /**
     * Also used as the thread's name, set at the end of the constructor.
     */
    public static final String LOG_TAG = "AutoConfig";
    /**
     * Returned by getVersion.
     */
    public static final String VERSION_NUMBER = "0.9";

    /**
     * Receives progress percentages during the search, then a reportConfig call: the found
     * ConfigParameter on success, null on failure or on any Throwable caught in run.
     */
    private AutoConfigClient client;
    /**
     * Chosen in the constructor from the manufacturer. It owns the queues of baud rates, output
     * frequencies and input frequencies that the sweep phase consumes, and the current
     * ConfigParameter that the sweep tests and saves.
     */
    private ConfigHelper configHelper;
    /**
     * The main thread waits on it twice per input frequency, first for the recorder to be ready
     * and then for the audio to be read. safeStop also notifies it, which ends either wait early.
     */
    private Object recordMutex = new Object(); //Mutex between recorder thread and main thread
    /**
     * Handed to RecordThread and PowerUpThread; in this class it is only notified, by safeStop.
     */
    private Object playMutex = new Object(); //Mutex between player thread and main thread
    /**
     * Set by safeStop and cleared at the start of run. The loops of both searches test it between
     * attempts, so a stop takes effect at the next check rather than inside a wait in progress.
     */
    private boolean askedToBeStopped = false;

    /**
     * Rebuilt for each output frequency in the sweep and shared with every RecordThread for that
     * frequency; its parseData result decides whether GetSetting is tried.
     */
    private WaveformParser waveformParser;
	/**
	 * Replaced for every GetSetting try and kept in a field so that safeStop can stop the one in
	 * progress.
	 */
	private CommandExecutor commandExecutor;
    /**
     * Supplied by the caller and notified in run's finally block. It is never notified when
     * startAutoConfig reports the saved config without starting the thread.
     */
    private Object mutex;
    private Context context;
	private boolean bSaveLog = false;
    /**
     * 0 selects configUniMag and 1 selects configUniMagSelectBestOne. Any other value makes run
     * only set and reset the volume, with no search and no report.
     */
    private int method = 0;

	/**
	 * Filled once by the static block through reflection; these default strings remain if the
	 * field lookup throws one of the caught exceptions.
	 */
	private static String manufacturer = "Unknown Manufacturer";
	private static String model = "Unknown Model";
	/**
	 * Number of XML profiles already attempted, counted by position in the file. It is static, so
	 * it outlives a single AutoConfig: a later search skips every profile whose position is at or
	 * below it. It is reset to 0 before each sweep phase.
	 */
	private static int indexOfProfileTried;
	
	/**
	 * Used without a null check throughout the XML phase, so it must be set before the thread
	 * starts whenever a file name is given. It sends the commands, and its callbacks arrive
	 * through the autoConfigMsg methods below.
	 */
	private uniMagReaderHelper myUniMagReaderHelper = null;
	/**
	 * Set only by the three-argument startAutoConfig. When it is null, both searches skip the XML
	 * phase and go straight to the sweep.
	 */
	String strXMLfilename = null;
	
	/**
	 * There is one monitor per command ID: this one for 4 (get setting), the next for 3 (powerup
	 * string) and the third for 5 (set baud rate). Each callback notifies only the monitor that
	 * matches its ID.
	 */
	private Object sendCmdGetSettingMutex = new Object();
	private Object sendCmdGetPowerStringMutex = new Object();
	private Object sendCmdSetBaudrateMutex = new Object();
	/**
	 * Set to true by a result callback for IDs 3, 4 or 5 and to false by any timeout callback. It
	 * is cleared before each send, so after the wait it tells whether that send got a reply.
	 */
	private boolean bReturnedCommand = false;
	/**
	 * ID of the command whose reply or timeout has come in, set under that command's mutex. The
	 * search clears it before each send and waits until it matches, so a callback that comes
	 * before the wait is not missed.
	 */
	private int doneCommandID = 0;
	/**
	 * A fresh copy of the latest reply bytes. It is read only after a wait that ended with
	 * bReturnedCommand true.
	 */
	private byte[] commandResult = null;
	
	/**
	 * Reports VERSION_NUMBER.
	 */
	public static String getVersion()
	{
		return VERSION_NUMBER;
	}
	/**
	 * Runs once when the class loads. It reads Build.MANUFACTURER and Build.MODEL by reflection
	 * and leaves the defaults in place if the lookup throws.
	 */
	static
	{
		try {
			Class buildClass = Build.class;
			Field f = buildClass.getField("MANUFACTURER");
			// Field.get ignores its instance argument for a static field, so the new Build object
			// only satisfies the call signature.
			manufacturer = (String) f.get(new Build());
			
			buildClass = Build.class;
			f = buildClass.getField("MODEL");
			model = (String) f.get(new Build());
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// Profile skipping starts from the first profile when the class loads.
		indexOfProfileTried = 0;
	}
	
	/**
	 * Picks the ConfigHelper subclass by a case-insensitive match on the manufacturer, so
	 * "samsung" or "SAMSUNG" both select SamsungConfigHelper. A null manufacturer, or one that
	 * matches none of the four names, gets the base ConfigHelper.
	 */
	public AutoConfig(AutoConfigClient client, Context context, Object mutex) {
		super();
		this.context = context;
		this.mutex = mutex;
		
		this.client = client;
		if(manufacturer != null){
			if( manufacturer.equalsIgnoreCase("Samsung"))
			{
				configHelper = new SamsungConfigHelper(manufacturer, model);
			}
			else if( manufacturer.equalsIgnoreCase("LGE"))
			{
				configHelper = new LGEConfigHelper(manufacturer, model);
			}
			else if( manufacturer.equalsIgnoreCase("Motorola"))
			{
				configHelper = new MotorolaConfigHelper(manufacturer, model);
			}
			else if( manufacturer.equalsIgnoreCase("Toshiba"))
			{
				configHelper = new ToshibaConfigHelper(manufacturer, model);
			}
			else
			{
				configHelper = new ConfigHelper(manufacturer, model);
			}
		}
		else
		{
			configHelper = new ConfigHelper(manufacturer, model);
		}
		setName(LOG_TAG);
	}
	/**
	 * Must be called before start whenever a file name is passed, because the XML phase uses the
	 * helper without checking it.
	 */
	public void setUniMagReaderHelper(uniMagReaderHelper helper)
	{
		myUniMagReaderHelper = helper;
	}
	
	
	/**
	 * At the start of a search the flag is copied into CommUtil, and it is also passed to each
	 * WaveformParser and CommandExecutor; a change made after the search begins reaches only
	 * objects created later.
	 */
	public void setEnableSaveLog( boolean bEnableSaveLog )
	{
		bSaveLog = bEnableSaveLog;
	}
	
	/**
	 * Reads the stored configuration on the caller's thread without starting the search.
	 */
	public ConfigParameter getSavedConfig() {
		return ConfigFileUtil.getConfigFromSavedFile(context);
	}
	
	
	/**
	 * With overwriteSavedConfig false, the saved config is reported at once on the caller's thread
	 * with true as the second argument, which only this path passes; methodType is ignored here.
	 * With true, the thread starts and run uses the method field, which only the three-argument
	 * overload sets.
	 */
	public void startAutoConfig(boolean overwriteSavedConfig, int methodType) {
		if ( !overwriteSavedConfig ) {
                //If it`s not overwriting, report the config from the saved file
                client.reportConfig(ConfigFileUtil.getConfigFromSavedFile(context), true);
		} else {
			// A Thread can be started only once, so a second call on the same instance throws
			// IllegalThreadStateException.
			start();
		}
	}
	
	/**
	 * Records the search method and the XML file name before delegating, so run sees both when the
	 * thread starts.
	 */
	public void startAutoConfig(String ConfigFilename, boolean overwriteSavedConfig, int methodType) {
		method = methodType;
		strXMLfilename =  ConfigFilename; 
		startAutoConfig( overwriteSavedConfig, methodType );
	}
	
	/**
	 * Sets the volume, runs the chosen search and restores the volume. Any Throwable is turned
	 * into a null report, and the caller's mutex is always notified at the end.
	 */
	public void run() {
		try {
			// A safeStop that arrives before this line is undone here, and the search still runs.
			askedToBeStopped = false;
			AudioHelper audioHelper = new AudioHelper(context);
			if(audioHelper != null) {
				audioHelper.setVolume();

				// Only 0 and 1 start a search; see the method field.
				if(0 == method)
					configUniMag();
				else if (1 == method)
					configUniMagSelectBestOne();
				
				audioHelper.resetVolume();
			}
		} catch (Throwable e) {
			// A Throwable escaping either search, including one thrown after a config was already
			// reported, leads to this failure report.
			Log.e(LOG_TAG, "Autoconfig aborted due to Throwable: "+e);
			client.reportConfig(null, false);
		} finally {
			Log.d(LOG_TAG, "MainThread is done. Notify the calling thread.");
			// The thread waiting on mutex is woken whether the search succeeded, failed or threw.
			if(mutex != null) {
				synchronized (mutex) { mutex.notifyAll(); }
			}
		}
	}
	
    /**
     * This method start to configure the device by iterating through all possible configuration based on manufacturer
     * one after another, until the right configuration is found or there is no more possible configuration.
     * @throws Exception
     */
	 private void configUniMagSelectBestOne() throws Exception {
	    	// Both phases of this search follow configUniMag. The difference is that a GetSetting
	    	// reply in the XML phase is first passed through WaveformAnalyze.
	    	Log.i(LOG_TAG, "Start to configure "+model+" by "+manufacturer);
	        client.reportProgress(0);
	        // The log file opened here is closed on each path that reports a result; a path that
	        // throws leaves it to run's handler.
	        CommUtil.createLogFile(context);
	        CommUtil.setEnableSaveLog(bSaveLog);
	        CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG [1]===== ********");
	        // The baud rate and output frequency last sent in the sweep. Since a baud rate of 0
	        // ends the sweep before any send, starting both at 0 guarantees the first pair is
	        // sent.
	        int lastBaudRate = 0;
	        int lastOutputFrequency = 0;

			// Without a file name the XML phase is skipped entirely.
			if( strXMLfilename!=null )
			{
				ConfigFromXMLFile myConfigFromXMLFile = new ConfigFromXMLFile( );
				
				// If Initial returns false, no profile is tried and the search goes straight to
				// the sweep.
				if( myConfigFromXMLFile.Initial(strXMLfilename, manufacturer) )
				{
					int indexCurrent = 0;
					// The total is used only in log lines.
					int indexTotal = myConfigFromXMLFile.getProfileCount();
					while(true)
					{
						// getNextConfig returning null marks the end of the profiles.
						StructConfigParameters myStructConfigParameters = myConfigFromXMLFile.getNextConfig();
						if( myStructConfigParameters==null )
							break;
						if( askedToBeStopped )
							break;
						
					    client.reportProgress( myConfigFromXMLFile.getCurrentExecutionPercent());
					    
						// indexCurrent is the 1-based position of this profile. With
						// indexOfProfileTried at 2 from an earlier run, profiles 1 and 2 are
						// skipped and profile 3 is tried, which raises the counter to 3 before any
						// command is sent.
						indexCurrent++;
					    if( indexCurrent>indexOfProfileTried )
					    {
					    	indexOfProfileTried++;

					    	CommUtil.WriteLogIntoFile("****** TRY "+myStructConfigParameters.getModelNumber()+" PROFILE"+"********");
					    	CommUtil.WriteLogIntoFile("****** PROFILE Index: "+indexOfProfileTried+"/"+indexTotal+"********");
					    	Log.d("***~~~***", "****** TRY "+myStructConfigParameters.getModelNumber()+" PROFILE"+"********");
					    	Log.d("***~~~***", "****** PROFILE Index: "+indexOfProfileTried+"/"+indexTotal+"********");
					    	int baudRate = myStructConfigParameters.getBaudRate();
					    	// This object is sent to the helper before every command for this
					    	// profile, changed by setOutputWaveDirection below, and is the one
					    	// saved and reported on success.
					    	ConfigParameter configParameter = CommUtil.getConfigParameterFromStruct(manufacturer, model, myStructConfigParameters);
						    	
							//1st, trying 0 command
						    {
						    	Log.i(LOG_TAG, "AutoConfig: Trying baud rate ["+baudRate+"]");
						        
						        CommUtil.packageCommandSetBaudRate(750, "02534101", Integer.toString(baudRate),5000);
					            
						        int outputFrequency = myStructConfigParameters.getFrequenceOutput();
					            {
					            	Log.i(LOG_TAG, "Trying with Output Frequency = ["+outputFrequency+"]");
                                    // The order of steps matters: the parameters are set, the
                                    // flags cleared and the receiver registered before the send. A
                                    // callback that comes back quickly therefore updates fresh
                                    // state rather than being wiped by the clear.
                                    myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
									bReturnedCommand = false;
									doneCommandID = 0;
									myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
									// The outcome of this send and of the next one only affects
									// logging. The profile goes on to the powerup request whether
									// or not the helper replied.
									myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(0);
									
									Log.d("***~~~***", "***=== waiting for command");
									// wait() has no timeout. It returns only once
									// onReceiveMsgCommandResult or onReceiveMsgTimeout for command
									// ID 5 has come in, even before the wait began. An interrupt
									// is swallowed and the attempt carries on.
									synchronized (sendCmdSetBaudrateMutex) {
								        try {
								        	while (doneCommandID != 5) sendCmdSetBaudrateMutex.wait();
								        } catch (InterruptedException e) {
								        }
									}
									Log.d("***~~~***", "***===  command okay");
									if( bReturnedCommand )
									{
										Log.d("***~~~***", "***=== set baud rate okay...");
										Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
										CommUtil.WriteLogIntoFile("set baud rate okay - ["+new String(commandResult)+"]");
									}
					            }
					    	}
						    
						    //2nd, trying 1 command
						    {
                                // The same pattern with argument 1; its wait also ends on command
                                // ID 5.
                                myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
								bReturnedCommand = false;
								doneCommandID = 0;
								myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
								myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(1);
								
								Log.d("***~~~***", "***=== waiting for command");
								synchronized (sendCmdSetBaudrateMutex) {
							        try {
							        	while (doneCommandID != 5) sendCmdSetBaudrateMutex.wait();
							        } catch (InterruptedException e) {
							        }
								}
								Log.d("***~~~***", "***===  command okay");
								if( bReturnedCommand )
								{
									Log.d("***~~~***", "***=== set baud rate okay...");
									Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
									CommUtil.WriteLogIntoFile("set baud rate okay - ["+new String(commandResult)+"]");
								}
					    	}
						    
						    // Any Exception thrown from here to the end of the profile is logged,
						    // and the search moves on to the next profile.
						    try {
						    	sleep(500);
		
								//Then send GET POWER UP STRING command to get powerup string
                                myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
								bReturnedCommand = false;
								doneCommandID = 0;
								myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
								// The reply or timeout for this request arrives with command ID 3.
								myUniMagReaderHelper.sendCommandGetPowerupString4AutoCondig();
								
								Log.d("***~~~***", "***=== waiting for command");
								synchronized (sendCmdGetPowerStringMutex) {
							        try {
							        	while (doneCommandID != 3) sendCmdGetPowerStringMutex.wait();
							        } catch (InterruptedException e) {
							        }
								}
								Log.d("***~~~***", "***===  command okay");
								// With no reply, the profile is abandoned and the loop fetches the
								// next one.
								if( bReturnedCommand )
								{//Got the powerup string
									Log.d("***~~~***", "***=== Get the powerup string, now checking the format...");
									Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
									
									CommUtil.WriteLogIntoFile("Get Powerup String - ["+new String(commandResult)+"]");
									
									String strTmp = new String(commandResult);
        	            			// Only a reply that begins with "IDT" goes on to the settings
        	            			// tries. Any other reply ends this profile without a further
        	            			// log line, and the loop continues with the next profile.
        	            			if( strTmp.startsWith("IDT") )
        	            			{
        	                			CommUtil.WriteLogIntoFile("SET BAUD RATE OKAY. Begin to get settings.");

										// Two passes start from the profile's own direction and
										// toggle after the first. A profile with direction 0 is
										// tried with 0 and then 1. Each pass allows two tries, so
										// a profile gets at most four GetSetting requests.
										short directionWave = myStructConfigParameters.getDirectionOutputWave();
										short indexOrderWaveform = 1;
										int tryNumber = 2;
										for (short i = indexOrderWaveform; i >= 0 && !askedToBeStopped; i--) {
											// The ConfigParameter and the struct are both updated,
											// so the saved and reported config carries the
											// direction that was actually tried.
											configParameter.setOutputWaveDirection(directionWave);
											myStructConfigParameters.setDirectionOutputWave(directionWave);
											 
		                					for(int j=0; j< tryNumber && !askedToBeStopped ; j++) {
		                						Log.w(LOG_TAG, "Testing wave direction ["+directionWave+"] --> Try # ["+(j+1)+"]");
		                						CommUtil.WriteLogIntoFile("Testing wave direction ["+directionWave+"] --> Try # ["+(j+1)+"]");
		    		                			
		                						sleep(500);

		                						// The 1-based profile position is handed to
		                						// WaveformAnalyze before each request, since the
		                						// analysis below runs on that class's static state.
		                						WaveformAnalyze.setProfileIndex( indexCurrent ); 
		    		                			myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
		    		                			bReturnedCommand = false;
		    		                			doneCommandID = 0;
		    		                			myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
		    		                			myUniMagReaderHelper.sendCommandGetSetting4AutoCondig();
		    		                			
		    		    						Log.d("***~~~***", "***=== waiting for command");
		    		    						synchronized (sendCmdGetSettingMutex) {
		    		    					        try {
		    		    					        	while (doneCommandID != 4) sendCmdGetSettingMutex.wait();
		    		    					        } catch (InterruptedException e) {
		    		    					        }
		    		    						}
		    		    						Log.d("***~~~***", "***===  command okay");
		    		    						// After a reply, the waveform is analysed and the
		    		    						// best one chosen, and control falls through to the
		    		    						// save-and-report block. After a timeout the
		    		    						// waveform is cleared, and the next try for this
		    		    						// direction begins.
		    		    						if( bReturnedCommand )
		    		    						{//Got the setting
		    		    							WaveformAnalyze.analyzeWaveform();
		    		    							WaveformAnalyze.chooseOneBest();
		    		    						}
		    		    						else
		    		    						{
		    		    							WaveformAnalyze.clearWaveform();
		    		    							
		    		    							Log.d("***~~~***", "***=== Incorrect Format, continue");
			    		                			Log.w(LOG_TAG, "Incorrect Format - ");
			    		                			CommUtil.WriteLogIntoFile("Incorrect Format - ");
											    	
			    		                			// Skips to the next try j, not the next profile.
			    		                			continue ;
		   		    							}
		   		    								
		    		                			{
						    	                	//True result found!
		    		                				Log.d("***~~~***", "***=== Found result");
		        	                    			Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
		        	                    			CommUtil.WriteLogIntoFile("Found result - ["+new String(commandResult)+"]");
		        	                    			
		        	                    			Log.d("***~~~***", "***=== WriteLogIntoFile");
		        	                    			
											    	// A failed save is only logged; the config is still
											    	// reported as found.
											    	try {
														ConfigFileUtil.saveConfigToFile(context, configParameter);
							            			} catch (IOException e) {
							            				Log.d("***~~~***", "***=== saveConfigToFile:"+e.toString());
							            			}
							            			
		    		                				Log.d("***~~~***", "****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+indexTotal+")"+"********");
													
	        	                    				Log.d("***~~~***", "***=== reportConfig");
	        	                    				
											    	//Return TRUE
											    	client.reportConfig(configParameter, false);
											    	
			        								// Closed before returning, because the return skips
			        								// the sweep and its own close.
			        								CommUtil.closeLogFile();
			        	                    				
		    		    							return;
		                						}
		        	                    	}
		                					
		                					// Only 0 and 1 are swapped. Any other direction value
		                					// is left as it is, so both passes use it.
		                					if(1 == directionWave) {
												directionWave = 0;
											}
											else if(0 == directionWave) {
												directionWave = 1;
											}
		                					
		                				}
							    	}
						    	}
								else
								{
			            			Log.d("***~~~***", "***=== failed to get powerup string, continue");
			            			CommUtil.WriteLogIntoFile("failed to get powerup string, continue - ");
									
									// Continues the profile loop with the next profile.
									continue ;
								}
						    } catch (Exception cmae) {
								// After the exception, the profile loop goes on to the next
								// profile.
								AudioControl.setStillPlayingAudio(true);
								Log.d(LOG_TAG, cmae.getMessage());
			            	}
					    }
					}
					
				}
			}

			CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG [2]===== ********");
			Log.d("***~~***", "****** ===== AUTO CONFIG LOG [2]===== ********");

			// Cleared here so that a later search starts again from the first XML profile once
			// this search has fallen through to the sweep.
			resetProfileTriedIndex();
			
	        while(true) {
	        	// getNextBaudRate returning 0 means the list is exhausted, and the only path out
	        	// of this loop other than success reports failure. A stop does not end this loop
	        	// directly. It empties each output loop at once, so baud rates are drawn until 0
	        	// and the failure report is still made.
	        	int baudRate = configHelper.getNextBaudRate();
	            if ( baudRate == 0 ) {
	            	//Return FAILURE
	              	client.reportConfig(null, false);
	              	CommUtil.closeLogFile();
	            	Log.d(LOG_TAG, "MainThread completes processing audio data");
	            	break;
	            }
	            Log.i(LOG_TAG, "AutoConfig: Trying baud rate ["+baudRate+"]");
	            
	            // Built once per baud rate and reused for every output frequency at that rate.
	            String strCmdToSend = CommUtil.packageCommandSetBaudRate(750, "02534101", Integer.toString(baudRate),5000);

	            //loop through output frequency values
	            while(true) {
		            // A value of 0 or below, or a stop request, ends the output loop; the queues
		            // are then refilled for the next baud rate.
		            int outputFrequency = configHelper.getNextOutputFreuqncy();
	                if (outputFrequency <= 0 || askedToBeStopped) {
		                break;
	                }
	                Log.i(LOG_TAG, "Trying with Output Frequency = ["+outputFrequency+"]");
	                
	                // The set-baud command is sent only when the pair changes. The pair is
	                // recorded even when sending throws, so a failing pair is not re-sent.
	                if( baudRate!=lastBaudRate || outputFrequency!=lastOutputFrequency )
                    {
                        //Create StringCommandSender
                    	StringCommandSender stringCmdSenderWaveHigh = new StringCommandSender(strCmdToSend, outputFrequency, 0, 500, null);
                    	// The two senders differ only in their third argument, 0 and 1, and both
                    	// are run one after the other.
                    	StringCommandSender stringCmdSenderWaveLow =new StringCommandSender(strCmdToSend, outputFrequency, 1, 500, null);

		            	Log.i(LOG_TAG, "AutoConfig: Setting baud rate ["+baudRate+"] using output frequency ["+outputFrequency+"]");
                        
                        //Set baud rate
                        try {
                        	// If initialze or executeCommand throws, the remaining sends are
                        	// skipped, and the catch below still records the pair.
                        	stringCmdSenderWaveHigh.initialze();
                        	stringCmdSenderWaveHigh.executeCommand();
                        	stringCmdSenderWaveLow.initialze();
                        	stringCmdSenderWaveLow.executeCommand();

                            lastBaudRate = baudRate;
                            lastOutputFrequency = outputFrequency;
                        } catch (Exception ex) {
        					Log.w(LOG_TAG, ex.getMessage());
        					lastBaudRate = baudRate;
                            lastOutputFrequency = outputFrequency;
        				}
                    }
		            
		            try {
		            	// A fresh parser is made for each output frequency.
		            	// InvalidParameterException ends the output loop, and the search moves to
		            	// the next baud rate once the queues are refilled.
		            	waveformParser = new WaveformParser(manufacturer, model, configHelper);
		            	waveformParser.setEnableSaveLog(bSaveLog);
		            }catch (InvalidParameterException ipe) {
		                Log.w(LOG_TAG, ipe.getMessage());
		                break;
		            }
	                //loop through input frequency values
			        while(true) {
        	            // A value of 0 or below, or a stop request, ends the input loop and moves
        	            // to the next output frequency.
        	            int inputFrequency = configHelper.getNextInputFrequency();
        	            if ( inputFrequency <= 0 || askedToBeStopped ) {
			                break;
		                }
						Log.i(LOG_TAG, "Trying with Output Frequency = ["+outputFrequency+"]");
						Log.i(LOG_TAG, "Trying with Input Frequency  = ["+inputFrequency+"]");
			            
			            client.reportProgress(configHelper.getCurrentExecutionPercent());
		                
	                    //====== Start reading audio
	                    RecordThread recorder = new RecordThread(waveformParser, recordMutex, playMutex, configHelper);
	                    try {
		                    // If initialization throws one of the exceptions caught below, no
		                    // threads are started for this input frequency.
		                    recorder.initializeAudioRecord(inputFrequency);
			            	Thread recordThread = new Thread(recorder);

		                    //====== Wait for recorder to be ready
						    Log.v(LOG_TAG, "MainThread starts the RecordThread and waits for RecordThread to initialize");
						    // Playback must not start before the recorder is ready. This waits,
						    // with no timeout, for RecordThread or safeStop to notify recordMutex.
						    // RecordThread is started while recordMutex is held, so its notify
						    // cannot come before the wait.
						    synchronized (recordMutex) {
						    	// Interrupts during this wait are swallowed, and playback starts
						    	// anyway.
						    	recordThread.start();
						        try {
					            	recordMutex.wait();
	                            } catch (InterruptedException e) {
	                            }
					        }

						    //====== Start playing audio
						    AudioControl.setStillPlayingAudio(true);
						    Log.v(LOG_TAG, "MainThread starts the PlayThread");
						    PowerUpThread playThread = new PowerUpThread(playMutex, CommUtil.PowerUpFrequency.PowerupWith2_4K, configHelper);

						    playThread.initializeAudioTrack(outputFrequency);
						    Thread audioTrackThread = new Thread(playThread);
						    audioTrackThread.start();
						    
						    //Wait up to 3 minutes for the audio to be read
						    synchronized (recordMutex) {
						        try {
	                                Log.d(LOG_TAG, "MainThread waits for the audio to be read");
					            	// The wait lasts 180000 ms, which is 180 s, or 3 minutes. It
					            	// returns early when RecordThread or safeStop notifies
					            	// recordMutex, and parseData then runs on whatever the parser
					            	// holds.
					            	recordMutex.wait(180000L);
	                            } catch (InterruptedException e) {
	                                Log.d(LOG_TAG, "MainThread is notified. Start to process read audio");
	                            }
					        }
						    
						    // When parsing fails, nothing is sent and the loop moves to the next
						    // input frequency.
						    if( waveformParser.parseData() ) {
			            		// One command object serves all four tries and is reset before
			            		// each one.
			            		Command command = new GetSettingCommand();
			            		short indexOrderWaveform = 1;
			            		int tryNumber = 2;
		            			// Unlike the XML phase, the direction here comes from i alone: 1
		            			// on the first pass, then 0. Each direction gets two tries.
		            			for(short i = indexOrderWaveform; i >=0 && !askedToBeStopped ; i--) {
			    					short directionWave = 0;
			    					if(1 == i) {
			    						directionWave = 1;
			    					}
			    					else if(0 == i) {
			    						directionWave = 0;
			    					}
			    					configHelper.setCurrentOutputWaveDirection(directionWave);
			    					for(int j=0; j< tryNumber && !askedToBeStopped ; j++) {
						                // A new executor is built from the current config, which
						                // already carries the direction set for this pass.
						                commandExecutor = new CommandExecutor(configHelper.getCurrentConfigParameter());
						                commandExecutor.setEnableSaveLog(bSaveLog);
				                    		command.reset();
				                    		Log.w(LOG_TAG, "Testing wave direction ["+directionWave+"] --> Try # ["+(j+1)+"]");
				
				                    		commandExecutor.execute(command);
			
				                    		// A null response and a response in the wrong format
				                    		// both stop the executor and lead to the next try;
				                    		// only a valid format saves, reports and returns.
				                    		if(command.getResponse() != null) {
				                    			if(command.isResponseFormatValid()) {
					                    			Log.w(LOG_TAG, "Found result - ["+new String(command.getResponse())+"]");
					                    			
					                    			// An IOException while saving is ignored, and the
					                    			// config is still reported.
					                    			try {
						                    			//Save the config, now that it's found
														ConfigFileUtil.saveConfigToFile(context, configHelper.getCurrentConfigParameter());
						            				} catch (IOException e) {
						            				}
						            				
						            				//Return TRUE
						                			client.reportConfig(configHelper.getCurrentConfigParameter(), false);
					        					    	// The log file is closed here because this return
					        					    	// skips the failure path that would otherwise close
					        					    	// it.
					        					    	CommUtil.closeLogFile();
						                			return;// Break out of all loops when result is found
					                    		} 
				                    			else {
				                        			Log.w(LOG_TAG, "Incorrect Format - ");
				                        			commandExecutor.stop();
				                        		}      
				                    		}
				                    		else {
		                        			commandExecutor.stop();
				    							Log.w(LOG_TAG, "No Response from Send GetSetting command");
			                        		}       
				            			}
			                		}
				            	}
	            	    } catch (ConfigMinorAdjustmentException cmae) {
							// Each of these exceptions ends work on the current input frequency,
							// and the loop continues with the next one.
							AudioControl.setStillPlayingAudio(true);
                            Log.d(LOG_TAG, cmae.getMessage());
                        } catch (InvalidParameterException ipe) {
                        	AudioControl.setStillPlayingAudio(true);
                        	Log.d(LOG_TAG, ipe.getMessage());
                        } catch (ConfigRetryException cre) {
                        	// If the helper has a current output frequency but no current input
                        	// frequency, the input queue is refilled, so input frequencies are
                        	// tried again at this output frequency.
                        	if ( configHelper.getCurrentOutputFrequency() != 0 && configHelper.getCurrentInputFrequency() == 0 ) {
                            	Log.d(LOG_TAG, cre.getMessage());
	                    		configHelper.populateInputFrequencyQueue();
                        	}
                        	AudioControl.setStillPlayingAudio(true);
			            }
				    }
			    }
	            // Both queues are refilled so that the next baud rate sweeps the full grid of
	            // output and input frequencies again.
	            configHelper.populateInputFrequencyQueue();
	            configHelper.populateOutputFrequencyQueue();
	        }
	    }
	    
	    
    /**
     * This method start to configure the device by iterating through all possible configuration based on manufacturer
     * one after another, until the right configuration is found or there is no more possible configuration.
     * @throws Exception
     */
    private void configUniMag() throws Exception {
    	// Uses the same two phases as configUniMagSelectBestOne. Here any reply to GetSetting in
    	// the XML phase is accepted directly, with no waveform analysis.
    	Log.i(LOG_TAG, "Start to configure "+model+" by "+manufacturer);
        client.reportProgress(0);
        CommUtil.createLogFile(context);
        CommUtil.setEnableSaveLog(bSaveLog);
        CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG [1]===== ********");
        int lastBaudRate = 0;
        int lastOutputFrequency = 0;

		if( strXMLfilename!=null )
		{
			ConfigFromXMLFile myConfigFromXMLFile = new ConfigFromXMLFile( );
			
			// If Initial fails, no profile is tried.
			if( myConfigFromXMLFile.Initial(strXMLfilename, manufacturer) )
			{
				int indexCurrent = 0;
				int indexTotal = myConfigFromXMLFile.getProfileCount();
				while(true)
				{
					StructConfigParameters myStructConfigParameters = myConfigFromXMLFile.getNextConfig();
					if( myStructConfigParameters==null )
						break;
					if( askedToBeStopped )
						break;
					
				    client.reportProgress( myConfigFromXMLFile.getCurrentExecutionPercent());
				    
					indexCurrent++;
				    // Profiles at positions up to indexOfProfileTried are skipped. The counter
				    // rises before this profile's commands are sent, so a profile that throws is
				    // not retried by the next run.
				    if( indexCurrent>indexOfProfileTried )
				    {
				    	indexOfProfileTried++;

				    	CommUtil.WriteLogIntoFile("****** TRY "+myStructConfigParameters.getModelNumber()+" PROFILE"+"********");
				    	CommUtil.WriteLogIntoFile("****** PROFILE Index: "+indexOfProfileTried+"/"+indexTotal+"********");
				    	Log.d("***~~~***", "****** TRY "+myStructConfigParameters.getModelNumber()+" PROFILE"+"********");
				    	Log.d("***~~~***", "****** PROFILE Index: "+indexOfProfileTried+"/"+indexTotal+"********");
				    	int baudRate = myStructConfigParameters.getBaudRate();
				    	ConfigParameter configParameter = CommUtil.getConfigParameterFromStruct(manufacturer, model, myStructConfigParameters);
					    	
						//1st, trying 0 command
					    {
					    	Log.i(LOG_TAG, "AutoConfig: Trying baud rate ["+baudRate+"]");
				            
					        int outputFrequency = myStructConfigParameters.getFrequenceOutput();
				            {
				            	Log.i(LOG_TAG, "Trying with Output Frequency = ["+outputFrequency+"]");
                                myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
								bReturnedCommand = false;
								doneCommandID = 0;
								myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
								// The reply to this request only affects logging; the powerup
								// request follows regardless.
								myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(0);
								Log.d("***~~~***", "***=== sending the set baud rate command (0)");
							
								synchronized (sendCmdSetBaudrateMutex) {
							        try {
							        	while (doneCommandID != 5) sendCmdSetBaudrateMutex.wait();
							        } catch (InterruptedException e) {
							        }
								}
								Log.d("***~~~***", "***===  command end");
								if( bReturnedCommand )
								{
									Log.d("***~~~***", "***=== set baud rate okay...");
									Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
									CommUtil.WriteLogIntoFile("set baud rate okay - ["+new String(commandResult)+"]");
								}
				            }
				    	}
					    
					    //2nd, trying 1 command
					    {
                            myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
							bReturnedCommand = false;
							doneCommandID = 0;
							myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
							myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(1);
							Log.d("***~~~***", "***=== sending the set baud rate command (1)");
							
							synchronized (sendCmdSetBaudrateMutex) {
						        try {
						        	while (doneCommandID != 5) sendCmdSetBaudrateMutex.wait();
						        } catch (InterruptedException e) {
						        }
							}
							Log.d("***~~~***", "***===  command end");
							if( bReturnedCommand )
							{
								Log.d("***~~~***", "***=== set baud rate okay...");
								Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
								CommUtil.WriteLogIntoFile("set baud rate okay - ["+new String(commandResult)+"]");
							}
				    	}
					    
					    try {
					    	sleep(500);
	
							//Then send GET POWER UP STRING command to get powerup string
                            myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
							bReturnedCommand = false;
							doneCommandID = 0;
							myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
							// The wait below ends on command ID 3, whether by reply or by timeout.
							myUniMagReaderHelper.sendCommandGetPowerupString4AutoCondig();
							Log.d("***~~~***", "***=== Geting power up string command");
							
							synchronized (sendCmdGetPowerStringMutex) {
						        try {
						        	while (doneCommandID != 3) sendCmdGetPowerStringMutex.wait();
						        } catch (InterruptedException e) {
						        }
							}
							Log.d("***~~~***", "***===  command end");
							if( bReturnedCommand )
							{//Got the powerup string
								Log.d("***~~~***", "***=== Get the powerup string, now checking the format...");
								Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
								
								CommUtil.WriteLogIntoFile("Get Powerup String - ["+new String(commandResult)+"]");
								
								String strTmp = new String(commandResult);
    	            			// A reply that does not start with "IDT" skips the settings tries.
    	            			// The loop then continues with the next profile and logs nothing
    	            			// further.
    	            			if( strTmp.startsWith("IDT") )
    	            			{
    	                			CommUtil.WriteLogIntoFile("Get Power up string okay. Begin to get settings.");

									// Two passes start from the profile's direction and toggle;
									// two tries each give at most four requests.
									short directionWave = myStructConfigParameters.getDirectionOutputWave();
									short indexOrderWaveform = 1;
									int tryNumber = 2;
									for (short i = indexOrderWaveform; i >= 0 && !askedToBeStopped; i--) {
										configParameter.setOutputWaveDirection(directionWave);
										myStructConfigParameters.setDirectionOutputWave(directionWave);
										 
	        		                	for(int j=0; j< tryNumber && !askedToBeStopped ; j++) {
	        		                		Log.w(LOG_TAG, "Testing wave direction ["+directionWave+"] --> Try # ["+(j+1)+"]");
		    		                		CommUtil.WriteLogIntoFile("Testing wave direction ["+directionWave+"] --> Try # ["+(j+1)+"]");
		                			
	        		                		sleep(500);
	        		                		
	        		                		myUniMagReaderHelper.AutoConfigSetParameters(configParameter);
	        		                		bReturnedCommand = false;
	        		                		doneCommandID = 0;
	        		                		myUniMagReaderHelper.setAutoConfigMsgReceiver( this );
	        		                		myUniMagReaderHelper.sendCommandGetSetting4AutoCondig();
	        		                		Log.d("***~~~***", "***=== Get setting command");
	        		                		
	        		    					synchronized (sendCmdGetSettingMutex) {
	        		    				        try {
	        		    				        	while (doneCommandID != 4) sendCmdGetSettingMutex.wait();
	        		    				        } catch (InterruptedException e) {
	        		    				        }
	        		    					}
	        		    					Log.d("***~~~***", "***===  command end");
	        			                		
	    		    						// Any reply ends the search with this profile. The
	    		    						// only format check applied is the "IDT" test on the
	    		    						// powerup string.
	    		    						if( bReturnedCommand )
	    		    						{//Return the Setting
	    		    							Log.d("***~~~***", "***=== Found Setting result");
	    		    							Log.w(LOG_TAG, "Found result - ["+new String(Common.getHexStringFromBytes(commandResult))+"]");
	    		    							CommUtil.WriteLogIntoFile("Found Setting result - ["+new String(commandResult)+"]");
	    		    							
	    		    							Log.d("***~~~***", "***=== WriteLogIntoFile");
		        	                    			
											    	try {
														ConfigFileUtil.saveConfigToFile(context, configParameter);
							            			} catch (IOException e) {
							            				Log.d("***~~~***", "***=== saveConfigToFile:"+e.toString());
							            			}
							            			
		    		                				Log.d("***~~~***", "****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+indexTotal+")"+"********");
		    		                				CommUtil.WriteLogIntoFile("****** Okay for "+myStructConfigParameters.getModelNumber()+" PROFILE, ("+indexOfProfileTried+"/"+indexTotal+")"+"********");
	        	                    				Log.d("***~~~***", "***=== reportConfig");
	        	                    				
											    	//Return TRUE
											    	client.reportConfig(configParameter, false);
											    	
			        								CommUtil.closeLogFile();
			        	                    				
	    			        						return;
	    		    						}
	    		    						else
	    		    						{
	    		    							Log.d("***~~~***", "***=== Incorrect Setting Format, continue");
		    		                			Log.w(LOG_TAG, "Incorrect Format - ");
		    		                			CommUtil.WriteLogIntoFile("Incorrect Setting Format - ");
										    	
		    		                			// Moves on to the next try for the same direction.
		    		                			continue ;
	   		    							}
	        		                	}
									
										// Only 0 and 1 are swapped; other values are used
										// unchanged in both passes.
										if(1 == directionWave) {
											directionWave = 0;
										}
										else if(0 == directionWave) {
											directionWave = 1;
										}
									}
    	            			}
							}
							else
							{
		            			Log.d("***~~~***", "***=== failed to get powerup string, continue");
		            			CommUtil.WriteLogIntoFile("failed to get powerup string, continue - ");
								
								// A missing powerup reply moves the search to the next profile.
								continue ;
							}
					    } //end try
					    
					    catch (Exception cmae) {
							// Once the exception is logged, the next profile is tried.
							AudioControl.setStillPlayingAudio(true);
							Log.d(LOG_TAG, cmae.getMessage());
		            	}
				    } //end if( indexCurrent>indexOfProfileTried )
				} //end while
				
			} //end if( myConfigFromXMLFile.Initial(strXMLfilename, manufacturer) )
		}
		
		CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG [2]===== ********");
		Log.d("***~~***", "****** ===== AUTO CONFIG LOG [2]===== ********");

		// Resets the static counter so that a later search begins with the first XML profile.
		resetProfileTriedIndex();
		
        while(true) {
        	// When the rates are exhausted, failure is reported and the log is closed. Because a
        	// stop only empties the inner loops, a stopped sweep also ends here.
        	int baudRate = configHelper.getNextBaudRate();
            if ( baudRate == 0 ) {
            	//Return FAILURE
              	client.reportConfig(null, false);
              	CommUtil.closeLogFile();
            	Log.d(LOG_TAG, "MainThread completes processing audio data");
            	break;
            }
            Log.i(LOG_TAG, "AutoConfig: Trying baud rate ["+baudRate+"]");
            
            String strCmdToSend = CommUtil.packageCommandSetBaudRate(750, "02534101", Integer.toString(baudRate),5000);

            //loop through output frequency values
            while(true) {
	            int outputFrequency = configHelper.getNextOutputFreuqncy();
                if (outputFrequency <= 0 || askedToBeStopped) {
	                break;
                }
                Log.i(LOG_TAG, "Trying with Output Frequency = ["+outputFrequency+"]");
                
                // As in the other search, a pair that has just been sent, or has just failed to
                // send, is not sent again.
                if( baudRate!=lastBaudRate || outputFrequency!=lastOutputFrequency )
                {
                    //Create StringCommandSender
                	StringCommandSender stringCmdSenderWaveHigh = new StringCommandSender(strCmdToSend, outputFrequency, 0, 500, null);
                	StringCommandSender stringCmdSenderWaveLow =new StringCommandSender(strCmdToSend, outputFrequency, 1, 500, null);

                	Log.i(LOG_TAG, "AutoConfig: Setting baud rate ["+baudRate+"] using output frequency ["+outputFrequency+"]");
                    
                    //Set baud rate
                    try {
                    	stringCmdSenderWaveHigh.initialze();
                    	stringCmdSenderWaveHigh.executeCommand();
                    	stringCmdSenderWaveLow.initialze();
                    	stringCmdSenderWaveLow.executeCommand();

                        lastBaudRate = baudRate;
                        lastOutputFrequency = outputFrequency;
                    } catch (Exception ex) {
    					Log.w(LOG_TAG, ex.getMessage());
    					lastBaudRate = baudRate;
                        lastOutputFrequency = outputFrequency;
    				}
                }
	            
	            try {
	            	// The parser is rebuilt per output frequency. If it cannot be built, the
	            	// search skips to the next baud rate.
	            	waveformParser = new WaveformParser(manufacturer, model, configHelper);
	            	waveformParser.setEnableSaveLog(bSaveLog);
	            }catch (InvalidParameterException ipe) {
	                Log.w(LOG_TAG, ipe.getMessage());
	                break;
	            }
                //loop through input frequency values
		        while(true) {
    	            int inputFrequency = configHelper.getNextInputFrequency();
    	            if ( inputFrequency <= 0 || askedToBeStopped ) {
		                break;
	                }
					Log.i(LOG_TAG, "Trying with Output Frequency = ["+outputFrequency+"]");
					Log.i(LOG_TAG, "Trying with Input Frequency  = ["+inputFrequency+"]");
		            
		            client.reportProgress(configHelper.getCurrentExecutionPercent());
	                
                    //====== Start reading audio
                    RecordThread recorder = new RecordThread(waveformParser, recordMutex, playMutex, configHelper);
                    try {
	                    recorder.initializeAudioRecord(inputFrequency);
		            	Thread recordThread = new Thread(recorder);

	                    //====== Wait for recorder to be ready
					    Log.v(LOG_TAG, "MainThread starts the RecordThread and waits for RecordThread to initialize");
					    // Started while recordMutex is held, so its notify cannot come before the wait.
					    synchronized (recordMutex) {
					    	recordThread.start();
					        try {
				            	recordMutex.wait();
                            } catch (InterruptedException e) {
                            }
				        }

					    //====== Start playing audio
					    AudioControl.setStillPlayingAudio(true);
					    Log.v(LOG_TAG, "MainThread starts the PlayThread");
					    PowerUpThread playThread = new PowerUpThread(playMutex, CommUtil.PowerUpFrequency.PowerupWith2_4K, configHelper);

					    playThread.initializeAudioTrack(outputFrequency);
					    Thread audioTrackThread = new Thread(playThread);
					    audioTrackThread.start();
					    
					    //Wait up to 3 minutes for the audio to be read
					    synchronized (recordMutex) {
					        try {
                                Log.d(LOG_TAG, "MainThread waits for the audio to be read");
				            	// Waits at most 180000 ms, which is 3 minutes. It ends sooner when
				            	// RecordThread or safeStop notifies.
				            	recordMutex.wait(180000L);
                            } catch (InterruptedException e) {
                                Log.d(LOG_TAG, "MainThread is notified. Start to process read audio");
                            }
				        }
					    
					    // GetSetting is tried only when the recorded audio parses.
					    if( waveformParser.parseData() ) {
		            		Command command = new GetSettingCommand();
		            		short indexOrderWaveform = 1;
		            		int tryNumber = 2;
	            			// Directions are tried in the order 1 then 0, with two tries each, and
	            			// a fresh CommandExecutor is used for every try.
	            			for(short i = indexOrderWaveform; i >=0 && !askedToBeStopped ; i--) {
		    					short directionWave = 0;
		    					if(1 == i) {
		    						directionWave = 1;
		    					}
		    					else if(0 == i) {
		    						directionWave = 0;
		    					}
		    					configHelper.setCurrentOutputWaveDirection(directionWave);
		    					for(int j=0; j< tryNumber && !askedToBeStopped ; j++) {
					                commandExecutor = new CommandExecutor(configHelper.getCurrentConfigParameter());
					                commandExecutor.setEnableSaveLog(bSaveLog);
			                    		command.reset();
			                    		Log.w(LOG_TAG, "Testing wave direction ["+directionWave+"] --> Try # ["+(j+1)+"]");
			
			                    		commandExecutor.execute(command);

			                    		// Only a non-null response in a valid format saves,
			                    		// reports and returns; any other outcome stops the
			                    		// executor.
			                    		if(command.getResponse() != null) {
			                    			if(command.isResponseFormatValid()) {
				                    			Log.w(LOG_TAG, "Found result - ["+new String(command.getResponse())+"]");
				                    			
				                    			try {
					                    			//Save the config, now that it's found
													ConfigFileUtil.saveConfigToFile(context, configHelper.getCurrentConfigParameter());
					            				} catch (IOException e) {
					            				}
					            				
					            				//Return TRUE
					                			client.reportConfig(configHelper.getCurrentConfigParameter(), false);
				        					    	CommUtil.closeLogFile();
					                			return;// Break out of all loops when result is found
				                    		} 
			                    			else {
			                        			Log.w(LOG_TAG, "Incorrect Format - ");
			                        			commandExecutor.stop();
			                        		}      
			                    		}
			                    		else {
	                        			commandExecutor.stop();
			    							Log.w(LOG_TAG, "No Response from Send GetSetting command");
		                        		}       
			            			}
		                		}
			            	}
            	    } catch (ConfigMinorAdjustmentException cmae) {
						AudioControl.setStillPlayingAudio(true);
                        Log.d(LOG_TAG, cmae.getMessage());
                    } catch (InvalidParameterException ipe) {
                    	AudioControl.setStillPlayingAudio(true);
                    	Log.d(LOG_TAG, ipe.getMessage());
                    } catch (ConfigRetryException cre) {
                    	// The input queue is refilled only when an output frequency is current and
                    	// no input frequency is, so this output frequency gets its input
                    	// frequencies again.
                    	if ( configHelper.getCurrentOutputFrequency() != 0 && configHelper.getCurrentInputFrequency() == 0 ) {
                        	Log.d(LOG_TAG, cre.getMessage());
                    		configHelper.populateInputFrequencyQueue();
                    	}
                    	AudioControl.setStillPlayingAudio(true);
		            }
			    }
		    }
            // Both queues are refilled so that the next baud rate starts from the complete
            // frequency lists.
            configHelper.populateInputFrequencyQueue();
            configHelper.populateOutputFrequencyQueue();
        }
    }

    /**
     * Sets the stop flag, clears the playing flag, stops the current executor and wakes any waits
     * on playMutex and recordMutex. The waits on the three command monitors are not woken here.
     * They end only when the helper's callback for their command ID arrives.
     */
    public void safeStop() {
        askedToBeStopped = true;
        AudioControl.setStillPlayingAudio(false);
        if (commandExecutor != null) commandExecutor.stop();
        if (playMutex != null) {
            synchronized (playMutex) {
                playMutex.notifyAll();
            }
        }
        if (recordMutex != null) {
            synchronized (recordMutex) {
                recordMutex.notifyAll();
            }
        }
    }

    /**
     * Filled by the static block from Build, or left as "Unknown Manufacturer".
     */
    public static String getManufacturer() {
        return manufacturer;
    }

    /**
     * Filled by the static block from Build, or left as "Unknown Model".
     */
    public static String getModel() {
        return model;
    }
    
    /**
     * Clears the static profile counter, so the next XML phase in this process starts again from
     * the first profile.
     */
    public static void resetProfileTriedIndex()
    {
    	indexOfProfileTried = 0;
	}

	/**
	 * Handles a reply for IDs 4, 3 and 5 and ignores any other ID, which wakes no waiter. The flag
	 * and the result are written before entering the monitor, so the waiting search thread sees
	 * them once it reacquires that monitor.
	 */
	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
		Log.d("***~~~***", "Auto Config => onReceiveMsgCommandResult");
		
		if( 4 == commandID)//get setting
		{
			bReturnedCommand = true;
			
			// The reply is copied into a new array, so commandResult does not share the caller's
			// buffer.
			commandResult = new byte[cmdReturn.length];
	
			System.arraycopy(cmdReturn,0,commandResult,0,cmdReturn.length);
	
			if (sendCmdGetSettingMutex != null) {
				synchronized (sendCmdGetSettingMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetSettingMutex.notifyAll, command okay");
					//This will cause the getSetting command to stop waiting for response
					doneCommandID = commandID;
					sendCmdGetSettingMutex.notifyAll();
				}
			}
		}
		else if( 3 == commandID)//get powerup string
		{
			bReturnedCommand = true;

			commandResult = new byte[cmdReturn.length];

			System.arraycopy(cmdReturn,0,commandResult,0,cmdReturn.length);
			
			//This will cause the send command sendCommandGetPowerupString4AutoCondig to stop waiting for response
			if (sendCmdGetPowerStringMutex != null) {
				synchronized (sendCmdGetPowerStringMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, command okay");
					doneCommandID = commandID;
					sendCmdGetPowerStringMutex.notifyAll();
				}
			}
		}
		else if( 5 == commandID )//set baud rate
		{
			bReturnedCommand = true;

			commandResult = new byte[cmdReturn.length];

			System.arraycopy(cmdReturn,0,commandResult,0,cmdReturn.length);
			
			//This will cause the send command sendCommandSetBaudrateForAutoCfg to stop waiting for response
			if (sendCmdSetBaudrateMutex != null) {
				synchronized (sendCmdSetBaudrateMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, command okay");
					doneCommandID = commandID;
					sendCmdSetBaudrateMutex.notifyAll();
				}
			}
		}
		
	}

	/**
	 * Handles a timeout for IDs 4, 3 and 5. It releases the matching wait exactly as a reply
	 * would, but leaves bReturnedCommand false, so the search treats the send as unanswered.
	 */
	@Override
	public void onReceiveMsgTimeout(int commandID, String strTimeoutMsg) {
		// The flag is cleared for any ID, including ones that wake no waiter.
		bReturnedCommand = false;
		
		if( 4 == commandID )//get setting
		{
			//This will cause the getSetting command to stop waiting for response
			if (sendCmdGetSettingMutex != null) {
				synchronized (sendCmdGetSettingMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetSettingMutex.notifyAll, timeout");
					doneCommandID = commandID;
					sendCmdGetSettingMutex.notifyAll();
				}
			}
		}
		else if( 3 == commandID)//get powerup string
		{
			if (sendCmdGetPowerStringMutex != null) {
				synchronized (sendCmdGetPowerStringMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, timeout");
					doneCommandID = commandID;
					sendCmdGetPowerStringMutex.notifyAll();
				}
			}
		}
		else if( 5 == commandID)//set baud rate
		{
			if (sendCmdSetBaudrateMutex != null) {
				synchronized (sendCmdSetBaudrateMutex) {
					Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, timeout");
					doneCommandID = commandID;
					sendCmdSetBaudrateMutex.notifyAll();
				}
			}
		}

	}
	
}
