package com.rensalix.n5library.printer;

import com.rensalix.n5library.ServiceLocator;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * <pre>
 * Barcodes supported:
 * 
 *      UPC-A
 * 
 *      UPC-E
 * 
 *      EAN-13
 * 
 *      EAN-8
 * 
 *      Code 39
 * 
 *      Code 128
 * 
 *      Code 2 of 5
 * 
 *      Codabar
 * </pre>
 */
public class PrtBarcodeRequest
{
    /**
     * Sends a 5-byte header (ESC, width mode, type, length, height) followed by data to
     * printBarcode. It returns false only when nHeight < 1.
     */
    private static boolean sendBarcode( byte[] data, boolean bFullWidth, int nHeight, byte bCode )
    {
        try
        {
            // Pending text is flushed first so it prints before the barcode. The flush happens
            // even when the height check then rejects the call.
            PrtTextStream.flush();
        }
        catch( IOException ioex ){}

        boolean bSuccess = false;

        if ( nHeight < 1 )
            return bSuccess;
        else
        if ( nHeight > 255 )
            nHeight = 255;

        // The length is a single byte, so data longer than 255 bytes wraps: 300 bytes is sent as
        // 44.
        byte[] barcode =
        {
            0x1B,                                   // escape
            (byte)( bFullWidth ? 'Z' : 'z' ),       // width mode
            bCode,                                  // type of barcode
            (byte)data.length,                      // size of barcode
            (byte)nHeight                           // barcode height
        };

        byte[] barcodeToSend = new byte[ barcode.length + data.length ];

        System.arraycopy( barcode, 0, barcodeToSend, 0, barcode.length );
        // The destination offset 5 equals the header length, so the two must change together.
        System.arraycopy( data, 0, barcodeToSend, 5, data.length );

        ServiceLocator.getServiceClient().printBarcode( barcodeToSend );

        bSuccess = true;
        return bSuccess;
    }


    /**
     * Print UPC-A barcode
     * @param sUpcData ( numeric data: 11 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sUpcData does not contain 11 numeric only chars</code>
     */
    public static boolean codeUPC_A( String sUpcData, boolean isFullImage, int nLineCount )
    {
        // getBytes() and new String() below use the platform default charset, and a null string
        // throws NullPointerException.
        return codeUPC_A( sUpcData.getBytes(), isFullImage, nLineCount );
    }


    /**
     * Print UPC-A barcode
     * @param vUpcData ( numeric data: 11 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vUpcData does not contain 11 numeric only bytes</code>
     */
    public static boolean codeUPC_A( byte[] vUpcData, boolean isFullImage, int nLineCount )
    {
        boolean bSuccess = false;

        // find() on [^0-9] matches any non-digit, so one letter, space or sign rejects the whole
        // input.
        if (( vUpcData.length != 11 ) || Pattern.compile( "[^0-9]" ).matcher( new String( vUpcData )).find() )
            return bSuccess;

        // append a '0' as the last digit
        byte[] upca = Arrays.copyOf( vUpcData, vUpcData.length + 1 );
        upca[upca.length-1] = 0x30; // always zero

        // The printer receives 12 bytes: the 11 given digits plus the appended '0'. Type byte 0x34
        // is used by all four UPC/EAN methods in this class.
        bSuccess = sendBarcode( upca, isFullImage, nLineCount, ((byte)0x34) );

        return bSuccess;
    }


    /**
     * Print UPC-E barcode
     * @param sUpcData ( numeric data: 7 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sUpcData does not contain 7 numeric only chars</code>
     */
    public static boolean codeUPC_E( String sUpcData, boolean isFullImage, int nLineCount )
    {
        return codeUPC_E( sUpcData.getBytes(), isFullImage, nLineCount );
    }


    /**
     * Print UPC-E barcode
     * @param vUpcData ( numeric data: 7 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vUpcData does not contain 7 numeric only bytes</code>
     */
    public static boolean codeUPC_E( byte[] vUpcData, boolean isFullImage, int nLineCount )
    {
        boolean bSuccess = false;

        // The data is passed through unchanged: 7 digits, with nothing appended.
        if (( vUpcData.length != 7 ) || Pattern.compile( "[^0-9]" ).matcher( new String( vUpcData )).find() )
            return bSuccess;

        bSuccess = sendBarcode( vUpcData, isFullImage, nLineCount, ((byte)0x34) );

        return bSuccess;
    }


    /**
     * Print EAN-13 barcode
     * @param sEanData ( numeric data: 12 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sEanData does not contain 12 numeric only chars</code>
     */
    public static boolean codeEAN13( String sEanData, boolean isFullImage, int nLineCount )
    {
        return codeEAN13( sEanData.getBytes(), isFullImage, nLineCount );
    }


