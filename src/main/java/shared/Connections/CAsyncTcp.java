/*
 * Starts one CAsyncTcpThread per client reference and keeps it in a map so Write and Cancel can
 * find it. It removes the entry when the thread reports through IAsyncTcpClosed that it has ended.
 * All methods synchronize on the instance, so map access from engine calls and from connection
 * threads is serialized.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncTcpThread;
import shared.Connections.Private.IAsyncTcpClosed;
import shared.MobileVoip.Debug;

/**
 * Process-wide registry of TCP connections, keyed by client reference; each connection runs on
 * its own thread and reports through IAsyncTcp.
 */
public class CAsyncTcp implements IAsyncTcpClosed
{
	private static CAsyncTcp m_cInstance = null;
	/**
	 * Holds only open connections; an entry leaves on Cancel or when its thread reports closed.
	 */
	Map<Integer, CAsyncTcpThread> m_cThreadMap;

	private CAsyncTcp()
	{
		m_cThreadMap = new HashMap<>();
	}

	public static synchronized CAsyncTcp Instance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CAsyncTcp();
		}
		return m_cInstance;
	}

	public synchronized void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncTcp itfAsyncTcp)
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
		CAsyncTcpThread cThread = new CAsyncTcpThread(iClientReference, itfAsyncTcp, this, sIpAddress, iPort);
		// A repeated reference replaces the old entry, leaving that older thread out of reach of
		// Write and Cancel.
		m_cThreadMap.put(iClientReference, cThread);
		// The thread's close report is synchronized too, so it waits until this Connect has stored
		// the entry.
		new Thread(cThread).start();
	}

	public synchronized void Write(int iClientReference, byte[] abData)
	{
		CAsyncTcpThread cThread = m_cThreadMap.get(iClientReference);
		// Writes to an unknown or closed reference are dropped without a report.
		if(cThread != null)
		{
			cThread.Write(abData);
		}
	}

	/**
	 * Nothing is reported after this. A reference that is unknown or already closed is ignored.
	 */
	public synchronized void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		// Removed before cancelling, so a later close report finds no entry and a repeated Cancel
		// does nothing.
		CAsyncTcpThread cThread = m_cThreadMap.remove(iClientReference);
		if(cThread != null)
		{
			cThread.Cancel();
		}
	}

	@Override
	public synchronized void IAsyncTcpClosedConnectionClosed(int iClientReference)
	{
		// Removing an absent key does nothing, so Cancel and this report may both happen for one
		// connection.
		m_cThreadMap.remove(iClientReference);
	}
}
