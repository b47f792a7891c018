/*
 * Drives a subclass's runImpl in an endless loop. Each pass sleeps 300 ms, exits if the global
 * stop flag is set, then calls runImpl. An ordinary exception is logged and stored in the shared
 * error info, and the loop keeps going. An interrupt ends the thread.
 */
package com.daltevo.ipchat.thread;

import com.daltevo.ipchat.env.GlobalVars;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseThread extends Thread
{
	@Override
	public void run()
	{
		Logger log = LoggerFactory.getLogger(BaseThread.class);
		log.info("run begin");

		try
		{
			while (true)
			{
				// Sleeping comes before the stop check, so the first runImpl starts at least 300
				// ms after start. A stop request takes effect within one sleep plus the runImpl
				// already running.
				Thread.sleep(300);
				try
				{
					if (GlobalVars.gStopRunningFlag)
					{
						log.info("detect gStopRunningFlag, exit now:");
						break;
					}

					runImpl();
				}
				catch (Exception err)
				{
					if (err instanceof InterruptedException)
					{
						// Rethrown so an interrupt raised inside runImpl reaches the outer catch
						// and ends the loop instead of being swallowed.
						throw (InterruptedException) err;
					}

					log.error(err.getMessage(), err);
					GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
					GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();
				}
			}
		}
		catch (InterruptedException e)
		{
			log.error(e.getMessage(), e);
			GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
			GlobalVars.gBackgroundThreadErrorInfo.info = e.getMessage();
		}

		log.info("run end" + getClass().getName());
	}

	protected abstract void runImpl() throws Exception;
}
