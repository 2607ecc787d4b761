package com.obrivio.structures;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.rules.ExternalResource;

/** The real Prosody of stubs/prosody/start-prosody.sh for tests, and its test senders. */
public class ProsodyTestSupport
{
	/** Starts Prosody in a new folder, with an account for each device id; returns the folder. */
	public static File start(String... devices) throws Exception
	{
		File dir = Files.createTempDirectory("prosody").toFile();
		String[] command = new String[devices.length + 2];
		command[0] = "stubs/prosody/start-prosody.sh";
		command[1] = dir.getPath();
		System.arraycopy(devices, 0, command, 2, devices.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return dir;
	}

	/** Stops the Prosody started in dir, waits for its end and deletes dir. */
	public static void stop(File dir) throws Exception
	{
		Optional<ProcessHandle> p = ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(new File(dir, "prosody.pid").toPath())).trim()));
		if (p.isPresent())
		{
			p.get().destroy();
			p.get().onExit().get(10, TimeUnit.SECONDS);
		}
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	/** As a @ClassRule: Prosody, with an account for each device id, runs while the class's tests do. */
	public static ExternalResource around(final String... devices)
	{
		return new ExternalResource()
		{
			File dir;

			@Override
			protected void before() throws Throwable
			{
				dir = start(devices);
			}

			@Override
			protected void after()
			{
				try
				{
					stop(dir);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/** A test sender of start-prosody.sh (password "secret"), logged in. */
	public static XMPPTCPConnection login(String name, String domain) throws Exception
	{
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(domain)
				.setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222).setUsernameAndPassword(name, "secret")
				.setSecurityMode(SecurityMode.disabled).build());
		c.connect().login();
		return c;
	}

	public static void send(XMPPTCPConnection c, String to, String body) throws Exception
	{
		c.sendStanza(c.getStanzaFactory().buildMessageStanza().to(to).setBody(body).build());
	}
}
