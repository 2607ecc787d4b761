/*
 * Stand-in for uniMagReaderMsg of IDTech's UniMag SDK (the reader is a device; the SDK cannot be
 * had): the reader's callbacks that com.obrivio.structures.UnimagSupport implements, apart from the
 * tool ones in UniMagTools.uniMagReaderToolsMsg. The uniMagReader stand-in calls them on the main looper.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgToConnect();
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgCardData(byte cardDataMask, byte[] cardData);
	/** "Swipe card", "Connect the reader" or "Start Auto config failed". */
	void onReceiveMsgTimeout(String timeoutMsg);
	void onReceiveMsgFailureInfo(int status, String failureReason);
	void onReceiveMsgToCalibrateReader();
	void onReceiveMsgAutoConfigProgress(int progress);
	void onReceiveMsgAutoConfigProgress(int percent, double voltage, String status);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters config);
	void onReceiveMsgSDCardDFailed(String notes);
	boolean getUserGrant(int maxPower, String message);
}
