package com.rensalix.n5library.printer;

import com.rensalix.n5library.ServiceLocator;

import java.io.IOException;

/**
 * Seek commands to the printer.
 */

public class PrtSeekRequest
{
    /**
     * Forward Paper Seek
     * @param nLinesFeedForward - range: 1-255 lines, larger values are clamped to 255
     * @return false on invalid: <code>arg &lt; 1</code>
     */
    public static boolean forwardSeek( int nLinesFeedForward )
    {
        boolean bSuccess = false;

        if ( nLinesFeedForward < 1 )
            return bSuccess;
        else
        if ( nLinesFeedForward > 255 )
            nLinesFeedForward = 255;

        // The count is clamped to 1..255 and passed as a positive short, while reverseSeek sends
        // the negated count.
        short ssLinesSeekForward = (short)nLinesFeedForward;

        // The seek goes straight to the service client, not through PrtTextStream, so text still
        // buffered there is flushed first.
        try
        {
            PrtTextStream.flush();
        }
        catch( IOException ioex ){}

        ServiceLocator.getServiceClient().seekPrint( ssLinesSeekForward );
        bSuccess = true;

        return bSuccess;
    }


    /**
     * Reverse Paper Seek
     * @param nLinesSeekReverse - range: 1-255 lines, larger values are clamped to 255
     * @return false on invalid: <code>arg &lt; 1</code>
     */
    public static boolean reverseSeek( int nLinesSeekReverse )
    {
        boolean bSuccess = false;

        if ( nLinesSeekReverse < 1 )
            return bSuccess;
        else
        if ( nLinesSeekReverse > 255 )
            nLinesSeekReverse = 255;

        // A negative short means reverse, so 10 lines is sent as -10.
        short ssLinesSeekReverse = (short)-nLinesSeekReverse;

        try
        {
            PrtTextStream.flush();
        }
        catch( IOException ioex ){}

        ServiceLocator.getServiceClient().seekPrint( ssLinesSeekReverse );
        bSuccess = true;

        return bSuccess;
    }
}
