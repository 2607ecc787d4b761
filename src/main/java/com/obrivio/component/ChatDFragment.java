/*
 * Shows a chat dialog whose message list is a serialized ArrayList of ChatQueue entries kept in a
 * private file. onCreate reads the file, onCreateView replays the list into rows, the send button
 * and the XMPP listener callback append to it, and onPause writes it back. Incoming messages
 * arrive through xmppMessageReceived only if setXMPPClient was called before the view was created,
 * because the listener is registered there. Entries whose sender is "ME" are drawn on the right in
 * cyan, and all others on the left in gray.
 */
package com.obrivio.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrivio.mVMDT.R;
import com.obrivio.structures.ChatQueue;
import com.obrivio.structures.XMPPClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ChatDFragment extends DialogFragment implements XMPPClient.XMPPListener
{
	XMPPClient xmppClient;
	LinearLayout llay;
	ScrollView sv;	
	/**
	 * Side codes passed to addMessage; only SIDE_RIGHT changes anything, setting right gravity on
	 * the text and a cyan background.
	 */
	final int SIDE_LEFT = 1;
	final int SIDE_RIGHT = 2;
	ArrayList<ChatQueue> chatQueue;
	public static final String CHAT_LOG = "ChatLog";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.theme);
		// Any failure is printed and replaced by an empty list. This includes the missing file
		// before the first save and a stored object that is not an ArrayList.
		try {
	        FileInputStream fis = getActivity().openFileInput(CHAT_LOG);
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        chatQueue = (ArrayList<ChatQueue>) ois.readObject();
	        ois.close();

		} catch (Exception e) {
	        e.printStackTrace();
			chatQueue = new ArrayList<ChatQueue>();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.chat_d_fragment, container);
		// Anchors the dialog window to the bottom and lets it fill both directions.
		getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM|Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL;
		final EditText et = (EditText)view.findViewById(R.id.message);
		
		if (xmppClient != null)
			xmppClient.addXMPPListener(this);
			
		sv = (ScrollView)view.findViewById(R.id.scrollView1);
		llay = (LinearLayout)view.findViewById(R.id.msgView);
		Button btnSend = (Button)view.findViewById(R.id.sendMessageButton);
		btnSend.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// The field is cleared and the text goes to the fixed dispatch address. The entry
				// is recorded as sent by "ME", so replay puts it on the right.
				String msg = et.getText().toString();
				et.setText("");
				xmppClient.sendMsg(msg, "dispatch@xmpp.acme-transit.example");
				ChatQueue chatMessage = new ChatQueue();
				chatMessage.sender = "ME";
				chatMessage.message = msg;
				chatQueue.add(chatMessage);
				addMessage(msg, "ME", SIDE_RIGHT);
			}
		});
		
		// Replays the saved log in stored order; a sender equal to "ME" maps to the right side,
		// anything else to the left.
		for(ChatQueue chat : chatQueue)
		{
			int side;
			if (chat.sender.equals("ME"))
				side = SIDE_RIGHT;
			else
				side = SIDE_LEFT;
			
			addMessage(chat.message, chat.sender, side);
		}		
		return view;
	}
	
	/**
	 * Appends one row: a sender label at weight 5, followed by the message at weight 1 with a
	 * 10-pixel left margin. The row is gray by default and cyan for SIDE_RIGHT, and the ScrollView
	 * is then scrolled toward its bottom. It uses getActivity() and llay, so it needs an attached
	 * fragment whose view has been created.
	 */
	private void addMessage(String message, String from, int side)
	{
		LinearLayout ll = new LinearLayout(ChatDFragment.this.getActivity());
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		
		TextView detail =new TextView(ChatDFragment.this.getActivity());
		
		LayoutParams layoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.leftMargin = 10;
		
		detail.setLayoutParams(layoutParams);
		detail.setText(message);
		detail.setTextColor(Color.BLACK);

		if (side == SIDE_RIGHT)
		{
			detail.setGravity(Gravity.RIGHT);
		}
		TextView detail2 =new TextView(ChatDFragment.this.getActivity());
		detail2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f));
		detail2.setText(from + ":");
		detail2.setTextColor(Color.BLACK);
		
		ll.addView(detail2);
		ll.addView(detail);
		ll.setBackgroundColor(Color.LTGRAY);
		if (side == SIDE_RIGHT)
		{
			ll.setBackgroundColor(Color.CYAN);
		}
		
		llay.addView(ll);
		llay.invalidate();
		llay.requestLayout();
		sv.scrollTo(0,  sv.getBottom());
		
	}
	
    public void setXMPPClient(XMPPClient client)
    {
    	this.xmppClient = client;
    }

	@Override
	public void xmppMessageReceived(final String message, final String from)
	{
		final ChatQueue chatMessage = new ChatQueue();
		chatMessage.sender = from;
		chatMessage.message = message;
		// The list add and the view changes are posted to the UI thread, where the list is also
		// saved and replayed. A fragment no longer shown keeps nothing, as onCreate reads CHAT_LOG.
		final Activity activity = getActivity();
		if (activity != null)
		activity.runOnUiThread(new Runnable()
		{		
			@Override
			public void run()
			{			
				chatQueue.add(chatMessage);
				// Only the displayed name drops the server suffix; the stored entry keeps the full
				// sender, so a replayed row shows the full address.
				addMessage(message, from.replace("@xmpp.acme-transit.example", ""), SIDE_LEFT);
			}
		});
		Log.d("ChatClient", "XMPP Message Received  " +  message + " \nFrom:  "+  from);
	}

	@Override
	public void xmppErrorConnection()
	{			
	}

	@Override
	public void xmppConnected()
	{
		Log.d("ChatClient", "XMPP Connected");
	}

	@Override
	public void xmppDisconnected()
	{
		Log.d("ChatClient", "XMPP Disconnected");
	}

	@Override
	public void xmppReconnected()
	{
		Log.d("ChatClient", "XMPP Re-Connected");
	}
	
    @Override
    public void onPause()
    {
        super.onPause();
        try {
	        // Each pause overwrites the log with the whole current list, which is what the next
	        // onCreate reads; a write error is only logged.
	        FileOutputStream fos = getActivity().openFileOutput(CHAT_LOG, Context.MODE_PRIVATE);
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject(chatQueue);
	        oos.close();
        } catch (Exception e) {
        	Log.e("ChatClient", "Error saving chat log:  " + e.toString());
        }
    }

    /**
     * Save the chat message list
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	Log.d("mVMDT", "In onSaveInstanceState");
        outState.putSerializable("chatQueue", chatQueue);
    }    


}
