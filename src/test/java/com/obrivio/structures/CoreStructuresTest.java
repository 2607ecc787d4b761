/*
 * Unit tests, under Robolectric, for the app's core helpers using real files or loopback servers:
 * the ini parser, the level-gated file logger, the queued exchange-action sender, the crash
 * handler, the C2DM registration receiver and the magnetic card parsers. Before each test, setUp
 * points mVMDT's static context at the Robolectric application and creates the app's directories,
 * since FileConstants paths are built from that context. Tests that change shared singletons or
 * the default exception handler restore them in finally blocks.
 */
package com.obrivio.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obrivio.TwoTech.MSRCardData;
import com.obrivio.constants.FileConstants;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.utilities.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Logging, settings, exchange-action queue, crash report, C2DM registration and card parsing. */
@RunWith(RobolectricTestRunner.class)
public class CoreStructuresTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// FileConstants reads mVMDT.getAppContext(), which mVMDT.onCreate sets
		ReflectionHelpers.setStaticField(mVMDT.class, "appContext", ctx);
		// Creates the directories that the log and crash-report tests write into.
		Utils.createDirectories();
	}

	@Test
	public void iniParserRules() {
		// The text mixes cases: a key before any section, spaces around key and value, a CRLF
		// ending, lines commented with ; and #, a duplicate key, an empty value and a lower-case
		// section name.
		IniParser ini = new IniParser("top=1\n[System]\r\n MainURL = http://h/a?b=c \n; MaxVolume=1\n#Grids=a\n"
				+ "KeepAwake=yes\nSpeedThreshold=2.5\n[developer]\nShowDevGroup=1\nShowDevGroup=0\nEmpty=\n" + '\n');
		assertEquals("http://h/a?b=c", ini.Get("System", "MainURL"));
		// top comes before any section header, so it is not found under System.
		assertNull(ini.Get("System", "top"));
		assertNull(ini.Get("System", "MaxVolume"));
		assertNull(ini.Get("System", "Grids"));
		assertNull(ini.Get("GPS", "MainURL"));
		assertEquals("15", ini.Get("System", "Missing", "15"));
		// An empty value comes back as empty and is not replaced by the default.
		assertEquals("", ini.Get("Developer", "Empty", "x"));
		// For the duplicate key the later value, 0, wins, and [developer] still answers to
		// Developer.
		assertEquals(0, ini.GetInt("Developer", "ShowDevGroup", 5));
		// yes does not parse as a number, so GetInt falls back to the default 7.
		assertEquals(7, ini.GetInt("System", "KeepAwake", 7));
		assertEquals(2.5, ini.GetDouble("System", "SpeedThreshold", 0), 0);
		assertEquals(0, ini.GetDouble("System", "Missing", 0), 0);
	}

	@Test
	public void loggingGatesLevelsAndWritesRawText() throws Exception {
		// getInstance with a level list sets which levels pass; here DEBUG, VERBOSE and PARAMS are
		// off.
		HWebLogging log = HWebLogging.getInstance("ERROR|INFO");
		try {
			// The no-argument getInstance must return the same instance.
			assertSame(log, HWebLogging.getInstance());
			log.cleanAllLogs();
			log.logd("hidden debug");
			log.logv("hidden verbose %d", 1);
			log.logp("hidden params");
			// Text containing % but given no arguments must be written as is, not treated as a
			// format.
			log.logi("HTML is [<div style=\"width:100%\">]");
			// When the argument does not fit the format, the raw format is kept and the argument
			// is appended in brackets.
			log.loge("bad %d", "text");
			// With two strings the first is a tag, written as tag: text.
			log.logi("mVMDT", "tagged");
			log.logi("count %d", 3);
			// dumpLogs runs before the files are read back.
			log.dumpLogs();
			StringBuilder all = new StringBuilder();
			for (File f : new File(FileConstants.LogDir).listFiles())
				all.append(new String(Files.readAllBytes(f.toPath())));
			String text = all.toString();
			assertFalse(text, text.contains("hidden"));
			assertTrue(text, text.contains("HTML is [<div style=\"width:100%\">]"));
			assertTrue(text, text.contains("bad %d [text]"));
			assertTrue(text, text.contains("mVMDT: tagged"));
			assertTrue(text, text.contains("count 3"));
			log.cleanAllLogs();
			assertEquals(0, new File(FileConstants.LogDir).list().length);
		} finally {
			// Puts every level back on for the other tests.
			HWebLogging.getInstance("ERROR|DEBUG|INFO|PARAMS|VERBOSE");
		}
	}

	@Test
	public void exchangeActionResendsUntilServerUpAndDropsAfterTimeout() throws Exception {
		int port;
		// Borrows a free port and frees it at once, so nothing listens there until the HTTP server
		// starts.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/service/exchange_action?xmlsrc=";
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		ExchangeAction ea = ExchangeAction.getInstance();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String q = ex.getRequestURI().getQuery();
			got.add(q);
			// Queries ending in B get a 500, so that send fails.
			ex.sendResponseHeaders(q.endsWith("B") ? 500 : 200, -1);
			ex.close();
		});
		try {
			// A timeout of 1 keeps the unsent A queued through the first retry.
			ea.setTimeout(1);
			ea.start();
			ea.addExchangeAction(url + "A");
			Thread.sleep(ExchangeAction.RETRY_INTERVAL + 500); // nothing listens yet: kept queued
			server.start();
			for (int i = 0; i < 100 && got.isEmpty(); i++)
				Thread.sleep(100);
			// A must arrive exactly once, after the server comes up.
			assertEquals("[xmlsrc=A]", got.toString());

			ea.setTimeout(0); // a failed send is then past the time out: dropped
			ea.addExchangeAction(url + "B");
			// Two retry intervals plus a second: B is sent once, fails past the timeout of 0 and
			// is never sent again.
			Thread.sleep(2 * ExchangeAction.RETRY_INTERVAL + 1000);
			assertEquals("[xmlsrc=A, xmlsrc=B]", got.toString());
		} finally {
			ea.stop();
			ea.setTimeout(15);
			server.stop(0);
		}
	}

	@Test
	public void crashHandlerWritesTheStacktraceTheNextStartUploads() throws Exception {
		// Collects whatever DefaultExceptionHandler passes on to the default handler in place when
		// it is built.
		Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		// the name mVMDT.uploadStacktrace reads
		File file = new File(String.format("%s/%s_error.stacktrace", FileConstants.PrimaryDir, "dev42"));
		try {
			RuntimeException boom = new RuntimeException("boom");
			// Writes the trace to the device's stacktrace file and must hand the same throwable
			// on.
			new DefaultExceptionHandler(HWebLogging.getInstance(), "dev42", "1.0").uncaughtException(Thread.currentThread(), boom);
			assertTrue(new String(Files.readAllBytes(file.toPath())).contains("java.lang.RuntimeException: boom"));
			assertSame(boom, handedOn[0]);
		} finally {
			// Restores the JVM's handler and deletes the file for later tests.
			Thread.setDefaultUncaughtExceptionHandler(old);
			file.delete();
		}
	}

	@Test
	public void c2dmReceiverKeepsRegistrationId() {
		String action = "com.google.android.c2dm.intent.REGISTRATION";
		// A registration intent carrying registration_id stores that ID.
		new C2DMReceiver().onReceive(ctx, new Intent(action).putExtra("registration_id", "reg-1"));
		// read as setVMDTConfig reads it for PUSH registration
		assertEquals("reg-1", ctx.getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE).getString(C2DMReceiver.REGISTRATION_KEY, ""));
		// An error intent leaves the stored ID as it was.
		new C2DMReceiver().onReceive(ctx, new Intent(action).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("reg-1", ctx.getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE).getString(C2DMReceiver.REGISTRATION_KEY, ""));
		// An unregistered intent clears the stored ID to empty.
		new C2DMReceiver().onReceive(ctx, new Intent(action).putExtra("unregistered", "com.obrivio.mVMDT"));
		assertEquals("", ctx.getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE).getString(C2DMReceiver.REGISTRATION_KEY, ""));
	}

	@Test
	public void creditCardFromTrack1() {
		// number and expDate through UnimagSupport: UnimagSupportTest
		CreditCard cc = new CreditCard();
		// The name field is surname/given name padded with spaces; it must come back with / as a
		// space and the padding trimmed.
		cc.track1 = "%B4111111111111111^DOE/JOHN                  ^1603101000?";
		cc.setDataFromTrack1();
		assertEquals("DOE JOHN", cc.name);
		CreditCard bad = new CreditCard();
		// A track with no fields leaves number and expiry null.
		bad.track1 = "%E?";
		bad.setDataFromTrack1();
		assertNull(bad.number);
		assertNull(bad.expDate);
		// the N5 reader's parse: no data or a swipe cut short reads with no expiry, and does not throw
		assertEquals("", new MSRCardData(null).mExpDate);
		assertEquals("", new MSRCardData("%B4111111111111111^DOE/JOHN^16?").mExpDate);
		MSRCardData cut = new MSRCardData("%B4111111111111111^DOE/JOHN^16031?");
		// The first four digits of the expiry field, 1603, come back month first with a four-digit
		// year: 032016.
		assertEquals("032016", cut.mExpDate);
		// The cut swipe keeps no raw track.
		assertEquals("", cut.getmRawTrack());
	}
}
