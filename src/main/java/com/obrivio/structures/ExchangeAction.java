package com.obrivio.structures;

import com.obrivio.utilities.HTTPUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The queue behind queueExchangeAction. A worker thread GETs each queued URL (in the order queued) with
 * HTTPUtils. A URL stays queued while sending fails and is tried again every RETRY_INTERVAL ms; it is
 * dropped once it has waited longer than the time out.
 */
public class ExchangeAction implements Runnable
{
	static final long RETRY_INTERVAL = 2000L;
	private static ExchangeAction instance;

	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private volatile Thread worker;
	/**
	 * In MINUTES. The INI value System/ExchangeActionTimeout (default 15) is taken as minutes like the
	 * other waiting times in that section (GridRefreshFrequency, XMPPRefreshTime, DataUsageUploadTime):
	 * the queue is there to carry actions over a lost connection, which 15 seconds would not cover.
	 */
	private volatile long timeoutMs = 15 * 60000L;

	public static synchronized ExchangeAction getInstance()
	{
		if (instance == null)
		{
			instance = new ExchangeAction();
		}
		return instance;
	}

	public synchronized void start()
	{
		if (worker == null || !worker.isAlive())
		{
			Thread t = new Thread(this, "ExchangeAction");
			t.setDaemon(true);
			worker = t;
			t.start();
		}
	}

	public synchronized void stop()
	{
		if (worker != null)
		{
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * @param minutes how long a queued action is tried before it is dropped
	 */
	public void setTimeout(int minutes)
	{
		timeoutMs = minutes * 60000L;
	}

	public void addExchangeAction(String url)
	{
		synchronized (queue)
		{
			queue.add(new Object[] { url, Long.valueOf(System.currentTimeMillis()) });
			queue.notifyAll();
		}
	}

	@Override
	public void run()
	{
		HWebLogging log = HWebLogging.getInstance();
		// A stopped worker (stop sets worker to another value) leaves the loop.
		while (worker == Thread.currentThread())
		{
			ArrayList<Object[]> pending;
			try
			{
				synchronized (queue)
				{
					if (queue.isEmpty())
					{
						queue.wait();
					}
					pending = new ArrayList<Object[]>(queue);
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
			for (Object[] action : pending)
			{
				String url = (String) action[0];
				boolean sent = HTTPUtils.readUrl(url, log) != null;
				boolean expired = !sent && System.currentTimeMillis() - (Long) action[1] >= timeoutMs;
				if (sent)
				{
					log.logi("Exchange action sent [%s]", url);
				}
				else if (expired)
				{
					log.loge("Exchange action timed out, dropping [%s]", url);
				}
				if (sent || expired)
				{
					synchronized (queue)
					{
						queue.remove(action);
					}
				}
			}
			try
			{
				synchronized (queue)
				{
					if (!queue.isEmpty())
					{
						queue.wait(RETRY_INTERVAL);
					}
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
