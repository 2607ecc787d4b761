/*
 * Stand-in for uniMagReader of IDTech's UniMag SDK (the reader is a device; the SDK cannot be had):
 * only the members com.obrivio.structures.UnimagSupport calls. It drives the reader played by
 * com.obrivio.stubs.UniMagReaderDevice and calls back on the main looper. The config XML
 * (res/raw/idt_unimagcfg_default.xml) gives the seconds a started swipe waits for a card.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrivio.stubs.UniMagReaderDevice;

import java.io.File;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

public class uniMagReader {
	private uniMagReaderMsg msg;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String xmlFile;
	private boolean verboseLogging;
	private volatile long swipeTimeoutMillis = 20000;
	private volatile boolean connected, armed;

	private final Runnable swipeTimeout = () -> {
		armed = false;
		msg.onReceiveMsgTimeout("Swipe card");
	};

	private final Consumer<byte[]> audioIn = cardPass -> handler.post(() -> {
		if (!armed)
			return;
		armed = false;
		handler.removeCallbacks(swipeTimeout);
		// The track mask is not worked out; UnimagSupport reads only the bytes.
		msg.onReceiveMsgCardData((byte) 0, cardPass);
	});

	public uniMagReader(uniMagReaderMsg msg, Context ctx, boolean debug) {
		this.msg = msg;
	}

	public void setXMLFileNameWithPath(String path) {
		xmlFile = path;
	}

	/** Reads the swipeTimeout attribute (seconds) of the config file's root element. */
	public void loadingConfigurationXMLFile(boolean load) {
		if (!load || xmlFile == null)
			return;
		try {
			String seconds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile))
					.getDocumentElement().getAttribute("swipeTimeout");
			swipeTimeoutMillis = Long.parseLong(seconds) * 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVerboseLoggingEnable(boolean enable) {
		verboseLogging = enable;
	}

	public void registerListen() {
		UniMagReaderDevice.listen(audioIn, true);
	}

	public void unregisterListen() {
		UniMagReaderDevice.listen(audioIn, false);
	}

	public void release() {
		unregisterListen();
		armed = false;
		handler.removeCallbacksAndMessages(null);
	}

	public void connectWithProfile(final StructConfigParameters profile) {
		handler.post(() -> {
			if (profile != null && UniMagReaderDevice.getAttached() != null) {
				connected = true;
				msg.onReceiveMsgConnected();
			} else
				msg.onReceiveMsgTimeout("Connect the reader");
		});
	}

	/** Arms the connected reader for one card pass; the "Swipe card" timeout ends the wait. */
	public boolean startSwipeCard() {
		if (!connected)
			return false;
		armed = true;
		handler.removeCallbacks(swipeTimeout);
		handler.postDelayed(swipeTimeout, swipeTimeoutMillis);
		return true;
	}

	/** Finds the attached reader's settings; the stand-in needs neither the XML nor force. */
	public void startAutoConfig(String xmlPath, boolean force) {
		final StructConfigParameters found = UniMagReaderDevice.getAttached();
		handler.post(() -> {
			if (found != null)
				msg.onReceiveMsgAutoConfigCompleted(found);
			else
				msg.onReceiveMsgTimeout("Start Auto config failed");
		});
	}
}
