/*
 * Builds command messages for the N5 service and sends them over a Messenger. Each public command
 * method gets a Message from toMessage, with the command's numeric code as its what value, and
 * packs any arguments into its data Bundle under fixed keys. It then hands the message to send.
 * send only delivers while connect has stored a service Messenger, so before connect or after
 * disconnect each command is dropped without an error. Each sent message carries a replyTo
 * Messenger wrapping the N5ResponseHandler given to connect, so the service's replies reach that
 * handler.
 */
package com.rensalix.n5library.client;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.rensalix.protocol.CommandCode;
import com.rensalix.util.LogUtil;

/**
 * <p>
 * The N5 message sender is a lightweight wrapper for the commands required to communicate
 * with the N5Service. Functionality can be added here and used like:
 * <p>
 * sender.&lt;commandName&gt;(&lt;arguments&gt;);
 * <p>
 * Where the sender is obtained from:
 * ServiceLocator.getServiceClient();
 */
public class N5MessageSender {
    // The service we are communicating with.
    private Messenger serviceMessenger;
    /**
     * Handler for the service's replies; send wraps it in a new Messenger for each outgoing
     * message.
     */
    private N5ResponseHandler responseHandler;
    private Object lock = new Object();

    // The modified time of the last time a command was sent.
    private long lastSendNanos = System.nanoTime();

    public N5MessageSender() {
    }

    /**
     * Each attach helper replaces the message's data with a new Bundle holding one value, so
     * calling two helpers on one message keeps only the last one. Callers that need more keys add
     * them through getData afterwards, as printGraphic does.
     */
    private Message attachByte(Message msg, byte byteValue) {
        Bundle data = new Bundle();
        data.putByte("com.rensalix.n5service.SIMPLE_BYTE", byteValue);
        msg.setData(data);
        return msg;
    }

    private Message attachShort(Message msg, short shortValue) {
        Bundle data = new Bundle();
        data.putShort("com.rensalix.n5service.SIMPLE_SHORT", shortValue);
        msg.setData(data);
        return msg;
    }

    private Message attachByteArray(Message msg, byte[] arrayValue) {
        Bundle data = new Bundle();
        data.putByteArray("com.rensalix.n5service.ARRAY_BYTE", arrayValue);
        msg.setData(data);
        return msg;
    }

    /**
     * Takes a pooled Message with no target handler; its what is the command's code, which
     * N5ResponseHandler and StatusQueue later match replies against.
     */
    public Message toMessage(CommandCode code) {
        return Message.obtain(null, code.getValue());
    }

    public void disconnect() {
        // Only the messenger is cleared and the handler reference stays, so later commands are
        // dropped by send until connect is called again.
        this.serviceMessenger = null;
    }

    /**
     * The messenger must be stored before this first send, because send drops anything while
     * serviceMessenger is null; the connection-info command is therefore the first message the
     * service gets.
     */
    public void connect(Messenger serviceMessenger, N5ResponseHandler responseHandler) {
        this.serviceMessenger = serviceMessenger;
        this.responseHandler = responseHandler;
        send(toMessage(CommandCode.SEND_CONNECTION_INFO));
    }

