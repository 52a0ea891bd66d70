/*
 * Starts one CAsyncUdpThread per client reference and keeps it in a map so Write and Cancel can
 * look it up. It deletes the entry when the thread reports through IAsyncUdpClosed that it has
 * ended. Every method is synchronized on the instance, so engine calls and thread reports never
 * modify the map concurrently.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncUdpThread;
import shared.Connections.Private.IAsyncUdpClosed;
import shared.MobileVoip.Debug;

/**
 * Process-wide registry of UDP connections, keyed by client reference; each connection runs on
 * its own thread and reports through IAsyncUdp.
 */
public class CAsyncUdp implements IAsyncUdpClosed
{
	private static CAsyncUdp m_cInstance = null;
	/**
	 * Holds only live connections; an entry goes on Cancel or when its thread reports closed.
	 */
	Map<Integer, CAsyncUdpThread> m_cThreadMap;

	private CAsyncUdp()
	{
		m_cThreadMap = new HashMap<>();
	}

	public static synchronized CAsyncUdp Instance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CAsyncUdp();
		}
		return m_cInstance;
	}

	public synchronized void Connect(int iClientReference, String sTargetIpAddress, int iPortNr, IAsyncUdp itfAsyncUdp)
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sTargetIpAddress=%s, iPortNr=%d", iClientReference, sTargetIpAddress, iPortNr);
		CAsyncUdpThread cThread = new CAsyncUdpThread(iClientReference, itfAsyncUdp, this, sTargetIpAddress, iPortNr);
		// Connecting again with a used reference replaces the entry, and the first thread can then
		// no longer be written to or cancelled here.
		m_cThreadMap.put(iClientReference, cThread);
		// Stored under the monitor, so the thread's synchronized close report cannot run before
		// the entry exists.
		new Thread(cThread).start();
	}

	public synchronized void Write(int iClientReference, byte[] abData)
	{
		CAsyncUdpThread cThread = m_cThreadMap.get(iClientReference);
		// Writes to an unknown or closed reference are ignored without a report.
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
		// Taken out first, so a late close report finds nothing and a second Cancel does nothing.
		CAsyncUdpThread cThread = m_cThreadMap.remove(iClientReference);
		if(cThread != null)
		{
			cThread.Cancel();
		}
	}

	@Override
	public synchronized void IAsyncUdpClosedConnectionClosed(int iClientReference)
	{
		// Removing an absent key does nothing, so both Cancel and this report may run for one
		// connection.
		m_cThreadMap.remove(iClientReference);
	}
}
