package com.rensalix.n5library.status;

import android.os.Message;

/**
 * Holds one polled request with its refresh timeout in nanoseconds.
 */
public class StatusItem {
    private Message message;
    private long timeoutNanos;
    private long lastResponseNanos;

    public StatusItem() {
    }

    public StatusItem(Message message, long timeoutNanos) {
        this.message = message;
        this.timeoutNanos = timeoutNanos;
        this.lastResponseNanos = 0;
    }

    public Message getMessage() {
        return message;
    }

    public void setLastResponseTime(long nanoTime) {
        lastResponseNanos = nanoTime;
    }

    public boolean isDue() {
        // An item is due if it got no answer since construction or the last reset, or if its last
        // answer is older than the timeout. With Long.MAX_VALUE only the first case can apply.
        return getOverdueNanos() > 0 || lastResponseNanos == 0;
    }

    // Time by which the last response is older than the timeout, or 0 if it is still fresh.
    public long getOverdueNanos() {
        long elapsed = System.nanoTime() - lastResponseNanos;
        return (elapsed > timeoutNanos) ? elapsed - timeoutNanos : 0;
    }
}
