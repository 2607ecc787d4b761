/*
 * Tests Utils and HTTPUtils: splitting command parameters whose values are Base64, int parsing
 * with defaults, swiper names, the device id from the UUID files, MD5, and reading URLs from a
 * local JDK HttpServer. setUp sets mVMDT's static appContext so FileConstants paths resolve, then
 * creates the app folders.
 */
package com.obrivio.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.obrivio.constants.FileConstants;
import com.obrivio.constants.IniConstants.Swipers;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.structures.HWebLogging;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final HWebLogging log = HWebLogging.getInstance();

	@Before
	public void setUp() throws Exception {
		// FileConstants reads mVMDT.getAppContext(), which mVMDT.onCreate sets
		ReflectionHelpers.setStaticField(mVMDT.class, "appContext", RuntimeEnvironment.getApplication());
		// Creates the folders that the UUID files are written into.
		Utils.createDirectories();
	}

	@Test
	public void loadUrlParamsKeepBase64Values() {
		byte[] raw = new byte[61]; // Base64 of these holds '+', '/', a line break and "==" padding
		Arrays.fill(raw, (byte) 0xff);
		raw[0] = (byte) 0xfb; raw[1] = (byte) 0xef; raw[2] = (byte) 0xbe;
		String html = Base64.encodeToString(raw, Base64.DEFAULT);
		// 61 bytes encode to 84 characters ending in "==". Base64.DEFAULT breaks lines at 76
		// characters, so a line break appears as well.
		assertTrue(html.contains("+") && html.contains("/") && html.contains("\n") && html.contains("=="));
		// as HWEBJavascriptInterface.loadHTML builds it and processCommand splits it
		String command = String.format("LOAD_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d", html, "T", 300, -1, 0);
		String params = command.substring(command.indexOf("?") + 1);
		// The value is kept whole up to the next '&', including its '+', '/', newline and '='
		// characters.
		assertEquals(html, Utils.getKeyValue("html", params, "&"));
		assertArrayEquals(raw, Base64.decode(Utils.getKeyValue("html", params, "&"), Base64.DEFAULT));
		// The minus sign parses, so the default of 17 is not used.
		assertEquals(-1, Utils.StringToInt(Utils.getKeyValue("alignment", params, "&"), 17));
		assertEquals(0, Utils.StringToInt(Utils.getKeyValue("wait_delay", params, "&"), 2));
		// "delay" is not found inside "wait_delay"; only whole keys match.
		assertNull(Utils.getKeyValue("delay", params, "&"));
		// A missing key gives null, which falls back to the default.
		assertEquals(-1, Utils.StringToInt(Utils.getKeyValue("zoom_density", params, "&"), -1));
		// Null parameters give null.
		assertNull(Utils.getKeyValue("UPLOAD_FREQUENCY", null, "&")); // "START_GPS" without '?'
		assertEquals(2, Utils.StringToInt(null, 2));
		// Text that does not parse falls back to the default.
		assertEquals(2, Utils.StringToInt("x", 2));
	}

	@Test
	public void swiperTextMapsThroughConstants() {
		assertEquals(Swipers.DPP350, Utils.convertStringToSwiper("DPP-350"));
		assertEquals(Swipers.P25, Utils.convertStringToSwiper("P25"));
		assertEquals(Swipers.NO_SWIPER, Utils.convertStringToSwiper("NONE"));
		assertEquals(Swipers.NO_SWIPER, Utils.convertStringToSwiper(null)); // chargeCard switches on it
	}

	@Test
	public void deviceIdComesFromTheUuidFiles() throws Exception {
		File local = new File(FileConstants.UUIDFileLocal), external = new File(FileConstants.UUIDFile);
		FileWriter w = new FileWriter(local);
		w.write("dev-fixed\n");
		w.close();
		// The external file is removed, so only the local file supplies the id.
		external.delete();
		assertEquals("dev-fixed", Utils.getDeviceId(RuntimeEnvironment.getApplication()));
		assertEquals("dev-fixed", Utils.getUUID());
		// With both files gone a new id is made, and later calls return that same id.
		local.delete();
		external.delete();
		String id = Utils.getDeviceId(RuntimeEnvironment.getApplication());
		assertNotNull(id);
		assertEquals(id, Utils.getUUID());
		assertEquals(id, Utils.getDeviceId(RuntimeEnvironment.getApplication()));
		// the XMPP password is MD5 in lower case hex
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.generateMD5Hash("abc"));
	}

	@Test
	public void readUrlGivesBodyOrNull() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "<DeviceConfigReply/>".getBytes();
			// Only that path gets 200; any other path gets 404 with the same body.
			boolean ok = ex.getRequestURI().getPath().equals("/service/device_config");
			ex.sendResponseHeaders(ok ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// The query string does not affect the path match.
			assertEquals("<DeviceConfigReply/>", new String(HTTPUtils.readUrl(base + "/service/device_config?action=get_config", log)));
			// A 404 gives null even though a body was sent.
			assertNull(HTTPUtils.readUrl(base + "/missing", log));
		} finally {
			server.stop(0);
		}
		int port;
		// The port is taken from a socket that is then closed, so nothing listens on it and the
		// refused connection gives null.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertNull(HTTPUtils.readUrlWithTimeout("http://127.0.0.1:" + port + "/", log, 5000));
	}
}
