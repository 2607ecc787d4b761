/*
 * Keeps one shared static writer that encodes text as ISO-8859-1 into a PrtByteStream; the writer
 * buffers, so code that sends commands straight to the service client calls flush first to keep
 * output in order.
 */
package com.rensalix.n5library.printer;

import com.rensalix.util.LogUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Text output stream to the printer ( ISO-8859-1 encoded ).
 */
public class PrtTextStream
{
    public static final byte LF  = 0x0A;
    public static final byte VT  = 0x0B;
    public static final byte FF  = 0x0C;
    public static final byte CR  = 0x0D;
    public static final byte TAB = 0x09;
    public static final byte BS  = 0x08; // backspace


    public static OutputStreamWriter prtStream;
    private static PrtByteStream byteStream;

    static
    {
        byteStream = new PrtByteStream();
        prtStream = new OutputStreamWriter( byteStream, Charset.forName( "ISO-8859-1" ));
    }

    static void writeBytes( byte[] ba )
    {
        try
        {
            // Buffered text is flushed before the raw bytes so it prints first; an IOException is
            // logged, not rethrown.
            prtStream.flush();
            byteStream.write( ba );
        }
        catch ( IOException e )
        {
            LogUtil.log( PrtTextStream.class, "Failed: write( byte[] data )");
        }
    }


    /** flush output buffer */
    public static void flush() throws IOException
    {
        prtStream.flush();
    }

    
    /** write a line feed */
    public static void newline() throws IOException
    {
        // LF goes through write(int) as character 0x0A, which ISO-8859-1 encodes as the same byte.
        prtStream.write( LF );
    }

    /** write num line feeds */
    public static void newlines( int num ) throws IOException
    {
        // A num of zero or less writes nothing.
        for ( int i = 0; i < num; i++ )
        {
            prtStream.write( LF );
        }
    }


    public static void write( String data ) throws IOException
    {
        prtStream.write( data );
    }

    
    /** write a form feed */
    public static void formfeed() throws IOException
    {
        prtStream.write( FF );
    }
}
