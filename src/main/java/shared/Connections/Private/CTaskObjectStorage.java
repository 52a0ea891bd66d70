/*
 * A synchronized pool of spare task objects. push and poll both work at the deque's head, so the
 * most recently returned task is handed out first.
 */
package shared.Connections.Private;

import java.util.ArrayDeque;

/**
 * Written tasks kept for reuse by Write; read returns null when none is free.
 */
public class CTaskObjectStorage
{
	private ArrayDeque<CAsyncTask> m_cTasks = new ArrayDeque<CAsyncTask>();

	public synchronized void add(CAsyncTask cTask)
	{
		m_cTasks.push(cTask);
	}

	public synchronized CAsyncTask read()
	{
		return m_cTasks.poll();
	}

	public synchronized int size()
	{
		return m_cTasks.size();
	}
}
