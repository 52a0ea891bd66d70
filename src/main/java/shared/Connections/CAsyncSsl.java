/*
 * Starts one CAsyncSslThread per client reference and keeps it in a map so Write and Cancel can
 * reach it by reference. It drops the entry when the thread reports through IAsyncSslClosed that
 * it has ended. Every method synchronizes on the instance, so the engine's calls and the
 * connection threads' close reports never touch the map at once.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncSslThread;
import shared.Connections.Private.IAsyncSslClosed;
import shared.MobileVoip.Debug;

/**
 * Process-wide registry of TLS connections, keyed by client reference; each connection runs on
 * its own thread and reports through IAsyncSsl.
 */
public class CAsyncSsl implements IAsyncSslClosed
{
	private static CAsyncSsl m_cInstance = null;
	/**
	 * Holds only connections still open; an entry leaves on Cancel or when its thread reports
	 * closed.
	 */
	Map<Integer, CAsyncSslThread> m_cThreadMap;

	private CAsyncSsl()
	{
		m_cThreadMap = new HashMap<>();
	}

	public static synchronized CAsyncSsl Instance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CAsyncSsl();
		}
		return m_cInstance;
	}

	public synchronized void Connect(int iClientReference, String sTargetAddress, int iPortNr, String sSSlServiceName, IAsyncSsl itfAsyncSsl)
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sTargetAddress=%s, iPortNr=%d", iClientReference, sTargetAddress, iPortNr);
		CAsyncSslThread cThread = new CAsyncSslThread(iClientReference, itfAsyncSsl, this, sTargetAddress, iPortNr, sSSlServiceName);
		// A second Connect with the same reference replaces the entry, and the earlier thread is
		// then out of reach of Write and Cancel.
		m_cThreadMap.put(iClientReference, cThread);
		// The entry is put in while the monitor is held, so the new thread's synchronized close
		// report waits until the entry exists.
		new Thread(cThread).start();
	}

	public synchronized void Write(int iClientReference, byte[] abData)
	{
		CAsyncSslThread cThread = m_cThreadMap.get(iClientReference);
		// Data for an unknown or already closed reference is dropped without a report.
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
		// Removed before cancelling, so a later close report finds nothing and a second Cancel
		// does nothing.
		CAsyncSslThread cThread = m_cThreadMap.remove(iClientReference);
		if(cThread != null)
		{
			cThread.Cancel();
		}
	}

	@Override
	public synchronized void IAsyncSslClosedConnectionClosed(int iClientReference)
	{
		// Removing a missing key does nothing, so this and Cancel may both run for one connection.
		m_cThreadMap.remove(iClientReference);
	}
}