    /**
     * Print EAN-13 barcode
     * @param vEanData ( numeric data: 12 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vEanData does not contain 12 numeric only bytes</code>
     */
    public static boolean codeEAN13( byte[] vEanData, boolean isFullImage, int nLineCount )
    {
        boolean bSuccess = false;

        if (( vEanData.length != 12 ) || Pattern.compile( "[^0-9]" ).matcher( new String( vEanData )).find() )
            return bSuccess;

        // append a '9' as the last digit
        byte[] ean13 = Arrays.copyOf( vEanData, vEanData.length + 1 );
        ean13[ean13.length-1] = 0x39; // always 9

        // The printer receives 13 bytes: the 12 given digits plus '9'.
        bSuccess = sendBarcode( ean13, isFullImage, nLineCount, ((byte)0x34) );

        return bSuccess;
    }


    /**
     * Print EAN-8 barcode
     * @param sEanData ( numeric data: 7 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sEanData does not contain 7 numeric only chars</code>
     */
    public static boolean codeEAN8( String sEanData, boolean isFullImage, int nLineCount )
    {
        return codeEAN8( sEanData.getBytes(), isFullImage, nLineCount );
    }


    /**
     * Print EAN-8 barcode
     * @param vEanData ( numeric data: 7 characters )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vEanData does not contain 7 numeric only bytes</code>
     */
    public static boolean codeEAN8( byte[] vEanData, boolean isFullImage, int nLineCount )
    {
        boolean bSuccess = false;

        if (( vEanData.length != 7 ) || Pattern.compile( "[^0-9]" ).matcher( new String( vEanData )).find() )
            return bSuccess;

        // append a '9' as the last digit
        byte[] ean8 = Arrays.copyOf( vEanData, vEanData.length + 1 );
        ean8[ean8.length-1] = 0x39; // always 9

        // The printer receives 8 bytes: the 7 given digits plus '9'.
        bSuccess = sendBarcode( ean8, isFullImage, nLineCount, ((byte)0x34) );

        return bSuccess;
    }


    /**
     * Print Code 39 barcode<br><br>
     * The following characters are accepted:
     *      0-9,A-Z and [SPACE] $ % + - . /
     * @param sCode39Data ( data: 1 character at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sCode39Data does not fit valid args</code>
     */
    public static boolean code39( String sCode39Data, boolean isFullImage, int nLineCount )
    {
        return code39( sCode39Data.getBytes(), isFullImage, nLineCount );
    }


    /**
     * Print Code 39 barcode<br><br>
     * The following characters are accepted:
     *      0-9,A-Z and [SPACE] $ % + - . /
     * @param vCode39Data ( data: 1 character at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vCode39Data does not fit valid args</code>
     */
    public static boolean code39( byte[] vCode39Data, boolean isFullImage, int nLineCount )
    {
        boolean bSuccess = false;

        // Here bSuccess holds "invalid". It is true for empty data or for any byte outside 0-9,
        // A-Z, space and . - $ / + %, so lowercase letters are rejected.
        bSuccess = ( vCode39Data.length < 1 ) || Pattern.compile( "[^A-Z0-9\\.\\-\\ \\$\\/\\+\\%]" )
                                                        .matcher( new String( vCode39Data )).find();
        if ( bSuccess ) return false;

        // For Code39, data passed is sent directly to the printer (already in ASCII form)
        bSuccess = sendBarcode( vCode39Data, isFullImage, nLineCount, ((byte)0x31) );

        return bSuccess;
    }


    /**
     * Print Code 2 of 5 barcode
     * @param sCode2of5Data ( numeric data: even length, 2 characters at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sCode2of5Data does not contain numeric only or even length</code>
     */
    public static boolean code2of5( String sCode2of5Data, boolean isFullImage, int nLineCount )
    {
        return code2of5( sCode2of5Data.getBytes(), isFullImage, nLineCount );
    }


    /**
     * Print Code 2 of 5 barcode
     * @param vCode2of5Data ( numeric data: even length, 2 characters at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vCode2of5Data does not contain numeric only or even length</code>
     */
    public static boolean code2of5( byte[] vCode2of5Data, boolean isFullImage, int nLineCount )
    {
        boolean bSuccess = false;

        // Input is rejected when it is shorter than 2, of odd length, or contains a non-digit. For
        // example, "123" fails and "1234" passes.
        bSuccess = ( vCode2of5Data.length < 2 ) || ( vCode2of5Data.length % 2 != 0 ) ||
                                    Pattern.compile( "[^0-9]" ).matcher( new String( vCode2of5Data )).find();
        if ( bSuccess ) return false;

        // data passed is in ascii form
        bSuccess = sendBarcode( vCode2of5Data, isFullImage, nLineCount, ((byte)0x33) );

        return bSuccess;
    }


