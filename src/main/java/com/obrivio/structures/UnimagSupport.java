/*
 * Wraps one shared uniMagReader behind the smaller UnimagListener interface and turns the reader's
 * callbacks into listener events. The constructor copies the bundled configuration XML into
 * app-private storage, creates the reader, and loads any saved profile. It then starts a
 * background thread that loads the configuration and registers listening, and if a profile was
 * found it posts a profile connect to the handler. Auto-config saves its parameters as
 * swiper_profile.xml under FileConstants.PrimaryDir, and the next construction reads that file
 * back. Swiped card bytes are split into track fields and forwarded together with the object
 * passed to startSwipeCard.
 */
package com.obrivio.structures;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obrivio.constants.FileConstants;
import com.obrivio.mVMDT.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnimagSupport implements uniMagReaderMsg, uniMagReaderToolsMsg {

/**
 * Element names shared by writeProfileToXML and createProfileFromXML; changing one changes both
 * the written tag and the tag read back, so older saved profiles would then load that field as 0.
 */
private static final String XML_WAVE_DIRECTION = "wave_direction";
private static final String XML_SEARCH_DATE = "search_date";
private static final String XML_DIRECTION_OUTPUT_WAVE = "direction_output_wave";
private static final String XML_INPUT_FREQUENCY = "input_frequency";
private static final String XML_OUTPUT_FREQUENCY = "output_frequency";
private static final String XML_RECORD_BUFFER_SIZE = "record_buffer_size";
private static final String XML_READ_BUFFER_SIZE = "read_buffer_size";
private static final String XML__LOW = "__low";
private static final String XML__HIGH = "__high";
private static final String XML_LOW = "_low";
private static final String XML_HIGH = "_high";
private static final String XML_HIGH_THRESHOLD = "high_threshold";
private static final String XML_LOW_THRESHOLD = "low_threshold";
private static final String XML_DEVICE_APM_BASE = "device_apm_base";
private static final String XML_MIN = "min";
private static final String XML_MAX = "max";
private static final String XML_BAUD_RATE = "baud_rate";
private static final String XML_PREAMBLE_FACTOR = "preamble_factor";

/**
 * Static, so every instance shares one reader; each construction releases the previous reader and
 * replaces it, and older instances then act on the new reader.
 */
private static uniMagReader myUniMagReader = null;
private UnimagListener listener;
/**
 * Set only by the connect and disconnect callbacks, so it stays false until the reader first
 * reports a connection.
 */
private boolean connected = false;
/**
 * Stored by startSwipeCard and handed back unchanged in onUnimagSwipe; a later startSwipeCard
 * overwrites it.
 */
private Object callBack;
/**
 * Read by doConnectUsingProfile when it runs, not when it is posted, so a profile replaced by
 * auto-config in between is the one used.
 */
private StructConfigParameters profile;
/**
 * Bound to the Looper of the thread that constructs this object; the background thread and the
 * auto-config callback post the profile connect through it.
 */
private Handler handler = new Handler();
	public UnimagSupport(Context ctx) {
	
		// The previous reader is unregistered and released before a new one is built, so two
		// readers never listen on the audio port at once.
		if(myUniMagReader!=null){
			myUniMagReader.unregisterListen();
			myUniMagReader.release();
			myUniMagReader = null;
		}
		
		String inputFileName = getXMLFileFromRaw(ctx);
		// A failed copy returns null, and a missing file is also turned into null, so the reader
		// receives either a real path or null.
		if (!isFileExist(inputFileName))
			inputFileName = null;

		// create myUniMagReader
		myUniMagReader = new uniMagReader(this, ctx, true);
		myUniMagReader.setXMLFileNameWithPath(inputFileName);
		
//		Try to load the profile if it exists
		profile = createProfileFromXML();
		
		// audio port connects and starts the SDK loading
		new Thread() {
			public void run() {
				
				// The order matters: configuration is loaded and listening registered before any
				// profile connect is posted.
				myUniMagReader.loadingConfigurationXMLFile(true);
				myUniMagReader.setVerboseLoggingEnable(true);
				// register the reader's listener so it can connect to the device
				myUniMagReader.registerListen();
//				If there is a profile then connect using the profile
				if(profile!=null)
					handler.post(doConnectUsingProfile);
			}
		}.start();
		
	}
	
	private boolean isFileExist(String pathFileName) {
		boolean found = false;
		if (pathFileName != null) {
			File fn = new File(pathFileName);
			found = fn.exists();
		}
		return found;
	}
	/**
	 * Copies the raw resource over the private file on every call and returns its absolute path,
	 * made by joining the files directory's parent, the directory's name and the file name. Any
	 * exception makes it return null.
	 */
	private String getXMLFileFromRaw(Context ctx) {

		final String XML_FILE_NAME = "idt_unimagcfg_default.xml";

		String returnValue = XML_FILE_NAME;
		try {

			InputStream inputStream = ctx.getResources().openRawResource(R.raw.idt_unimagcfg_default);
			// The whole resource is read into a buffer sized from available() with a single read
			// call.
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();

			// Delete first so every call replaces the file with the bundled copy.
			ctx.deleteFile(XML_FILE_NAME);
			FileOutputStream fout = ctx.openFileOutput(XML_FILE_NAME, Context.MODE_PRIVATE);
			fout.write(buffer);
			fout.close();

			File dataDirectory = ctx.getFilesDir();
			returnValue = dataDirectory.getParent() + File.separator
					+ dataDirectory.getName();
			returnValue += File.separator + XML_FILE_NAME;

		} catch (Exception e) {
			e.printStackTrace();
			returnValue = null;
		}

		return returnValue;
	}
	
	public void setUnimagListener(UnimagListener unimagListener){
		listener = unimagListener;
	}
	
	public void startAudio() {
		
		myUniMagReader.registerListen();
	}
	
	public void stopAudio(){
		
		
		myUniMagReader.unregisterListen();
	}
	
	/**
	 * The callback object is stored before the swipe starts so that onReceiveMsgCardData can
	 * attach it; the return value is the reader's own result.
	 */
	public boolean startSwipeCard(Object callBackObject) {
		callBack = callBackObject;
		return myUniMagReader.startSwipeCard();
	}

	/**
	 * Recopies the configuration XML and forces auto-config. Completion arrives in
	 * onReceiveMsgAutoConfigCompleted, and failure arrives as the "Start Auto config failed"
	 * timeout.
	 */
	public void startAutoConfig(Context ctx) {
		
		String inputFileName = getXMLFileFromRaw(ctx);
		if (!isFileExist(inputFileName))
			inputFileName = null;
		myUniMagReader.startAutoConfig(inputFileName, true /*force*/);
	}
	
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters config) {
		HWebLogging.getInstance().logd("Auto Config Conpleted");
		// Save the profile, replacing any previous one
		profile = config;
		String profileString = writeProfileToXML(profile);
		try {
			FileWriter writer = new FileWriter(FileConstants.PrimaryDir+"swiper_profile.xml", false);
			writer.write(profileString);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Connect using the profile
		handler.post(doConnectUsingProfile);
		listener.onUnimagAutoConfigComplete();
	}
	
	
@Override
public void onReceiveMsgAutoConfigProgress(int progress) {
	HWebLogging log = HWebLogging.getInstance();
	log.logd("Auto Config Progress:  %d", progress);
	}

	@Override
	public void onReceiveMsgCardData(byte cardDataMask, byte[] cardData) {
		
		if(listener!=null){
			CreditCard cc = new CreditCard();
			String ccAsString = new String(cardData);
			try{
				if (ccAsString.length() > 0){
					// Control characters are stripped, then a "?" is appended so the last track
					// also ends with a separator. For example, "AB?CD?" becomes "AB?CD??", which
					// splits to ["AB","CD"] because trailing empty strings are dropped; track1 is
					// then "AB?" and track2 is "CD".
					ccAsString = ccAsString.replaceAll("\\p{Cntrl}", "");
					ccAsString += "?";
					String[] ccComponents = ccAsString.split("\\?");
					cc.track1 = ccComponents[0] +"?";
					if(ccComponents.length >= 2)
						cc.track2 = ccComponents[1];
					cc.setDataFromTrack1();
				}	
			}catch(Exception e){
				e.printStackTrace();
			}
			listener.onUnimagSwipe(ccAsString, cardData, cc, callBack);
		}
	}

	@Override
	public void onReceiveMsgChallengeResult(int result, byte[] response) {
		
		
		
	}

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
		
		

	}

	@Override
	public void onReceiveMsgConnected() {
		
		connected = true;
		if(listener!=null){
			listener.onUnimagConnected();
		}

	}

	@Override
	public void onReceiveMsgDisconnected() {
		
		connected = false;
		if(listener!=null){
			listener.onUnimagDisconnected();
		}

	}

	@Override
	public void onReceiveMsgFailureInfo(int status, String failureReason) {
		
		Log.d("mVMDT", "\n\n\n\n\nTimeout "+ failureReason);
		if(listener!=null){
			listener.onUnimagSwipeFailed();
		}
	}

	@Override
	@Deprecated
	public void onReceiveMsgSDCardDFailed(String notes) {
		
	

	}

	@Override
	public void onReceiveMsgTimeout(String timeoutMsg) {
		if(listener!=null){
			if(timeoutMsg.equalsIgnoreCase("Swipe card"))
				listener.onUnimagSwipeFailed();
			else if(timeoutMsg.equalsIgnoreCase("Connect the reader"))
				listener.onUnimagConnectFailed();
			else if(timeoutMsg.equalsIgnoreCase("Start Auto config failed"))
				listener.onUnimagAutoConfigFailed();
		
		Log.d("mVMDT", "\n\n\n\n\nTimeout "+timeoutMsg);
		}
	}

	@Override
	public void onReceiveMsgUpdateFirmwareProgress(int progress) {
		
		

	}

	@Override
	public void onReceiveMsgUpdateFirmwareResult(int result) {
		
		

	}

	@Override
	public void onReceiveMsgToCalibrateReader() {
		
		

	}

	@Override
	public void onReceiveMsgToConnect() {
		
		

	}

	@Override
	public void onReceiveMsgToSwipeCard() {
		
		

	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int percent, double voltage,
			String status) {
		
		

	}

	@Override
	public void onReceiveMsgProcessingCardData() {
		
		

	}

	@Override
	public boolean getUserGrant(int maxPower, String message) {
		
		
		return true;
	}
	
	
	/**
	 * Builds a "profile" root with one child per parameter, plus a search_date timestamp that
	 * createProfileFromXML does not read back. It returns null for a null profile and "" if
	 * building or transforming throws.
	 */
	public String writeProfileToXML(StructConfigParameters profile){
	
		if(profile==null)
			return null;
		
		String xmlString = "";
		try {
			
			// The timestamp uses the device's local time zone, for example "2000-01-31 13:05:09".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();
			
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			 
			Document document = documentBuilder.newDocument();
				 
			// create the root element
			Element rootElement = document.createElement("profile");
			document.appendChild(rootElement);
			
				Element element = document.createElement(XML_SEARCH_DATE);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(sdf.format(now)));
				
				element = document.createElement(XML_DIRECTION_OUTPUT_WAVE);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getDirectionOutputWave()+""));
				
				element = document.createElement(XML_INPUT_FREQUENCY);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getFrequenceInput()+""));
				
				element = document.createElement(XML_OUTPUT_FREQUENCY);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getFrequenceOutput()+""));
				
				element = document.createElement(XML_RECORD_BUFFER_SIZE);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getRecordBufferSize()+""));
				
				element = document.createElement(XML_READ_BUFFER_SIZE);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getRecordReadBufferSize()+""));
				
				element = document.createElement(XML_WAVE_DIRECTION);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getWaveDirection()+""));
				
				element = document.createElement(XML_LOW);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.get_Low()+""));
				
				element = document.createElement(XML_HIGH);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.get_High()+""));
				
				element = document.createElement(XML__LOW);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.get__Low()+""));
				
				element = document.createElement(XML__HIGH);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.get__High()+""));
				
				element = document.createElement(XML_HIGH_THRESHOLD);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.gethighThreshold()+""));
				
				element = document.createElement(XML_LOW_THRESHOLD);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getlowThreshold()+""));
				
				element = document.createElement(XML_DEVICE_APM_BASE);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getdevice_Apm_Base()+""));
				
				element = document.createElement(XML_MIN);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getMin()+""));
				
				element = document.createElement(XML_MAX);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getMax()+""));
				
				element = document.createElement(XML_BAUD_RATE);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getBaudRate()+""));
				
				element = document.createElement(XML_PREAMBLE_FACTOR);
				rootElement.appendChild(element);
				element.appendChild(document.createTextNode(profile.getPreAmbleFactor()+""));
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			Properties outFormat = new Properties();
	        // Produces indented output that keeps the XML declaration.
	        outFormat.setProperty( OutputKeys.INDENT, "yes" );
	        outFormat.setProperty( OutputKeys.METHOD, "xml" );
	        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
	        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
	        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
	        transformer.setOutputProperties( outFormat );
	        // Only the document element is transformed.
	        DOMSource domSource = new DOMSource( document.getDocumentElement() );
	        OutputStream output = new ByteArrayOutputStream();
	        StreamResult result = new StreamResult( output );
	        transformer.transform( domSource, result );
	     
	        xmlString = output.toString();
		} catch (Exception e) {
		}
		
		return xmlString;
	}
	
	/**
	 * Returns null when no saved profile exists. Otherwise it reads the whole file, parses it and
	 * fills a fresh StructConfigParameters, where each missing or non-numeric field defaults to 0
	 * (0.0 for device_apm_base).
	 */
	public StructConfigParameters createProfileFromXML(){
		File profileFile = new File(FileConstants.PrimaryDir+"swiper_profile.xml");
		byte[] xmlBytes = null;
		
		if(!profileFile.exists()){
			HWebLogging.getInstance().logi("Profile does not exist");
			return null;
		}
		else{
			
			// Load the profile
			try{
				FileInputStream fis = new FileInputStream(profileFile);
				BufferedInputStream bis = new BufferedInputStream(fis);
				xmlBytes = new byte[(int)profileFile.length()];
				bis.read(xmlBytes);
				fis.close();
				
			}catch (Exception e){
				e.printStackTrace();
			}
			
			//Now parse the file into the structure
			XMLParser xmlParser = new XMLParser(new String(xmlBytes));
			StructConfigParameters params = new StructConfigParameters();
			Node traverser;
			// Accepts a file whose root is "profile" and also one where "profile" is a direct
			// child of the root; in the second case a missing child leaves traverser null, and
			// every field then takes its default.
			if (xmlParser != null
					&& xmlParser.RootNode() != null
					&& xmlParser.RootNode().getNodeName()
							.equals("profile"))
				traverser = xmlParser.RootNode();
			
			else
				traverser = xmlParser.FindChild("profile");
			
			// Parse the parameters
			
			params.set__High((short) XMLParser.GetTreeInt(traverser, XML__HIGH, 0));
			params.set__Low((short) XMLParser.GetTreeInt(traverser, XML__LOW, 0));
			params.set_High((short) XMLParser.GetTreeInt(traverser, XML_HIGH, 0));
			params.set_Low((short) XMLParser.GetTreeInt(traverser, XML_LOW, 0));
			params.setBaudRate(XMLParser.GetTreeInt(traverser, XML_BAUD_RATE, 0));
			params.setdevice_Apm_Base(XMLParser.GetTreeDouble(traverser, XML_DEVICE_APM_BASE, 0.0));
			params.setDirectionOutputWave((short)XMLParser.GetTreeInt(traverser, XML_DIRECTION_OUTPUT_WAVE, 0));
			params.setFrequenceInput(XMLParser.GetTreeInt(traverser, XML_INPUT_FREQUENCY, 0));
			params.setFrequenceOutput(XMLParser.GetTreeInt(traverser, XML_OUTPUT_FREQUENCY, 0));
			params.sethighThreshold((short)XMLParser.GetTreeInt(traverser, XML_HIGH_THRESHOLD, 0));
			params.setlowThreshold((short)XMLParser.GetTreeInt(traverser, XML_LOW_THRESHOLD, 0));
			params.setMax((short) XMLParser.GetTreeInt(traverser, XML_MAX, 0));
			params.setMin((short) XMLParser.GetTreeInt(traverser, XML_MIN, 0));
			params.setPreAmbleFactor((short) XMLParser.GetTreeInt(traverser, XML_PREAMBLE_FACTOR, 0));
			params.setRecordBufferSize(XMLParser.GetTreeInt(traverser, XML_RECORD_BUFFER_SIZE, 0));
			params.setRecordReadBufferSize(XMLParser.GetTreeInt(traverser, XML_READ_BUFFER_SIZE, 0));
			params.setWaveDirection(XMLParser.GetTreeInt(traverser, XML_WAVE_DIRECTION, 0));
			
			return params;
		}
	}
	
	final String XML_SWIPER_PROFILE = "swiper_profile.xml";
	/**
	 * Connects with whatever profile is current when it runs, and does nothing if the static
	 * reader is null.
	 */
	private Runnable doConnectUsingProfile = new Runnable(){

		@Override
		public void run() {
			if(myUniMagReader!=null){
				myUniMagReader.connectWithProfile(profile);
			}
			
		}
	};
	
	/**
	 * Callbacks mapped from the reader: connect and disconnect events, timeouts and failure info
	 * (as swipe, connect or auto-config failures), card data (as onUnimagSwipe), and auto-config
	 * completion.
	 */
	public interface UnimagListener{
		public void onUnimagSwipeFailed();
		public void onUnimagConnectFailed();
		public void onUnimagAutoConfigFailed();
		public void onUnimagConnected();
		public void onUnimagDisconnected();
		public void onUnimagSwipe(String data, byte[] cardData, CreditCard cc, Object callBack);
		public void onUnimagAutoConfigComplete();
	}
}
