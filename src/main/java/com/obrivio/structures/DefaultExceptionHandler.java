package com.obrivio.structures;

import com.obrivio.constants.FileConstants;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to FileConstants.PrimaryDir + deviceID +
 * "_error.stacktrace" (appended, so crashes add up until uploadStacktrace sends and deletes the file
 * at the next start), logs it, flushes the log, and hands on to the handler that was set before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler previous;
	private final HWebLogging log;
	private final String deviceID;
	private final String version;

	public DefaultExceptionHandler(HWebLogging Log, String DeviceID, String Version)
	{
		previous = Thread.getDefaultUncaughtExceptionHandler();
		log = Log;
		deviceID = DeviceID;
		version = Version;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			String report = String.format("Time: %s\nDevice: %s\nVersion: %s\nThread: %s\n%s\n",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
					deviceID, version, thread.getName(), trace);
			FileOutputStream fos = new FileOutputStream(FileConstants.PrimaryDir + deviceID + "_error.stacktrace", true);
			fos.write(report.getBytes("UTF-8"));
			fos.close();
			log.loge("Uncaught exception:  %s", trace);
			log.dumpLogs();
		}
		catch (Throwable t)
		{
			log.loge("Could not write the stack trace:  %s", t.toString());
		}
		if (previous != null)
		{
			previous.uncaughtException(thread, ex);
		}
	}
}
