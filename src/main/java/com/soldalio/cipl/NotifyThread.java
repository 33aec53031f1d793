/*
 * Hands engine event arrays, posted from any thread, oldest first to the Cipl object's uiCallback
 * on this daemon thread until exit() or an interrupt. The queue's lock also guards the exit flag.
 */
package com.soldalio.cipl;

import java.util.LinkedList;

/**
 * Delivers the events posted to it, in order and on its own thread, to the client callback of a
 * Cipl object.
 */
public class NotifyThread extends Thread
{
	private final Cipl m_cipl;
	private final LinkedList<String[]> m_queue = new LinkedList<String[]>();
	private boolean m_exit = false;

	public NotifyThread(Cipl cipl)
	{
		super("CiplNotifyThread");
		setDaemon(true);
		m_cipl = cipl;
	}

	public void postMessage(String[] properties)
	{
		synchronized(m_queue)
		{
			m_queue.add(properties);
			m_queue.notifyAll();
		}
	}

	public void exit()
	{
		synchronized(m_queue)
		{
			m_exit = true;
			m_queue.notifyAll();
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			String[] properties;
			synchronized(m_queue)
			{
				while(!m_exit && m_queue.isEmpty())
				{
					try
					{
						m_queue.wait();
					}
					catch(InterruptedException e)
					{
						return;
					}
				}
				// Exit wins over the queue: events still waiting are dropped.
				if(m_exit)
				{
					return;
				}
				properties = m_queue.removeFirst();
			}
			// Called outside the lock, so postMessage never waits on it; with no callback the
			// event is dropped.
			CiplCallback callback = m_cipl.uiCallback;
			if(callback != null)
			{
				callback.eventCallback(properties);
			}
		}
	}
}
