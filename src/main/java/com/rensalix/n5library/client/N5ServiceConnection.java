/*
 * Binds to the N5 service and, once the binder arrives, wires the shared command sender to it and
 * starts the notifiers that watch the service's broadcasts. onServiceConnected connects the
 * sender, which sends the connection-info command, and then asks for platform availability.
 * onServiceDisconnected clears the messenger, detaches the sender, stops both notifiers, marks the
 * platform unavailable and broadcasts not-ready. The sender, handler, notifiers and observer are
 * static, so all instances share one set.
 */
package com.rensalix.n5library.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public class N5ServiceConnection implements ServiceConnection {
    // Binding information; the package name is set on the bind intent.
    private final String bindAction = "com.rensalix.n5service.MsgService.MSG_BINDER";
    private final String packageName = "com.rensalix.n5service";
    // The context we are binding to.
    Context context;
    // The service we are communicating with.
    private Messenger messenger;
    // Used to send commands to the service.
    private final static N5MessageSender commandSender = new N5MessageSender();
    // Used to handle responses from the service.
    private final static N5ResponseHandler responseHandler = new N5ResponseHandler();

    private static N5ReadyNotifier readyNotifier;
    private static PrintStatusNotifier printStatusNotifier;
    private static SettingsObserver settingsObserver;

    PrintStatusNotifier getPrintStatusNotifier() {
        return this.printStatusNotifier;
    }

    public void bind(Context context) {
        Intent bindIntent = new Intent(bindAction);
        bindIntent.setPackage(packageName);
        // Flag 0 leaves out BIND_AUTO_CREATE, so this binding does not create the service itself.
        // The context is stored after the call; its first reader is onServiceConnected.
        context.bindService(bindIntent, this, 0);
        this.context = context;
    }

    N5ReadyNotifier getReadyNotifier() {
        return this.readyNotifier;
    }

    public void unbind(Context context) {
        context.unbindService(this);
    }

    public N5MessageSender getCommandSender() {
        return this.commandSender;
    }

    public boolean isConnected() {
        // StatusPoller checks this before each polling pass; it turns false as soon as
        // onServiceDisconnected runs.
        return messenger != null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // A new observer and new notifiers are built on every connection, and they replace the
        // static references held from any earlier one.
        settingsObserver = new SettingsObserver(context);
        this.messenger = new Messenger(binder);
        commandSender.connect(messenger, responseHandler);
        readyNotifier = new N5ReadyNotifier(context);
        printStatusNotifier = new PrintStatusNotifier(context);
        // Send a status request upon connection.
        commandSender.requestPlatformAvailable();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        messenger = null;
        commandSender.disconnect();
        readyNotifier.stop();
        printStatusNotifier.stop();
        N5State.setPlatformAvailable(false);
        // Send disconnect notification.
        Intent n5NotReady = new Intent("com.rensalix.n5library.client.ACTION_N5_NOT_READY");
        // This uses context.sendBroadcast rather than LocalBroadcastManager, so it is a
        // system-wide broadcast, unlike the one from N5ReadyNotifier.
        context.sendBroadcast(n5NotReady);
    }
}