    /**
     * Print Code 128 barcode
     * The following characters are accepted:
     *      0-9,A-Z, [SPACE], $ % + - . /
     * @param sCode128Data ( data: 1 character at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sCode128Data does not contain 1 or more standard chars</code>
     */
    public static boolean code128( String sCode128Data, boolean isFullImage, int nLineCount, Code128CodeSets charSet )
    {
        return code128( sCode128Data.getBytes(), isFullImage, nLineCount, charSet );
    }


    /**
     * Print Code 128 barcode
     * The following characters are accepted:
     *      0-9,A-Z, [SPACE], $ % + - . /
     * @param vCode128Data ( data: 1 character at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vCode128Data does not contain 1 or more standard chars</code>
     */
    public static boolean code128( byte[] vCode128Data, boolean isFullImage, int nLineCount, Code128CodeSets charSet )
    {
        boolean bSuccess = false;

        // This uses the same character set as Code 39, so lowercase letters and other punctuation
        // are rejected.
        bSuccess = ( vCode128Data.length < 1 ) || Pattern.compile( "[^A-Z0-9\\.\\-\\ \\$\\/\\+\\%]" )
                                    .matcher( new String( vCode128Data )).find();
        if ( bSuccess ) return false;

        // For Code128, data passed is sent directly to the printer (already in ASCII form) and prepended
        // with Code 128 charSet.
        byte[] code128 = new byte[vCode128Data.length+1];
        // The code-set byte comes first, so the header's length byte counts the data length + 1.
        code128[0] = (byte)charSet.getValue();
        System.arraycopy( vCode128Data, 0, code128, 1, vCode128Data.length );
        bSuccess = sendBarcode( code128, isFullImage, nLineCount, ((byte)0x32) );

        return bSuccess;
    }


    /**
     * Print Codabar barcode
     * The following characters are allowed:
     *      0-9 $ : / +
     * The start/stop pair is chosen by ccsp:
     *      A/T (default), B/N, C/*, D/E
     * @param sCodabarData ( data: 1 character at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>sCodabarData does not contain 1 or more allowed chars</code>
     */
    public static boolean Codabar( String sCodabarData, boolean isFullImage, int nLineCount, CodabarStartStop ccsp )
    {
        return Codabar( sCodabarData.getBytes(), isFullImage, nLineCount, ccsp );
    }


    /**
     * Print Codabar barcode
     * The following characters are allowed:
     *      0-9 $ : / +
     * The start/stop pair is chosen by ccsp:
     *      A/T (default), B/N, C/*, D/E
     * @param vCodabarData ( data: 1 character at minimum )
     * @param isFullImage - full width mode
     * @param nLineCount - barcode height ( 1-255, larger values are clamped )
     * @return false on error: <code>vCodabarData does not contain 1 or more allowed chars</code>
     */
    public static boolean Codabar( byte[] vCodabarData, boolean isFullImage, int nLineCount, CodabarStartStop ccsp )
    {
        boolean bSuccess = false;

        if ( vCodabarData.length < 1 ) return false;
        // Only digits and $ : / + are allowed between the start and stop characters.
        if ( Pattern.compile( "[^0-9\\$\\:\\/\\+]" ).matcher( new String( vCodabarData )).find() ) return false;

        byte bStartChar = 0x00;
        byte bStopChar = 0x00;

        // The start and stop bytes are the ASCII letters of the pair named by ccsp. The default
        // branch gives A/T for PAIR_A_T or any other value. A null ccsp throws
        // NullPointerException.
        switch( ccsp )
        {
            case PAIR_C_ASTERISK:
                bStartChar = 0x43; bStopChar = 0x2a; break;
            case PAIR_B_N:
                bStartChar = 0x42; bStopChar = 0x4e; break;
            case PAIR_D_E:
                bStartChar = 0x44; bStopChar = 0x45; break;
            default:
                bStartChar = 0x41; bStopChar = 0x54;
        }

        // For Codabar, data passed is framed with the start and stop characters
        byte[] codabarToSend = new byte[vCodabarData.length+2];

        // The frame is start char, data, stop char, which is the data length + 2 bytes.
        codabarToSend[0] = bStartChar;
        System.arraycopy( vCodabarData, 0, codabarToSend, 1, vCodabarData.length );
        codabarToSend[codabarToSend.length-1] = bStopChar;

        // Codabar uses type 0x35; Code 39 uses 0x31, Code 128 uses 0x32 and Code 2 of 5 uses 0x33.
        bSuccess = sendBarcode( codabarToSend, isFullImage, nLineCount, ((byte)0x35) );

        return bSuccess;
    }
}
