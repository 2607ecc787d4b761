package com.rensalix.n5library.printer;

/**
 * Code 128 code sets. The value is the Code 128 start symbol of the set, sent as the first data
 * byte of a Code 128 barcode command ( see PrtBarcodeRequest.code128 ).
 */
public enum Code128CodeSets
{
    /** Code set B: printable ASCII ( start symbol 104 ) */
    CODE128_CODESET_B( 104 );

    private final int value;

    private Code128CodeSets( final int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
