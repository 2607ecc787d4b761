package com.obrivio.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.util.DisplayMetrics;

import com.obrivio.constants.FileConstants;
import com.obrivio.constants.IniConstants;
import com.obrivio.mVMDT.R;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.structures.HWebLogging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class Utils
{
	/**
	 * Makes the app's folders on external storage (PrimaryDir, LogDir, CacheDir).
	 */
	public static void createDirectories()
	{
		new File(FileConstants.PrimaryDir).mkdirs();
		new File(FileConstants.LogDir).mkdirs();
		new File(FileConstants.CacheDir).mkdirs();
	}

	/**
	 * The device id is the UUID kept in FileConstants.UUIDFileLocal (made by getBothUUID when missing).
	 */
	public static String getDeviceId(Context context)
	{
		getBothUUID();
		return readId(FileConstants.UUIDFileLocal);
	}

	/**
	 * Keeps the id in both UUID files: a new random UUID when neither holds one, else the one there is is
	 * copied to the file that lacks it.
	 */
	public static void getBothUUID()
	{
		String local = readId(FileConstants.UUIDFileLocal);
		String external = readId(FileConstants.UUIDFile);
		if (local == null && external == null)
		{
			local = external = UUID.randomUUID().toString();
			writeId(FileConstants.UUIDFileLocal, local);
			writeId(FileConstants.UUIDFile, external);
		}
		else if (local == null)
		{
			writeId(FileConstants.UUIDFileLocal, external);
		}
		else if (external == null)
		{
			writeId(FileConstants.UUIDFile, local);
		}
	}

	/**
	 * @return the id in the external UUID file (FileConstants.UUIDFile), or null
	 */
	public static String getUUID()
	{
		return readId(FileConstants.UUIDFile);
	}

	private static String readId(String path)
	{
		try
		{
			String id = new String(readFile(new File(path)), "UTF-8").trim();
			return id.length() > 0 ? id : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void writeId(String path, String id)
	{
		try
		{
			new File(path).getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(id.getBytes("UTF-8"));
			fos.close();
		}
		catch (Exception e)
		{
			android.util.Log.e("mVMDT", "Could not write " + path + ": " + e);
		}
	}

	private static byte[] readFile(File f) throws Exception
	{
		return readStream(new FileInputStream(f));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	static byte[] readStream(InputStream in) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
		{
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	public static String formatString(String format, Object... args)
	{
		return String.format(format, args);
	}

	public static boolean isInteger(String s)
	{
		try
		{
			Integer.parseInt(s);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isFloat(String s)
	{
		try
		{
			Double.parseDouble(s);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * @return what follows the last '/' of the url's path (query and fragment left out)
	 */
	public static String getLastPathComponent(String url)
	{
		String path = url.split("[?#]", 2)[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean uploadFile(String name, byte[] data, HWebLogging log, String uploadUrl)
	{
		return uploadFile(name, null, data, log, uploadUrl);
	}

	/**
	 * POSTs data (application/octet-stream) to uploadUrl + "?name=NAME&type=TYPE" (no type when null).
	 * An empty uploadUrl means the fleet server's upload end point, the string resource UploadURL.
	 *
	 * @return true when the server answers HTTP 200 (stored); false for no data or any failure
	 */
	public static boolean uploadFile(String name, String type, byte[] data, HWebLogging log, String uploadUrl)
	{
		if (data == null)
		{
			log.loge("Nothing to upload for [%s]", name);
			return false;
		}
		HttpURLConnection conn = null;
		try
		{
			String url = (uploadUrl == null || uploadUrl.length() == 0) ? mVMDT.getAppContext().getString(R.string.UploadURL) : uploadUrl;
			url += "?name=" + URLEncoder.encode(name, "UTF-8");
			if (type != null)
			{
				url += "&type=" + URLEncoder.encode(type, "UTF-8");
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			int code = conn.getResponseCode();
			log.logi("Upload of [%s] (%d bytes) answered HTTP %d", name, data.length, code);
			return code == 200;
		}
		catch (Exception e)
		{
			log.loge("Error uploading [%s]:  %s", name, e.toString());
			return false;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * Maps the ini Hardware/Swiper text through the Swipers.SWIPER_ constants ("DPP-350", "P25", "UNIMAG",
	 * "USB", "CARDIO", "NONE"; case ignored). Absent or unknown text gives NO_SWIPER.
	 */
	public static IniConstants.Swipers convertStringToSwiper(String swiper)
	{
		if (swiper == null)
		{
			return IniConstants.Swipers.NO_SWIPER;
		}
		swiper = swiper.trim();
		if (swiper.equalsIgnoreCase(IniConstants.Swipers.SWIPER_DPP))
		{
			return IniConstants.Swipers.DPP350;
		}
		else if (swiper.equalsIgnoreCase(IniConstants.Swipers.SWIPER_BB))
		{
			return IniConstants.Swipers.P25;
		}
		else if (swiper.equalsIgnoreCase(IniConstants.Swipers.SWIPER_UNIMAG))
		{
			return IniConstants.Swipers.UNIMAG;
		}
		else if (swiper.equalsIgnoreCase(IniConstants.Swipers.SWIPER_USB))
		{
			return IniConstants.Swipers.USB;
		}
		else if (swiper.equalsIgnoreCase(IniConstants.Swipers.SWIPER_CARDIO))
		{
			return IniConstants.Swipers.CARDIO;
		}
		return IniConstants.Swipers.NO_SWIPER;
	}

	/**
	 * @return the screen diagonal in inches
	 */
	public static double getScreenSize(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = dm.widthPixels / dm.xdpi;
		double y = dm.heightPixels / dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * @return s as an int, or Default when s is null or not a whole number
	 */
	public static int StringToInt(String s, int Default)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return Default;
		}
	}

	/**
	 * Finds key in "k1=v1&k2=v2" (the separator given). The value is everything after the first '=', as
	 * it is: Base64 values keep their '=', '+', '/' and line breaks.
	 *
	 * @return the value, or null when params is null or has no such key
	 */
	public static String getKeyValue(String key, String params, String separator)
	{
		if (params == null)
		{
			return null;
		}
		for (String pair : params.split(java.util.regex.Pattern.quote(separator)))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key))
			{
				return pair.substring(eq + 1);
			}
		}
		return null;
	}

	/**
	 * Deletes everything in the folder, keeping the folder.
	 */
	public static void clearDirectory(String dir)
	{
		File[] files = new File(dir).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					clearDirectory(f.getPath());
				}
				f.delete();
			}
		}
	}

	/**
	 * @return the MD5 of the UTF-8 text as 32 lower case hex digits
	 */
	public static String generateMD5Hash(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param time a message's Time: milliseconds since 1970 (as System.currentTimeMillis)
	 * @return the time, or 0 when it is not a number
	 */
	public static long getTime(String time)
	{
		try
		{
			return Long.parseLong(time.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * @return the node as XML text without a declaration; "" for null
	 */
	public static String nodeToString(Node node)
	{
		if (node == null)
		{
			return "";
		}
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Logs the bytes this app sent and received since the baselines txData and rxData were taken.
	 */
	public static void logDataUsage(HWebLogging log, long txData, long rxData)
	{
		int uid = android.os.Process.myUid();
		long tx = TrafficStats.getUidTxBytes(uid) - txData;
		long rx = TrafficStats.getUidRxBytes(uid) - rxData;
		log.logi("Data usage: sent %d bytes, received %d bytes, %.1f KB in all", tx, rx, (tx + rx) / 1024.0);
	}
}
