/*
 * Receives each reply the service sends to a command's replyTo and copies the reported value into
 * N5State, according to the message's command code. Availability and print-status replies are
 * first compared with the stored state. Only a change triggers a print-status request or a local
 * broadcast. After the switch, every reply, recognised or not, is passed on through
 * ServiceLocator.getHub().dispatchResponse.
 */
package com.rensalix.n5library.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rensalix.n5library.ServiceLocator;
import com.rensalix.protocol.CommandCode;
import com.rensalix.util.LogUtil;

/**
 * The N5ResponseHandler handles each response message sent back by the N5Service
 * and stores the reported values in N5State.
 */
public class N5ResponseHandler extends Handler {
    /**
     * Bundle getters return defaults for missing keys: null for strings and arrays, false for
     * booleans, 0 for ints and 0.0 for doubles. A reply without its payload therefore stores these
     * defaults in N5State.
     */
    private String getSimpleString(Message msg) {
        return msg.getData().getString("com.rensalix.n5service.SIMPLE_STRING");
    }

    private boolean getSimpleBool(Message msg) {
        return msg.getData().getBoolean("com.rensalix.n5service.SIMPLE_BOOL");
    }

    private int getSimpleInt(Message msg) {
        return msg.getData().getInt("com.rensalix.n5service.SIMPLE_INT");
    }

    private Double getSimpleDouble(Message msg) {
        return msg.getData().getDouble("com.rensalix.n5service.SIMPLE_DOUBLE");
    }

    private String[] getStringArray(Message msg) {
        return msg.getData().getStringArray("com.rensalix.n5service.ARRAY_STRING");
    }

    // region Print Helpers

    // Checks to see if the print status has changed.
    private Boolean printStatusChanged(Message msg) {
        // Returns true at the first of the six flags that differs from N5State. The stored flags
        // start false, so a first reply with all six false counts as no change and sends no
        // broadcast. A reply with only the cover flag true returns true at the second check.
        Bundle bundle = msg.getData();

        if (N5State.isPrintDone() != bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_DONE"))
            return true;
        if (N5State.isPrintCover() != bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_COVER"))
            return true;
        if (N5State.isPrintPlaten() != bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_PLATEN"))
            return true;
        if (N5State.isPrintPaperOut() != bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_PAPEROUT"))
            return true;
        if (N5State.isPrintOverTemp() != bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_OVER_TEMP"))
            return true;
        if (N5State.isPrintHwFault() != bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_HW_FAULT"))
            return true;

        return false;
    }

    // Stores the relevant print status information.
    private void storePrintStatus(Message msg) {
        // Overwrites all six flags and stores a missing key as false; unlike PrintStatusNotifier,
        // an absent key does not keep the old value.
        Bundle bundle = msg.getData();

        N5State.setPrintDone(bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_DONE"));
        N5State.setPrintCover(bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_COVER"));
        N5State.setPrintPlaten(bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_PLATEN"));
        N5State.setPrintPaperOut(bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_PAPEROUT"));
        N5State.setPrintOverTemp(bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_OVER_TEMP"));
        N5State.setPrintHwFault(bundle.getBoolean("com.rensalix.n5service.PRT_STATUS_HW_FAULT"));
    }
    //endregion

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (CommandCode.getByValue(msg.what)) {
            case SERVICE_ID:
                N5State.setServiceId(getSimpleString(msg));
                break;
            case PLATFORM_AVAILABLE:
                // Both values are boxed through Boolean.valueOf, which returns the shared TRUE or
                // FALSE instance, so the != below compares the values. The new value is stored
                // before the broadcast so receivers reading N5State see it.
                Boolean prevReady = N5State.getPlatformAvailable();
                Boolean currReady = getSimpleBool(msg);

                N5State.setPlatformAvailable(currReady);
                // Send an N5Ready/N5NotReady broadcast if N5 state changed.
                if (currReady != prevReady) {
                    // Read the print status whenever availability changes.
                    ServiceLocator.getServiceClient().requestPrintStatus();
                    // Send notification.
                    ServiceLocator.getClient().getReadyNotifier().sendReadyBroadcast(ServiceLocator.getContext(), currReady);
                }
                break;
            case MICROCONTROLLER_IDS:
                N5State.setMicrocontrollerIds(getStringArray(msg));
                break;
            case DOCKED_STATUS:
                N5State.setDockedStatus(getSimpleBool(msg));
                break;
            case KEYMAP_ID:
                N5State.setKeymapId(getSimpleString(msg));
                break;
            case PRINT_GET_TEMP:
                N5State.setPrinterTemperature(getSimpleDouble(msg));
                break;
            case PRINT_GET_STATUS:
                // If the current status differs from the last status then send the changes.
                if (printStatusChanged(msg)) {
                    // Storing before the broadcast lets listeners read the new flags from N5State.
                    storePrintStatus(msg);
                    ServiceLocator.getClient().getPrintStatusNotifier().sendPrintStatusBroadcast(ServiceLocator.getContext());
                }
                break;
            case HOT_SWAP_FULL_PERCENT:
                N5State.setHotSwapFullPercent(getSimpleInt(msg));
                break;
            default:
                // Unrecognised codes are only logged; they still reach dispatchResponse below.
                LogUtil.log(this, "unknown message response");
                break;
        }

        // Pass the response on to the status poller.
        ServiceLocator.getHub().dispatchResponse(msg);
    }
}
