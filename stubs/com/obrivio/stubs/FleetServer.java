/*
 * Stand-in for the fleet web server, which can't be had: a small server on this machine with the end points
 * the app calls. JDK only (com.sun.net.httpserver), no Android classes. HTTP on 127.0.0.1:18080, HTTPS on
 * 127.0.0.1:18443 (the ports are start parameters).
 *
 *   GET  /service/device_config?action=get_config&device_id=ID&version=V&os=OS&os_version=N
 *        <DeviceConfigReply><Enabled/><NewSoftware/><GPSEnabled/><Config>device INI</Config></DeviceConfigReply>,
 *        or <DeviceConfigReply><ErrorMessage>..</ErrorMessage></DeviceConfigReply> for an unknown device
 *   GET  /service/device_config?action=clear_new_software&device_id=ID   clears the device's NewSoftware flag
 *   GET  /service/device_msg?xmlsrc=XML       DeviceMsgRequest Type="register"/"unregister", kept per device
 *   GET  /service/bridge_command?xmlsrc=XML   BridgeCommandRequest (data-usage events), kept
 *   GET  /service/exchange_action?xmlsrc=XML  exchange actions, kept
 *   POST /service/upload?name=NAME&type=TYPE  the body is stored as NAME in the upload folder
 *   GET  /files/NAME or any other path        a file of the files folder (alert sound, update package)
 * Repeated slashes in a path count as one (the app builds "https://server//service/...").
 *
 * Devices file (default stubs/fleet/devices.txt): "[Device ID]" starts a device; its key=value lines up to the
 * first other [Section] are the flags Enabled, NewSoftware, GPSEnabled (1/0); from there up to the next
 * "[Device ...]" is its INI text. Lines starting with # are comments.
 *
 * HTTPS key store stubs/fleet/localhost.p12 (PKCS12, password changeit, CN=localhost, SAN localhost/127.0.0.1),
 * made with:
 *   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=localhost"
 *     -ext "SAN=dns:localhost,ip:127.0.0.1" -keystore stubs/fleet/localhost.p12 -storetype PKCS12 -storepass changeit
 * Runs and tests trust it with the system properties (set before the first HTTPS connection):
 *   javax.net.ssl.trustStore=stubs/fleet/localhost.p12   (relative to /work/main, or an absolute path)
 *   javax.net.ssl.trustStorePassword=changeit
 *   javax.net.ssl.trustStoreType=PKCS12                  (the JDK default, may be left out)
 *
 * Start from a command line in /work/main (stop it with Ctrl-C):
 *   java stubs/com/obrivio/stubs/FleetServer.java [devicesFile filesFolder uploadFolder [httpPort httpsPort]]
 */
