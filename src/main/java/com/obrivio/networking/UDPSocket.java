package com.obrivio.networking;

import com.obrivio.structures.HWebLogging;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Implements a message sender that uses UDP to send messages
 *
 */
public class UDPSocket {

	/**
	 * A new socket is created on each send, so this field holds only the latest one.
	 */
	DatagramSocket socket;
	String host;
	int port;
	HWebLogging log;
	
	public UDPSocket( String Host, int Port, HWebLogging Log )
	{
		host = Host;
		port = Port;
		log = Log;
	}
	
	
	/**
	 * Sends the passed message to the server at host:port.  If this was initialized with bad values 
	 * in the constructor, this will fail.
	 * 
	 * @param dataToSend Message to send
	 * 
	 * @return true if the message was sent ok, otherwise false
	 */
	public boolean sendData( byte[] dataToSend )
	{
		boolean success = false;
		
		// An empty host or non-positive port returns false without logging. A null host throws
		// here and is caught, logged and returned as false.
		try
		{
			//make sure we have a valid ip address
			if ( host.length() > 0 && port > 0 )
			{
				//open and send the message
				socket = new DatagramSocket();
			
				// The host name is resolved again on every call.
				InetAddress ipAddress = InetAddress.getByName( host );
				 
				DatagramPacket sendPacket = new DatagramPacket(dataToSend, dataToSend.length, ipAddress, port);
				socket.send(sendPacket);
	            
				socket.close();
				
				success = true;
			}				
		}
		catch ( Exception e )
		{
			log.loge("Error sending message:  %s", e.toString() );
			
			success = false;
		}
		
		return success;
	}
	
	
	/**
	 * Sends the passed message to the server at host:port and waits for a reply.  If this was initialized with bad values 
	 * in the constructor, this will fail.  If we don't hear a reply from the server back within 60 seconds, then
	 * this returns null.
	 * 
	 * @param dataToSend Message to send
	 * 
	 * @return the reply from the server, or null if there was none or an error occurred
	 */
	public String sendDataAndGetResponse( byte[] dataToSend )
	{
		try
		{
			// Replies longer than 1024 bytes are cut to this length.
			byte[] receiveData = new byte[1024];
			
			//make sure we have a valid ip address
			if ( host.length() > 0 && port > 0 )
			{
				//open and send the message
				socket = new DatagramSocket();
			
				InetAddress ipAddress = InetAddress.getByName( host );
				
				//put a 60 second timeout on this socket as we're going to wait for reply
				log.logd("setting socket timeout for 60 seconds");
				// 1000 * 60 = 60000 ms. A receive timeout lands in the inner catch and returns
				// null.
				socket.setSoTimeout(1000 * 60);
				
				DatagramPacket sendPacket = new DatagramPacket(dataToSend, dataToSend.length, ipAddress, port);

				//send
				log.logd("Opening socket");
				socket.send(sendPacket);
				
				//fire up a datagram and wait for an answer
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
	
				String s;
				try
				{
					socket.receive(receivePacket);
					// Only getLength bytes are decoded, using the platform default charset.
					s = new String( receivePacket.getData(), 0, receivePacket.getLength());
					
					log.logd(	 "Got a response [%s]",s);
				}
				catch (Exception e)
				{
					log.loge("Error sending message:  %s)", e.toString() );
					
					//close the socket and return null
					socket.close();
					return null;
				}
	            
				//make sure we close the socket
				log.logd("Closing socket after sending");
				socket.close();
				return s;
			}				
		}
		catch ( Exception e )
		{
			log.loge("Error sending message:  %s", e.toString() );
			
			socket.close();
		}

		return null;
	}
	
	public void setLog( HWebLogging Log )
	{
		log = Log;
	}
	
}
