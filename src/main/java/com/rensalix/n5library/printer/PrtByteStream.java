/*
 * Byte sink for printer output: each write checks that the client is connected, throws IOException
 * if not, and passes the bytes straight to the service client's printData, with no buffering here.
 */
package com.rensalix.n5library.printer;

import com.rensalix.n5library.ServiceLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class PrtByteStream extends OutputStream
{
    @Override
    public void write( int arg0 ) throws IOException
    {
        if ( !ServiceLocator.getClient().isConnected() )
            throw new IOException();

        // Only the low eight bits of arg0 are sent, as a one-byte array.
        byte[] b = new byte[1];
        b[0] = (byte)arg0;
        ServiceLocator.getServiceClient().printData( b );
    }


    @Override
    public void write( byte[] buffer ) throws IOException
    {
        if ( !ServiceLocator.getClient().isConnected() )
            throw new IOException();

        ServiceLocator.getServiceClient().printData( buffer );
    }


    @Override
    public void write( byte[] buffer, int offset, int count ) throws IOException
    {
        if ( !ServiceLocator.getClient().isConnected() )
            throw new IOException();

        // Ranges outside the buffer are rejected before exactly count bytes from offset are
        // copied.
        if ( offset < 0 || count < 0 || buffer.length < offset + count )
            throw new IndexOutOfBoundsException();

        byte[] subBuffer = Arrays.copyOfRange( buffer, offset, count + offset );
        ServiceLocator.getServiceClient().printData( subBuffer );
    }
}
