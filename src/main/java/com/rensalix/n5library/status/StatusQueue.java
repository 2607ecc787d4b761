/*
 * Keeps the fixed list of status requests and the time each was last answered, and decides which
 * ones StatusPoller must send. An item is due when it has never been answered, has been reset, or
 * its last answer is older than its timeout. onResponse refreshes items by command code. Every
 * method that touches the cursor or timestamps is synchronized, so they are changed under one
 * lock.
 */
package com.rensalix.n5library.status;

import android.os.Message;

import com.rensalix.n5library.client.N5MessageSender;
import com.rensalix.protocol.CommandCode;
import com.rensalix.util.LogUtil;

import java.util.ArrayList;

public class StatusQueue {
    private int index;
    private final ArrayList<StatusItem> items = new ArrayList<StatusItem>();

    StatusQueue(N5MessageSender commandSender) {
        Message serviceIdMsg = commandSender.toMessage(CommandCode.SERVICE_ID);
        // A timeout of Long.MAX_VALUE can never be exceeded once answered, so these identity items
        // are requested until their first reply and then only again after resetAll.
        items.add(new StatusItem(serviceIdMsg, Long.MAX_VALUE));

        Message mcIdsMsg = commandSender.toMessage(CommandCode.MICROCONTROLLER_IDS);
        items.add(new StatusItem(mcIdsMsg, Long.MAX_VALUE));

        Message keymapIdMsg = commandSender.toMessage(CommandCode.KEYMAP_ID);
        items.add(new StatusItem(keymapIdMsg, Long.MAX_VALUE));

        Message platformAvailableMsg = commandSender.toMessage(CommandCode.PLATFORM_AVAILABLE);
        // Timeouts are in nanoseconds: 5000000000 is 5 s and 1000000000 is 1 s, so print status is
        // polled most often.
        items.add(new StatusItem(platformAvailableMsg, 5000000000L));

        Message dockedStatusMsg = commandSender.toMessage(CommandCode.DOCKED_STATUS);
        items.add(new StatusItem(dockedStatusMsg, 5000000000L));

        Message printStatusMsg = commandSender.toMessage(CommandCode.PRINT_GET_STATUS);
        items.add(new StatusItem(printStatusMsg, 1000000000L));

        Message printTempMsg = commandSender.toMessage(CommandCode.PRINT_GET_TEMP);
        items.add(new StatusItem(printTempMsg, 5000000000L));

        Message hotSwapFullPercentMsg = commandSender.toMessage(CommandCode.HOT_SWAP_FULL_PERCENT);
        items.add(new StatusItem(hotSwapFullPercentMsg, 5000000000L));
    }

    public synchronized void resetAll() {
        for (StatusItem item : items)
            item.setLastResponseTime(0);
    }

    public synchronized void onResponse(Message msg) {
        LogUtil.log(this, String.format("StatusItem RSP: %s", CommandCode.getByValue(msg.what).toString()));

        for (StatusItem item : items) {
            // Every item whose request code equals the reply's what is marked answered now; a
            // reply with no matching item is only logged.
            if (item.getMessage().what == msg.what)
                item.setLastResponseTime(System.nanoTime());
        }
    }

    synchronized StatusItem rewind() {
        index = 0;
        return next();
    }

    synchronized StatusItem next() {
        StatusItem item;
        // index persists between calls, so next resumes after the last item it returned. Example:
        // a platform-availability item answered 6 s ago with a 5 s timeout is overdue by
        // 1000000000 ns, so it is returned and logged as 1000.
        while (index < items.size()) {
            item = items.get(index++);
            if (item.isDue()) {
                String cmd = CommandCode.getByValue(item.getMessage().what).toString();
                LogUtil.log(this, String.format("StatusItem REQ: (%d) %s", item.getOverdueNanos() / 1000000L, cmd));
                return item;
            }
        }

        return null;
    }
}
