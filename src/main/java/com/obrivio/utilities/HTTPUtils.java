package com.obrivio.utilities;

import com.obrivio.structures.HWebLogging;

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
			return Utils.readStream(conn.getInputStream());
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
