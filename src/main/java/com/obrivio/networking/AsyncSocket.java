package com.obrivio.networking;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class AsyncSocket
{
	private String 		ip;
	private String 		port;
	private Socket 		socketCon;
	private String 		InputBuffer;
	private volatile String	OutputBuffer;
	private Vector<AsyncNotifier> notifiers;
	private DataInputStream inStream;
	private DataOutputStream outStream;
	
	public final int cStateDisabled = -1;
	public final int cStateDisconnected = 0;
	public final int cStateConnecting = 1;
	public final int cStateConnected = 2;
	/**
	 * ProcessBuffers loops until state is cStateDisabled, and only Disconnect sets that value
	 * after a connect.
	 */
	private int state = cStateDisabled;

	public AsyncSocket(String Ip, String Port)
	{
		ip = Ip;
		port = Port;
		InputBuffer = new String();
		OutputBuffer = new String();
		notifiers = new Vector<AsyncNotifier>();
	}


	public void AddNotifier( AsyncNotifier Notifier )
	{
		notifiers.addElement( Notifier );
	}
	

	//we initialize the connection by starting the connectionthread
	public void Connect()
	{
		//a single reader thread handles both input and output
		ConnectionThread ct = new ConnectionThread();
		ct.start();
	}

	
	public void Disconnect()
	{
		try
		{
			// Set before closing so the reader loop exits. Exceptions are ignored, including the
			// case where no socket exists yet.
			state = cStateDisabled;
			socketCon.close();
		} catch (Exception e)
		{
		}
	}
	

	public synchronized void SendData( String data )
	{
		OutputBuffer += data;
	}

	
	private class ThreadReader extends Thread
	{

		public void run()
		{
			ProcessBuffers();
		}
		
	}
	
	
	//data processing loop
	private void ProcessBuffers()
	{
		try
		{
			while ( state != cStateDisabled )
			{
				// Reads with a short timeout instead of blocking, so the same thread can also
				// flush OutputBuffer. A read of -1 means the server closed the connection.
				byte b[] = new byte[ Math.max( 1, this.inStream.available() ) ];
				int n = 0;
				try
				{
					n = this.inStream.read( b, 0, b.length);
				} catch ( SocketTimeoutException e )
				{
				}
				if ( n < 0 )
					throw new EOFException( "closed by server" );
				if ( n > 0 )
				{
					InputBuffer += new String(b, 0, n );
					NotifyRead();
				}

				if ( OutputBuffer.length() > 0 )
				{
					byte[] bytes;
					synchronized ( this )
					{
						bytes = OutputBuffer.getBytes();
						OutputBuffer = "";
					}
					byte[] bytesTmp = new byte[bytes.length];
					//a byte in the high range starts a two-byte sequence,
					//which is replaced by a single 0xFF byte
					int counter=0;
					
					// Under UTF-8, char 255 encodes as 0xC3 0xBF. Each negative byte and the byte
					// after it become one 0xFF.
					for(int i=0;i<bytes.length;i++)
					{
					   if ( bytes[i] < 0 )
					   {
						   bytesTmp[counter] = (byte)255;
						   counter++;
						   i++;
					   }
					   else
					   {
						   bytesTmp[counter] = bytes[i];
						   counter++;
					   }
					}
		
					//copy back into tmpBuffer with correct size
					byte[] bytesToSend = new byte[counter];
					System.arraycopy( bytesTmp, 0, bytesToSend, 0, counter);
					
					this.outStream.write( bytesToSend );
					
				}				
				
			}

		} catch ( Exception e )
		{
			if ( state != cStateDisabled )
			{
				Disconnect();
				NotifyLog( "Connection lost: " + e );
			}
		}

	}
	

	private void NotifyRead()
	{
		AsyncNotifier an;
		for( int i=0; i < notifiers.size(); i++ )
		{
			an = notifiers.elementAt(i);
			// Every notifier gets the same chunk, which is cut wherever the read ended, not at
			// message boundaries.
			an.DataReceived( InputBuffer );
		}
		InputBuffer = "";
	}
	
	
	private void NotifyLog( String Data )
	{
		AsyncNotifier an;
		for( int i=0; i < notifiers.size(); i++ )
		{
			an = notifiers.elementAt(i);
			an.LogMessage( Data );
		}
	}


	private void NotifyConnected()
	{
		AsyncNotifier an;
		for( int i=0; i < notifiers.size(); i++ )
		{
			an = notifiers.elementAt(i);
			an.Connected();
		}
	}
	

	//class to do the actual connecting to the server in a separate thread
	public class ConnectionThread extends Thread 
	{
	
		public void run () 
		{
			state = cStateConnecting;
			try
			{
				//socket connection
				socketCon = new Socket( ip , Integer.parseInt( port ) );
				socketCon.setSoTimeout( 50 );
	
	            //socket stream
	            inStream = new DataInputStream( socketCon.getInputStream());
	            outStream = new DataOutputStream( socketCon.getOutputStream());
	
	            state = cStateConnected;
	            
	            // Runs on the connection thread before the reader starts, so data queued in
	            // Connected is sent once ProcessBuffers begins.
	            NotifyConnected();
	            
	            //fire off the read line thread
	            ThreadReader tr = new ThreadReader();
	            tr.start();
		
			}
			catch (Exception e) {
				NotifyLog( "Connection failed: " + e );
	        }
			
			state = cStateDisconnected;

		}

	}
	
}
