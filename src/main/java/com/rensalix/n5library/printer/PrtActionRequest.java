package com.rensalix.n5library.printer;

import com.rensalix.n5library.ServiceLocator;

import java.io.IOException;

/**
 * Action commands to the printer
 */
public class PrtActionRequest
{
    /**
     * @param level contrast level to set
     * @return always true
     */
    public static boolean setPrintContrast( PrtContrastLevel level )
    {
        // The contrast value is narrowed to one byte, so only its low 8 bits reach the service.
        byte b = (byte)level.getValue();
        ServiceLocator.getServiceClient().setPrintContrast( b );

        return true;
    }


    /** reset the printer */
    public static void resetPrinter()
    {
        try
        {
            // Text still buffered in the writer is flushed so it reaches the printer before the
            // reset. If the flush throws, the reset is skipped as well, because both calls share
            // the try block.
            PrtTextStream.flush();
            ServiceLocator.getServiceClient().resetPrinter();
        }
        catch( IOException ioex ){}
    }


    /**
     * cancel pending print job
     */
    public static void cancelPrinting()
    {
        try
        {
            // As in resetPrinter, a failed flush also skips the cancel call.
            PrtTextStream.flush();
            ServiceLocator.getServiceClient().cancelPrint();
        }
        catch( IOException ioex ){}
    }


    /**
     * request fresh printer status
     */
    public static void refreshStatus()
    {
        // The order is refresh first, then request.
        ServiceLocator.getServiceClient().updatePrintStatus();
        ServiceLocator.getServiceClient().requestPrintStatus();
    }


    /**
     * signal end of print job
     */
    public static void markEOJ()
    {
        try
        {
            PrtTextStream.flush();
        }
        catch( IOException ioex ){}

        // This runs even when the flush above failed, unlike reset and cancel.
        ServiceLocator.getServiceClient().endOfJob();
    }


    /**
     * feed paper in the forward direction
     * @param nLinesFeedForward ( range: 1-255 lines, larger values are clamped to 255 )
     * @return false if <code>nLinesFeedForward &lt; 1</code>
     */
    public static boolean forwardFeed( int nLinesFeedForward )
    {
        final byte gb = 'J';    // feed command
        final byte ESC = 0x1B;  // escape

        boolean bSuccess = false;

        if ( nLinesFeedForward < 1 )
            return bSuccess;
        else
        if ( nLinesFeedForward > 255 )
            nLinesFeedForward = 255;

        // The command is ESC 'J' n, and the clamp keeps n within one unsigned byte. It goes
        // through PrtTextStream, so it stays in order after pending text.
        byte[] ff_oneline =
        {
            ESC, gb, (byte)nLinesFeedForward
        };

        PrtTextStream.writeBytes( ff_oneline );

        bSuccess = true;
        return bSuccess;
    }


    /**
     * feed paper in the reverse direction
     * @param nLinesFeedReverse ( range: 1-255 lines, larger values are clamped to 255 )
     * @return false if <code>nLinesFeedReverse &lt; 1</code>
     */
    public static boolean reverseFeed( int nLinesFeedReverse )
    {
        final byte ESC = 0x1B;

        boolean bSuccess = false;

        if ( nLinesFeedReverse < 1 )
            return bSuccess;
        else
        if ( nLinesFeedReverse > 255 )
            nLinesFeedReverse = 255;

        // The reverse form is four bytes: ESC 'Q' 'J' n.
        byte[] ff_oneline =
        {
            ESC, (byte)'Q', (byte)'J', (byte)nLinesFeedReverse
        };

        PrtTextStream.writeBytes( ff_oneline );

        bSuccess = true;
        return bSuccess;
    }


    /**
     * resets the printer's <b>elapsed time</b>
     */
    public static void resetElapsedTime()
    {
        ServiceLocator.getServiceClient().resetElapsedTime();
    }
}