    /**
     * While disconnected the message is neither sent nor timestamped.
     */
    public void send(Message msg) {
        if (serviceMessenger != null) {
            // Attach handler to response.
            msg.replyTo = new Messenger(responseHandler);
            // Send the command.
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException re) {
                // A failed remote call is only logged and the timestamp below is still updated.
                LogUtil.log(serviceMessenger, "unable to send message");
            }
            // Update time stamp.
            lastSendNanos = System.nanoTime();
        }
    }

    /// region Print Commands
    public void resetPrinter() {
        send(toMessage(CommandCode.PRINT_OP_RESET));
    }

    public void requestPlatformAvailable() {
        send(toMessage(CommandCode.PLATFORM_AVAILABLE));
    }

    public void requestPrintStatus() {
        send(toMessage(CommandCode.PRINT_GET_STATUS));
    }

    public void printData(byte[] data) {
        send(attachByteArray(toMessage(CommandCode.PRINT_DATA), data));
    }

    public void cancelPrint() {
        send(toMessage(CommandCode.PRINT_OP_CANCEL));
    }

    public void resetElapsedTime() {
        send(toMessage(CommandCode.PRINT_OP_RESET_ELAPSED));
    }

    public void endOfJob() {
        send(toMessage(CommandCode.PRINT_OP_EOJ));
    }

    public void updatePrintStatus() {
        send(toMessage(CommandCode.PRINT_OP_UPDATE_STATUS));
    }

    public void setPrintContrast(byte contrast) {
        send(attachByte(toMessage(CommandCode.PRINT_OP_CONTRAST), contrast));
    }

    public void printBarcode(byte[] barcodeCommand) {
        send(attachByteArray(toMessage(CommandCode.PRINT_BARCODE), barcodeCommand));
    }

    public void seekPrint(short y) {
        send(attachShort(toMessage(CommandCode.PRINT_OP_SEEK), y));
    }

    /**
     * getData returns the Bundle that attachByteArray just set, so rows and columns are added next
     * to the image bytes instead of replacing them, and all three travel in one message.
     */
    public void printGraphic(byte[] data, int rows, int columns) {
        Message msg = attachByteArray(toMessage(CommandCode.PRINT_GRAPHIC), data);
        msg.getData().putInt("com.rensalix.n5service.PRT_GRAPHIC_ROWS", rows);
        msg.getData().putInt("com.rensalix.n5service.PRT_GRAPHIC_COLS", columns);
        send(msg);
    }
    /// endregion

    public void requestHotSwapPercent() {
        send(toMessage(CommandCode.HOT_SWAP_FULL_PERCENT));
    }

    /// region Settings Commands
    public void writeSetting(int peripheral, int setting, int on) {
        // peripheral is cut to its low byte and setting to its low 16 bits, so peripheral 300 is
        // sent as 44 and setting 70000 as 4464. on is sent in full.
        Message msg = toMessage(CommandCode.SETTING_WRITE);
        msg.getData().putByte("com.rensalix.n5service.SIMPLE_BYTE", (byte)peripheral);
        msg.getData().putShort("com.rensalix.n5service.SIMPLE_SHORT", (short)setting);
        msg.getData().putInt("com.rensalix.n5service.SIMPLE_INT", on);

        send(msg);
    }
    /// endregion

    /// region Keypad Commands
    public void setPasswordPreference(String password) {
        // getData lazily creates an empty Bundle on a fresh message, so commands that put values
        // directly need no attach helper.
        Message msg = toMessage(CommandCode.PREFERENCE_PASSWORD_SET);
        msg.getData().putString("com.rensalix.n5service.SIMPLE_STRING", password);
        send(msg);
    }

    public void setSecurityPreference(boolean securityEnabled) {
        Message msg = toMessage(CommandCode.PREFERENCE_SECURITY_SET);
        msg.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", securityEnabled);
        send(msg);
    }

    public void setMsrDataEnable(boolean b) {
        Message msg = toMessage(CommandCode.MSR_DATA_ENABLE);
        msg.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", b);
        send(msg);
    }
    /// endregion

    /// region Barcode Commands
    public void startBarcodeScan(boolean b) {
        Message msg = toMessage(CommandCode.BARCODE_SCAN);
        msg.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", b);
        send(msg);
    }

    public void setBarcodeFloatingButton(boolean enable) {
        Message msg = toMessage(CommandCode.BARCODE_FLOATING_BUTTON);
        msg.getData().putBoolean("com.rensalix.n5service.SIMPLE_BOOL", enable);
        send(msg);
    }
    /// endregion
    public void setLedColor(int n, short color) {
        // n is cut to its low byte as in writeSetting, so 300 is sent as 44; color is sent
        // unchanged.
        Message msg = toMessage(CommandCode.LED_SETCOLOR);
        msg.getData().putByte("com.rensalix.n5service.SIMPLE_BYTE", (byte)n);
        msg.getData().putShort("com.rensalix.n5service.SIMPLE_SHORT", color);
        send(msg);
    }
}
