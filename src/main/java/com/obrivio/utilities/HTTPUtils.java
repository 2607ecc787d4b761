package com.obrivio.utilities;

import com.obrivio.structures.HWebLogging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL and returns the body as bytes, or null on any failure (bad URL, no connection, time out,
 * or an HTTP error status).
 */
public class HTTPUtils
{
	public static byte[] readUrl(String url, HWebLogging log)
	{
		return readUrlWithTimeout(url, log, 0);
	}

	/**
	 * @param timeout connect and read time out in milliseconds; 0 waits as long as the platform does
	 */
	public static byte[] readUrlWithTimeout(String url, HWebLogging log, int timeout)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
			{
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			log.loge("Error reading url [%s]:  %s", url, e.toString());
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
