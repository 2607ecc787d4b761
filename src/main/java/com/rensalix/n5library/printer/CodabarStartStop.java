package com.rensalix.n5library.printer;

/**
 * Start and stop character pairs of a Codabar barcode ( see PrtBarcodeRequest.Codabar ).
 */
public enum CodabarStartStop
{
    /** A/T, the default */
    PAIR_A_T,
    /** B/N */
    PAIR_B_N,
    /** C/* */
    PAIR_C_ASTERISK,
    /** D/E */
    PAIR_D_E
}
