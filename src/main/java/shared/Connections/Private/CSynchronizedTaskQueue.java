/*
 * Passes tasks from writers to one consuming thread in arrival order. add never waits for space
 * because the queue is unbounded, and read waits for the next task.
 */
package shared.Connections.Private;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded FIFO of tasks for one connection thread; read blocks until a task arrives.
 */
public class CSynchronizedTaskQueue
{
	private LinkedBlockingQueue<CAsyncTask> m_cQueue = new LinkedBlockingQueue<CAsyncTask>();

	public void add(CAsyncTask cTask) throws InterruptedException
	{
		m_cQueue.put(cTask);
	}

	public CAsyncTask read() throws InterruptedException
	{
		return m_cQueue.take();
	}

	public void clear()
	{
		// Drops every pending task without running it.
		m_cQueue.clear();
	}
}
