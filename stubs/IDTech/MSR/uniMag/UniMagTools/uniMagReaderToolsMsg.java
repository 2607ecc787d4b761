/*
 * Stand-in for uniMagReaderToolsMsg of IDTech's UniMag SDK (the reader is a device; the SDK cannot
 * be had): the callbacks of the reader's tools (commands, challenge, firmware update) that
 * com.obrivio.structures.UnimagSupport implements. The uniMagReader stand-in never calls them.
 */
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {
	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);
	void onReceiveMsgChallengeResult(int result, byte[] response);
	void onReceiveMsgUpdateFirmwareProgress(int progress);
	void onReceiveMsgUpdateFirmwareResult(int result);
}
