/*
 * Runs the read loop for one TCP socket on its own thread. Each chunk goes to the owner through
 * IAsyncTcpThreadData, and end of stream or an IOException goes to IAsyncTcpThreadClosed. Cancel
 * clears both the run flag and the owner, so nothing is reported afterwards; the thread itself
 * stops only once its blocked read returns.
 */
package shared.Connections.Private;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import shared.MobileVoip.Debug;

/**
 * Blocks on read and hands each chunk to the owner until cancelled, the peer closes or the socket
 * fails.
 */
public class CAsyncTcpListenThread implements Runnable
{
	volatile boolean m_bKeepRunning;
	/**
	 * Volatile so that a Cancel from another thread is seen by the loop's next snapshot.
	 */
	volatile IAsyncTcpThread m_itfAsyncTcp;
	Socket m_cSocket;
	byte[] m_abBuffer;

	CAsyncTcpListenThread(IAsyncTcpThread itfAsyncTcp, Socket cSocket)
	{
		m_itfAsyncTcp = itfAsyncTcp;
		m_cSocket = cSocket;
		// One buffer serves every read, so data handed out is overwritten by the next read.
		m_abBuffer = new byte[4096];
	}

	@Override
	public void run()
	{
		m_bKeepRunning = true;
		try
		{
			Listen();
		}
		catch (IOException e)
		{
			Debug.Trace(this, "Caught: %s", e.toString());
			// Copied to a local so a concurrent Cancel cannot null it between the check and the
			// call.
			IAsyncTcpThread itfAsyncTcp = m_itfAsyncTcp;
			if(itfAsyncTcp != null)
			{
				itfAsyncTcp.IAsyncTcpThreadClosed();
			}
		}
	}

	/**
	 * A blocked read returns only when data arrives or the socket is closed.
	 */
	public void Cancel()
	{
		m_bKeepRunning = false;
		// With the owner cleared, a read still in progress delivers nothing when it returns.
		m_itfAsyncTcp = null;
	}

	private void Listen() throws IOException
	{
		InputStream cInputStream = m_cSocket.getInputStream();
		while(m_bKeepRunning)
		{
			// Returns the byte count, at most 4096, or -1 once the peer has closed.
			int iLength = cInputStream.read(m_abBuffer);
			// Snapshot taken after the blocking read, so a Cancel made meanwhile suppresses this
			// delivery.
			IAsyncTcpThread itfAsyncTcp = m_itfAsyncTcp;
			if(iLength < 0)
			{
				// The peer closed the connection
				if(itfAsyncTcp != null)
				{
					itfAsyncTcp.IAsyncTcpThreadClosed();
				}
				// Ends the loop after the single close report.
				m_bKeepRunning = false;
			}
			else if(itfAsyncTcp != null)
			{
				itfAsyncTcp.IAsyncTcpThreadData(m_abBuffer, iLength);
			}
		}
		Debug.Trace(this, "Listen - Stopped");
	}
}
