package com.obrivio.structures;

import android.util.Log;

import com.obrivio.constants.FileConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger, one shared instance. The levels given to getInstance ("ERROR|DEBUG|INFO|PARAMS|VERBOSE")
 * switch loge/logd/logi/logp/logv on. Each line goes to android.util.Log and to a buffer that is appended to
 * a file per day under FileConstants.LogDir when it grows past BUFFER_SIZE or when dumpLogs is called.
 * A message with no arguments is written as it is (it may hold '%'); a message whose format cannot be
 * applied to its arguments is written raw, so logging never throws.
 */
public class HWebLogging
{
	private static final int BUFFER_SIZE = 4096;
	private static HWebLogging instance;

	private boolean error, debug, info, params, verbose;
	private boolean longFormat = false;
	private String app = "HWeb";
	private final StringBuilder buffer = new StringBuilder();

	private HWebLogging()
	{
	}

	public static synchronized HWebLogging getInstance(String levels)
	{
		if (instance == null)
		{
			instance = new HWebLogging();
		}
		instance.setLevels(levels);
		return instance;
	}

	/**
	 * Returns the shared instance; if none was made yet, one with every level on.
	 */
	public static synchronized HWebLogging getInstance()
	{
		if (instance == null)
		{
			getInstance("ERROR|DEBUG|INFO|PARAMS|VERBOSE");
		}
		return instance;
	}

	private void setLevels(String levels)
	{
		error = debug = info = params = verbose = false;
		for (String level : levels.toUpperCase(Locale.US).split("\\|"))
		{
			level = level.trim();
			error |= level.equals("ERROR");
			debug |= level.equals("DEBUG");
			info |= level.equals("INFO");
			params |= level.equals("PARAMS");
			verbose |= level.equals("VERBOSE");
		}
	}

	public void setApp(String App)
	{
		app = App;
	}

	/**
	 * The long format adds the date and the thread to each file line.
	 */
	public void setLongFormat(boolean LongFormat)
	{
		longFormat = LongFormat;
	}

	public void loge(String format, Object... args)
	{
		if (error) write(Log.ERROR, "E", format, args);
	}

	public void logd(String format, Object... args)
	{
		if (debug) write(Log.DEBUG, "D", format, args);
	}

	public void logi(String format, Object... args)
	{
		if (info) write(Log.INFO, "I", format, args);
	}

	public void logp(String format, Object... args)
	{
		if (params) write(Log.DEBUG, "P", format, args);
	}

	public void logv(String format, Object... args)
	{
		if (verbose) write(Log.VERBOSE, "V", format, args);
	}

	private static String format(String format, Object... args)
	{
		if (args == null || args.length == 0)
		{
			return String.valueOf(format);
		}
		// A tag passed where the format goes (logd("mVMDT", text)): write it as "tag: text".
		if (format != null && format.indexOf('%') < 0)
		{
			StringBuilder sb = new StringBuilder(format);
			for (Object arg : args)
			{
				sb.append(sb.length() > format.length() ? " " : ": ").append(arg);
			}
			return sb.toString();
		}
		try
		{
			return String.format(format, args);
		}
		catch (Throwable t)
		{
			return format + " " + Arrays.deepToString(args);
		}
	}

	private synchronized void write(int priority, String level, String format, Object... args)
	{
		String msg = format(format, args);
		Log.println(priority, app, msg);
		String stamp = new SimpleDateFormat(longFormat ? "yyyy-MM-dd HH:mm:ss.SSS" : "HH:mm:ss.SSS", Locale.US).format(new Date());
		buffer.append(stamp).append(' ').append(level).append('/').append(app);
		if (longFormat)
		{
			buffer.append(" [").append(Thread.currentThread().getName()).append(']');
		}
		buffer.append(": ").append(msg).append('\n');
		if (buffer.length() > BUFFER_SIZE)
		{
			dumpLogs();
		}
	}

	/**
	 * Appends what is buffered to today's log file.
	 */
	public synchronized void dumpLogs()
	{
		if (buffer.length() == 0)
		{
			return;
		}
		try
		{
			File dir = new File(FileConstants.LogDir);
			dir.mkdirs();
			String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
			FileOutputStream fos = new FileOutputStream(new File(dir, app + "_" + day + ".log"), true);
			fos.write(buffer.toString().getBytes("UTF-8"));
			fos.close();
		}
		catch (Throwable t)
		{
			Log.e(app, "Could not write the log file: " + t);
		}
		// Cleared even when the write failed; the lines already went to android.util.Log.
		buffer.setLength(0);
	}

	/**
	 * Drops the buffer and deletes every file in the log folder.
	 */
	public synchronized void cleanAllLogs()
	{
		buffer.setLength(0);
		File[] files = new File(FileConstants.LogDir).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				f.delete();
			}
		}
	}
}
