package com.obrivio.networking;

import java.util.Vector;

public class Relay
{
    private AsyncSocket as;
    /**
     * End-of-message marker. AsyncSocket sends it as a single 0xFF byte.
     */
    char eom = (char)255;
    private final String MessageTerminator = "\r\n";
    private final String FieldSep = "|";
    private String ip;
    private String port;
    private String userID;
    private int loginNumber;
    private String receiveBuffer;
    private Vector<RelayMessageNotifier> NotifierVector;

    public final int gRMxGeneral = 0;
    public final int gRMxConnect = 1;
    public final int gRMxDisconnect = 2;
    public final int gRMxMsg = 3;
    public final int gRMxNotice = 6;
    public final int gRMxUserList = 7;
    public final int gRMxCmd = 8;
    public final int gRMxCmdPM = 9;
    public final int gRMxMsgPM = 10;
    public final int gRMxJoins = 11;
    public final int gRMxQuits = 12;
    public final int gRMxMsgGroup = 13;
    public final int gRMxCmdGroup = 14;
    public final int gRMxError = 16;
    public final int gRMxGroupRegister = 17;
    public final int gRMxRefreshUserlist = 19;

    public Relay(String Ip, String Port, String UserID, int LoginNumber)
    {
        ip = Ip;
        port = Port;
        userID = UserID;
        loginNumber = LoginNumber;
        receiveBuffer = new String();
        NotifierVector = new Vector<RelayMessageNotifier>();
    }

    public void StartRelay()
    {
        as = new AsyncSocket(ip, port);
        
        as.AddNotifier( new RelayNotifier() );
        
        as.Connect();
    }
    
    public void SendMessage( int MessageType, String Msg, String DestUser )
    {
        String msg = "";
        switch (MessageType)
        {
            case gRMxGeneral:
            	// General messages go out tagged gRMxMsg (3), not gRMxGeneral (0).
            	msg = gRMxMsg + FieldSep + userID + FieldSep + Msg;
                break;
            case gRMxMsgPM:
                break;
            case gRMxMsgGroup:
                //In this message type, the Sender field is used for the group to send the message to, the message
                // contains the user ID and message seperated by a | char
            	msg = gRMxMsgGroup + FieldSep + DestUser + FieldSep + Msg + FieldSep;
                break;
            case gRMxGroupRegister:
                //In this message type, the user id is the sender and the group to register for is the message
            	msg = gRMxGroupRegister + FieldSep + userID + FieldSep + DestUser;
                break;
            case gRMxCmd:
            	msg = gRMxCmd + FieldSep + userID + FieldSep + Msg;
                break;
            case gRMxCmdPM:
                break;
            case gRMxRefreshUserlist:
            	msg = gRMxRefreshUserlist + FieldSep + userID + FieldSep;
                break;
        }
        msg = msg + MessageTerminator;
        as.SendData( msg );
    }

    public void AddNotifier(RelayMessageNotifier rmn)
    {
        this.NotifierVector.addElement( rmn );
    }
    
    private void NotifyMessageReceived(int MessageType, String Sender, String Message)
    {
        for(RelayMessageNotifier rmn : NotifierVector )
        {
            rmn.MessageReceived( MessageType, Sender, Message );
        }
    }
    

    //This is the inner receiver class
    private class RelayNotifier extends AsyncNotifier
    {

        public void LogMessage(String Data)
        {
            for( int i=0; i < NotifierVector.size(); i++ )
            {
                RelayMessageNotifier rmn = NotifierVector.elementAt( i );
                rmn.LogMessage( Data );
            }
        }
        
        /**
         * Runs on AsyncSocket's reader thread. Data is an arbitrary chunk, so partial messages
         * stay in receiveBuffer between calls.
         */
        public void DataReceived(String Data)
        {
            receiveBuffer += Data;

            LogMessage("Data from socket:  " + Data);
            LogMessage("ReceiveBuffer is now(" + receiveBuffer + ")");

            byte[] bytes = receiveBuffer.getBytes();
            byte[] tmpBytes = new byte[bytes.length];

            // A byte in the high range marks the end of a message.  When we find it we process the bytes
            // collected so far as a message and skip the marker bytes.  The byte compare avoids creating
            // strings and dealing with char translations - we're working with byte arrays.
            int counter=0;
            // Under UTF-8, an incoming 0xFF decodes to U+FFFD and re-encodes as EF BF BD. i+2 plus
            // the loop increment skips all three bytes.
            for(int i=0;i<bytes.length;i++)
            {
               if ( bytes[i] < 0 )
               {
                   {
                       //we found it, split the buffer and send it for processing
                	   byte[] buffer = new byte[counter];
                       System.arraycopy( tmpBytes, 0, buffer, 0, counter);                       

                       // An exception from a malformed message propagates out of DataReceived and
                       // ends AsyncSocket's reader loop.
                       ProcessMessage( new String( buffer ) );
                        
                        //reset the output buffer
                       	counter=0;
                       	tmpBytes = new byte[bytes.length];
                       i = i+2;
                   }
               }
               else
               {
            	   //we didn't find it, keep adding the buffer
                   tmpBytes[counter] = bytes[i];
                   counter++;
               }
            }

            // Pending bytes are kept. For example, "ab", a marker, then "cde" processes "ab" and
            // keeps "cde".
            if ( counter > 0 )
            {
                //we had some bytes leftover, store them until the next round
                //copy back into tmpBuffer with correct size
                byte[] buffer = new byte[counter];
                System.arraycopy( tmpBytes, 0, buffer, 0, counter);
                receiveBuffer = new String( buffer );

                LogMessage("Data left over " + receiveBuffer );
            }
            else
            {
                // With nothing pending, the whole buffer is cleared.
                receiveBuffer = "";
            }

        }

        public void ProcessMessage(String message)
        {
            // Expected form is type|sender|text|. "3|bob|hi|" gives type 3, sender "bob", text
            // "hi". "6|note" gives sender "" and text "note".
            String s = message.trim();

             //figure out what position the first and second field sepatators are
            int MessageTypeSeparator = s.indexOf(FieldSep);
            int SenderSeparator = s.indexOf( FieldSep, MessageTypeSeparator+1 );

            //very quickly get the message type
            int MessageType = Integer.parseInt( s.substring( 0, MessageTypeSeparator ) );

            String Sender = new String();
            String MessageText = new String();

            if ( SenderSeparator == -1 )
            	{
                	MessageText = s.substring(MessageTypeSeparator + 1);
                }
            else
            	{
                	int MessageSeparator = s.indexOf( FieldSep, SenderSeparator + 1 );

                	Sender = s.substring( MessageTypeSeparator + 1, SenderSeparator );
	            	
	                //if there is no trailing separator, the rest of the string is the message
                	if ( MessageSeparator == -1 )
                		MessageSeparator = s.length();
	                
	                // Text ends at the next separator, so a | inside the text cuts it short.
	                MessageText = s.substring(SenderSeparator + 1, MessageSeparator);
            	}
            
            //notify the client that there was a message that it needs to read
            NotifyMessageReceived( MessageType, Sender, MessageText );
        }

		/**
		 * Runs on AsyncSocket's connection thread. The login is type 1 (gRMxConnect):
		 * 1|loginNumber|userID|g1| followed by eom and CRLF. It is only queued here, and the
		 * reader loop sends it.
		 */
		@Override
		public void Connected()
		{
			//when we've connected successfully we send the login message to the server
			as.SendData( gRMxConnect + FieldSep + loginNumber + FieldSep + userID + FieldSep + "g1" + FieldSep + eom + "\r\n");
		}

    }

}