package com.obrivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FleetServer {
	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;
	public static final String KEY_STORE = "stubs/fleet/localhost.p12";
	public static final String KEY_STORE_PASSWORD = "changeit";

	private static class Device {
		volatile boolean enabled, newSoftware, gpsEnabled;
		String ini = "";
	}

	private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	private final File filesDir;
	private final File uploadDir;
	private final List<String> deviceMessages = new CopyOnWriteArrayList<String>();
	private final Set<String> registered = ConcurrentHashMap.newKeySet();
	private final List<String> bridgeCommands = new CopyOnWriteArrayList<String>();
	private final List<String> exchangeActions = new CopyOnWriteArrayList<String>();
	private final List<String> uploads = new CopyOnWriteArrayList<String>();
	private final Map<String, String> uploadTypes = new ConcurrentHashMap<String, String>();

	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	/** The devices and files under stubs/fleet/, uploads stored in target/fleet/uploads. */
	public FleetServer() throws IOException {
		this(new File("stubs/fleet/devices.txt"), new File("stubs/fleet/files"), new File("target/fleet/uploads"));
	}

	/** devicesFile may be null (no devices; add them with addDevice). */
	public FleetServer(File devicesFile, File filesDir, File uploadDir) throws IOException {
		this.filesDir = filesDir;
		this.uploadDir = uploadDir;
		if (devicesFile != null)
			readDevices(devicesFile);
	}

	private void readDevices(File file) throws IOException {
		Device device = null;
		boolean inIni = false;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String t = line.trim();
			if (t.startsWith("#"))
				continue;
			if (t.startsWith("[Device ") && t.endsWith("]")) {
				device = new Device();
				devices.put(t.substring(8, t.length() - 1).trim(), device);
				inIni = false;
			} else if (device == null) {
				if (t.length() > 0)
					throw new IOException(file + ": line outside a [Device ...] block: " + line);
			} else if (inIni || t.startsWith("[")) {
				inIni = true;
				device.ini += line + "\n";
			} else if (t.length() > 0) {
				int eq = t.indexOf('=');
				String key = eq < 0 ? t : t.substring(0, eq).trim();
				boolean on = eq >= 0 && t.substring(eq + 1).trim().equals("1");
				if (key.equals("Enabled"))
					device.enabled = on;
				else if (key.equals("NewSoftware"))
					device.newSoftware = on;
				else if (key.equals("GPSEnabled"))
					device.gpsEnabled = on;
				else
					throw new IOException(file + ": unknown device flag: " + line);
			}
		}
	}

	/** Adds or replaces a device. */
	public void addDevice(String deviceId, boolean enabled, boolean newSoftware, boolean gpsEnabled, String ini) {
		Device device = new Device();
		device.enabled = enabled;
		device.newSoftware = newSoftware;
		device.gpsEnabled = gpsEnabled;
		device.ini = ini;
		devices.put(deviceId, device);
	}

	public void start() throws IOException {
		start(HTTP_PORT, HTTPS_PORT);
	}

	public void start(int httpPort, int httpsPort) throws IOException {
		SSLContext ssl;
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot load the key store " + KEY_STORE, e);
		}
		executor = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.setExecutor(executor);
			server.start();
		}
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (executor != null)
			executor.shutdownNow();
		http = null;
		https = null;
		executor = null;
	}

	/** The decoded XML of each device_msg request, in the order received. */
	public List<String> getDeviceMessages() {
		return Collections.unmodifiableList(deviceMessages);
	}

	/** Whether the device (the SendId before its '@') is registered for device messages. */
	public boolean isRegistered(String deviceId) {
		return registered.contains(deviceId);
	}

	/** The decoded XML of each bridge_command request (data-usage events), in the order received. */
	public List<String> getBridgeCommands() {
		return Collections.unmodifiableList(bridgeCommands);
	}

	/** The decoded XML of each exchange_action request, in the order received. */
	public List<String> getExchangeActions() {
		return Collections.unmodifiableList(exchangeActions);
	}

	/** The names of the stored uploads (files in the upload folder), in the order received. */
	public List<String> getUploads() {
		return Collections.unmodifiableList(uploads);
	}

	/** The type given with the upload of that name ("" when none), or null. */
	public String getUploadType(String name) {
		return uploadTypes.get(name);
	}

	/** The device's NewSoftware flag (false for an unknown device). */
	public boolean isNewSoftware(String deviceId) {
		Device device = devices.get(deviceId);
		return device != null && device.newSoftware;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			// A path starting with "//" is parsed as an authority followed by the rest of the path.
			String path = (uri.getAuthority() == null ? "" : "/" + uri.getAuthority()) + uri.getPath();
			path = path.replaceAll("/{2,}", "/");
			Map<String, String> query = parseQuery(uri.getRawQuery());
			if (path.equals("/service/device_config"))
				deviceConfig(ex, query);
			else if (path.equals("/service/device_msg"))
				deviceMsg(ex, query);
			else if (path.equals("/service/bridge_command")) {
				bridgeCommands.add(xmlsrc(query, "BridgeCommandRequest"));
				reply(ex, 200, "<BridgeCommandReply><Result>OK</Result></BridgeCommandReply>");
			} else if (path.equals("/service/exchange_action")) {
				exchangeActions.add(xmlsrc(query, null));
				reply(ex, 200, "<ExchangeActionReply><Result>OK</Result></ExchangeActionReply>");
			} else if (path.equals("/service/upload"))
				upload(ex, query);
			else if (path.startsWith("/service/"))
				reply(ex, 404, "<ErrorMessage>Unknown service " + escape(path) + "</ErrorMessage>");
			else
				file(ex, path.startsWith("/files/") ? path.substring(7) : path.substring(1));
		} catch (IllegalArgumentException e) {
			reply(ex, 400, "<ErrorMessage>" + escape(e.getMessage()) + "</ErrorMessage>");
		} catch (Exception e) {
			reply(ex, 500, "<ErrorMessage>" + escape(e.toString()) + "</ErrorMessage>");
		} finally {
			ex.close();
		}
	}

	private void deviceConfig(HttpExchange ex, Map<String, String> query) throws IOException {
		String action = query.get("action");
		String id = query.get("device_id");
		Device device = id == null ? null : devices.get(id);
		if (!"get_config".equals(action) && !"clear_new_software".equals(action))
			throw new IllegalArgumentException("Unknown action " + action);
		if (device == null) {
			reply(ex, 200, "<DeviceConfigReply><ErrorMessage>Unknown device ID " + escape(id)
					+ "</ErrorMessage></DeviceConfigReply>");
		} else if (action.equals("clear_new_software")) {
			device.newSoftware = false;
			reply(ex, 200, "<DeviceConfigReply><NewSoftware>0</NewSoftware></DeviceConfigReply>");
		} else {
			reply(ex, 200, "<DeviceConfigReply><Enabled>" + (device.enabled ? 1 : 0) + "</Enabled><NewSoftware>"
					+ (device.newSoftware ? 1 : 0) + "</NewSoftware><GPSEnabled>" + (device.gpsEnabled ? 1 : 0)
					+ "</GPSEnabled><Config>" + escape(device.ini) + "</Config></DeviceConfigReply>");
		}
	}

	private void deviceMsg(HttpExchange ex, Map<String, String> query) throws IOException {
		String xml = xmlsrc(query, "DeviceMsgRequest");
		Element root = parse(xml);
		String type = root.getAttribute("Type");
		NodeList sendIds = root.getElementsByTagName("SendId");
		if (sendIds.getLength() == 0)
			throw new IllegalArgumentException("DeviceMsgRequest without SendId");
		String sendId = sendIds.item(0).getTextContent().trim();
		String deviceId = sendId.contains("@") ? sendId.substring(0, sendId.indexOf('@')) : sendId;
		if (type.equals("register"))
			registered.add(deviceId);
		else if (type.equals("unregister"))
			registered.remove(deviceId);
		else
			throw new IllegalArgumentException("Unknown DeviceMsgRequest Type " + type);
		deviceMessages.add(xml);
		reply(ex, 200, "<DeviceMsgReply><SendId>" + escape(sendId) + "</SendId><Registered>"
				+ (type.equals("register") ? 1 : 0) + "</Registered></DeviceMsgReply>");
	}

	private void upload(HttpExchange ex, Map<String, String> query) throws IOException {
		String name = query.get("name");
		if (!ex.getRequestMethod().equals("POST"))
			throw new IllegalArgumentException("Upload needs POST");
		if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\") || name.equals("..")
				|| name.equals("."))
			throw new IllegalArgumentException("Upload needs a plain file name");
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		uploadDir.mkdirs();
		Files.write(new File(uploadDir, name).toPath(), body);
		uploadTypes.put(name, query.get("type") == null ? "" : query.get("type"));
		uploads.add(name);
		reply(ex, 200, "<UploadReply><Name>" + escape(name) + "</Name><Size>" + body.length + "</Size></UploadReply>");
	}

	private void file(HttpExchange ex, String name) throws IOException {
		File root = filesDir.getCanonicalFile();
		File f = new File(root, name).getCanonicalFile();
		if (name.length() == 0 || !f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
			reply(ex, 404, "<ErrorMessage>No file " + escape(name) + "</ErrorMessage>");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	/** The decoded xmlsrc parameter; it must be XML, with the given root element when root is not null. */
	private static String xmlsrc(Map<String, String> query, String root) {
		String xml = query.get("xmlsrc");
		if (xml == null)
			throw new IllegalArgumentException("Missing xmlsrc");
		Element element = parse(xml);
		if (root != null && !element.getTagName().equals(root))
			throw new IllegalArgumentException("Expected " + root + " but got " + element.getTagName());
		return xml;
	}

	private static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad XML: " + e.getMessage());
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int code, String xml) throws IOException {
		reply(ex, code, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		FleetServer server = args.length >= 3
				? new FleetServer(new File(args[0]), new File(args[1]), new File(args[2]))
				: new FleetServer();
		int httpPort = args.length >= 5 ? Integer.parseInt(args[3]) : HTTP_PORT;
		int httpsPort = args.length >= 5 ? Integer.parseInt(args[4]) : HTTPS_PORT;
		server.start(httpPort, httpsPort);
		System.out.printf("Fleet server stand-in on http://127.0.0.1:%d and https://127.0.0.1:%d%n", httpPort, httpsPort);
	}
}
