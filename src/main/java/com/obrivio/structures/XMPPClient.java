/*
 * Wraps a Smack TCP connection: connect starts a named thread that runs the synchronized login,
 * which builds a new connection from the server address, port and user JID, attaches the shared
 * connection listener and a message listener, turns on automatic reconnection, then connects and
 * logs in. Connection events and incoming messages are passed to every registered XMPPListener. A
 * failed login closes the connection it was building and reports xmppErrorConnection. The current
 * connection sits in a volatile field that drop, disconnect, isConnected and sendMsg each read
 * once into a local before using it.
 */
package com.obrivio.structures;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * XMPP client (Smack) of the push refresh type and the chat dialog. connect logs in off the calling
 * thread; every listener hears the connection changes and each message with a body, with the bare
 * JID of its sender.
 */
public class XMPPClient
{
	/**
	 * Callbacks run on the thread that raised the event, not on the UI thread; xmppErrorConnection
	 * runs on the login thread.
	 */
	public interface XMPPListener
	{
		void xmppMessageReceived(String message, String from);
		void xmppErrorConnection();
		void xmppConnected();
		void xmppDisconnected();
		void xmppReconnected();
	}

	/**
	 * Used only to name the login thread, "XMPP " + threadId.
	 */
	public String threadId;
	private final HWebLogging log;
	/**
	 * Copy-on-write lets the notify loops iterate while another thread adds a listener, without
	 * locking.
	 */
	private final CopyOnWriteArrayList<XMPPListener> listeners = new CopyOnWriteArrayList<XMPPListener>();
	private volatile XMPPTCPConnection connection;
	/**
	 * Written on the message listener's thread and read by getLastMessageTime; volatile makes the
	 * new value visible across threads.
	 */
	private volatile long lastMessageTime = 0;
	private boolean encryption = false;
	/**
	 * Never reset, so after the first successful login every later authentication is reported as
	 * xmppReconnected, including one on a connection made by a new connect call.
	 */
	private boolean wasConnected = false;

	private final ConnectionListener connectionListener = new ConnectionListener()
	{
		@Override
		public void authenticated(XMPPConnection c, boolean resumed)
		{
			log.logi("XMPP - logged in as %s", c.getUser());
			// Read before it is set, so the very first authentication reports xmppConnected.
			boolean again = wasConnected;
			wasConnected = true;
			for (XMPPListener l : listeners)
			{
				if (again)
					l.xmppReconnected();
				else
					l.xmppConnected();
			}
		}

		@Override
		public void connectionClosed()
		{
			log.logi("XMPP - connection closed");
			for (XMPPListener l : listeners)
				l.xmppDisconnected();
		}

		@Override
		public void connectionClosedOnError(Exception e)
		{
			log.loge("XMPP - connection lost: %s", e);
			// Shares the close path, so listeners get xmppDisconnected for both a clean close and
			// an error.
			connectionClosed();
		}
	};

	private final StanzaListener messageListener = new StanzaListener()
	{
		@Override
		public void processStanza(Stanza stanza)
		{
			// The cast holds because the filter given at registration passes only message stanzas.
			Message m = (Message) stanza;
			// The bare JID drops the resource, so "name@domain/phone" becomes "name@domain"; a
			// message with no sender gives "".
			String from = m.getFrom() == null ? "" : m.getFrom().asBareJid().toString();
			lastMessageTime = System.currentTimeMillis();
			for (XMPPListener l : listeners)
				l.xmppMessageReceived(m.getBody(), from);
		}
	};

	public XMPPClient(HWebLogging log)
	{
		this.log = log;
	}

	/** true: TLS is required; false: no TLS. */
	public void setEncryptionEnabled(boolean enabled)
	{
		encryption = enabled;
	}

	/** Adds a listener; one already added is kept once (ChatDFragment adds itself each time it is shown). */
	public void addXMPPListener(XMPPListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	public boolean isConnected()
	{
		XMPPTCPConnection c = connection;
		// True only after login, not merely after the socket connects.
		return c != null && c.isAuthenticated();
	}

	/** Time (ms since the epoch) of the last message received, 0 = none. */
	public long getLastMessageTime()
	{
		return lastMessageTime;
	}

	/** Connects to server:port and logs in as user ("name@domain") in a new thread. */
	public void connect(final String server, final String port, final String user, final String password)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				login(server, port, user, password);
			}
		}, "XMPP " + threadId).start();
	}

	/**
	 * Synchronized so overlapping connect calls run one at a time; a later call returns early once
	 * an earlier one has logged in.
	 */
	private synchronized void login(String server, String port, String user, String password)
	{
		if (isConnected())
			return;
		// Removes any half-open connection first, without telling the listeners.
		drop();
		try
		{
			// The user must be "name@domain": the domain becomes the XMPP service domain and the
			// local part the login name, while server gives only the host to dial.
			EntityBareJid jid = JidCreate.entityBareFrom(user);
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setXmppDomain(jid.asDomainBareJid())
					.setHostAddress(InetAddress.getByName(server))
					.setPort(Integer.parseInt(port))
					.setUsernameAndPassword(jid.getLocalpart(), password)
					.setSecurityMode(encryption ? SecurityMode.required : SecurityMode.disabled)
					.build();
			// A port that is not a number makes parseInt throw, which lands in the catch.
			XMPPTCPConnection c = new XMPPTCPConnection(config);
			c.addConnectionListener(connectionListener);
			c.addAsyncStanzaListener(messageListener, new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT, MessageWithBodiesFilter.INSTANCE));
			ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
			// Stored before connecting, so drop or disconnect on another thread can close a
			// connection that is still connecting.
			connection = c;
			log.logd("XMPP - connecting to %s:%s as %s", server, port, user);
			c.connect().login();
		}
		catch (Exception e)
		{
			log.loge("XMPP - could not connect to %s as %s: %s", server, user, e);
			drop();
			for (XMPPListener l : listeners)
				l.xmppErrorConnection();
		}
	}

	/** Closes the current connection without telling the listeners. */
	private void drop()
	{
		XMPPTCPConnection c = connection;
		connection = null;
		if (c != null)
		{
			// The listener is removed first so that this disconnect reaches no XMPPListener.
			c.removeConnectionListener(connectionListener);
			c.disconnect();
		}
	}

	public void disconnect()
	{
		// Unlike drop, this keeps the connection listener attached, so the close reaches listeners
		// as xmppDisconnected.
		XMPPTCPConnection c = connection;
		connection = null;
		if (c != null)
			c.disconnect();
	}

	/** Sends msg as a chat message to toJid. */
	public void sendMsg(String msg, String toJid)
	{
		XMPPTCPConnection c = connection;
		try
		{
			// Throwing here logs the not-connected case like any other send failure; the caller
			// gets no result either way.
			if (c == null)
				throw new IllegalStateException("not connected");
			c.sendStanza(c.getStanzaFactory().buildMessageStanza().to(toJid).ofType(Message.Type.chat).setBody(msg).build());
			log.logd("XMPP - sent [%s] to %s", msg, toJid);
		}
		catch (Exception e)
		{
			log.loge("XMPP - could not send to %s: %s", toJid, e);
		}
	}
}
