/*
 * Periodic task that, on each run while the connection is up, sends the request of every status
 * item that is due. It forwards replies and resets to its StatusQueue.
 */
package com.rensalix.n5library.status;

import android.os.Message;

import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.util.PeriodicTask;

public class StatusPoller extends PeriodicTask {
    private N5ServiceConnection connection;
    private StatusQueue queue;

    public StatusPoller(N5ServiceConnection connection) {
        super(1000L);
        this.connection = connection;
        this.queue = new StatusQueue(connection.getCommandSender());
    }

    @Override
    public void doWork() {
        if (connection.isConnected()) {
            // rewind restarts the cursor and next skips items that are not due, so one run sends
            // each due item once.
            StatusItem item = queue.rewind();
            while (item != null) {
                connection.getCommandSender().send(item.getMessage());
                item = queue.next();
            }
        }
    }

    public void dispatchResponse(Message msg) {
        queue.onResponse(msg);
    }

    public void reset() {
        queue.resetAll();
    }
}
