/*
 * Holds the latest values reported by the N5 service in static fields shared by the whole process,
 * with plain setters and getters and no checks. N5ResponseHandler writes identity, availability,
 * docking, temperature, print status and hot-swap values from command replies. N5ReadyNotifier and
 * N5ServiceConnection write the availability flag, PrintStatusNotifier writes print flags from
 * broadcasts, and SettingsObserver writes the power and barcode settings. N5ResponseHandler also
 * reads availability and the print flags to decide whether a reply changed anything.
 */
package com.rensalix.n5library.client;

public class N5State {
    private static String serviceId;
    private static boolean platformAvailable;
    private static String[] microcontrollerIds;
    private static boolean dockedStatus;
    private static String keymapId;
    /**
     * Starts at -1 rather than 0, unlike the other numeric fields, and changes only when a
     * hot-swap value is stored.
     */
    private static int hotSwapFullPercent = -1;

    // Printer specific fields.
    private static double printerTemperature;
    /**
     * The six print flags start false; N5ResponseHandler compares replies against them, so these
     * initial values decide whether the first status reply counts as a change.
     */
    private static boolean printDone;
    private static boolean printCover;
    private static boolean printPlaten;
    private static boolean printPaperOut;
    private static boolean printOverTemp;
    private static boolean printHwFault;

    /**
     * Both settings start at 0, the same value SettingsObserver stores when a broadcast lacks the
     * extra.
     */
    private static int powerSetting = 0;
    private static int barcodeSetting = 0;

    // region Setters
    public static void setServiceId(String serviceId) {
        N5State.serviceId = serviceId;
    }

    public static void setKeymapId(String keymapId) {
        N5State.keymapId = keymapId;
    }

    public static void setPlatformAvailable(boolean platformAvailable) {
        N5State.platformAvailable = platformAvailable;
    }

    /**
     * Stores the array reference itself, and the getter returns that same array.
     */
    public static void setMicrocontrollerIds(String[] microcontrollerIds) {
        N5State.microcontrollerIds = microcontrollerIds;
    }

    public static void setDockedStatus(boolean dockedStatus) {
        N5State.dockedStatus = dockedStatus;
    }

    public static void setHotSwapFullPercent(int value) {
        N5State.hotSwapFullPercent = value;
    }

    public static void setPrinterTemperature(double printerTemperature) {
        N5State.printerTemperature = printerTemperature;
    }

    public static void setPrintDone(boolean b) {
        N5State.printDone = b;
    }

    public static void setPrintCover(boolean b) {
        N5State.printCover = b;
    }

    public static void setPrintPlaten(boolean b) {
        N5State.printPlaten = b;
    }

    public static void setPrintPaperOut(boolean b) {
        N5State.printPaperOut = b;
    }

    public static void setPrintOverTemp(boolean b) {
        N5State.printOverTemp = b;
    }

    public static void setPrintHwFault(boolean b) {
        N5State.printHwFault = b;
    }
    public static void setPowerSetting(int value) {
        N5State.powerSetting = value;
    }
    public static void setBarcodeSetting(int value) {
        N5State.barcodeSetting = value;
    }
    // endregion

    // region Getters
    public static boolean getPlatformAvailable() {
        return platformAvailable;
    }

    public static boolean getDockedStatus() {
        return dockedStatus;
    }

    public static double getPrinterTemperature() {
        return printerTemperature;
    }

    public static boolean isPrintDone() {
        return printDone;
    }

    public static boolean isPrintCover() {
        return printCover;
    }

    public static boolean isPrintPlaten() {
        return printPlaten;
    }

    public static boolean isPrintPaperOut() {
        return printPaperOut;
    }

    public static boolean isPrintOverTemp() {
        return printOverTemp;
    }

    public static boolean isPrintHwFault() {
        return printHwFault;
    }

    public static String getServiceId() {
        return serviceId;
    }

    public static String getKeymapId() {
        return keymapId;
    }

    public static String[] getMicrocontrollerIds() {
        return microcontrollerIds;
    }

    public static int getHotSwapFullPercent() {
        return hotSwapFullPercent;
    }
    public static int getPowerSetting() {
        return powerSetting;
    }
    public static int getBarcodeSetting() {
        return barcodeSetting;
    }
    //endregion
}
