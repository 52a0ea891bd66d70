/*
 * Runs the read loop for one TLS socket on its own thread. Each chunk read goes to the owner
 * through IAsyncSslThreadData, and end of stream or an IOException goes to IAsyncSslThreadClosed.
 * Cancel clears both the run flag and the owner, so nothing is reported afterwards; the thread
 * itself ends only when its blocked read returns.
 */
package shared.Connections.Private;

import java.io.IOException;
import java.io.InputStream;
import javax.net.ssl.SSLSocket;

import shared.MobileVoip.Debug;

/**
 * Blocks on read and hands each chunk to the owner until cancelled, the peer closes or the socket
 * fails.
 */
public class CAsyncSslListenThread implements Runnable
{
	volatile boolean m_bKeepRunning;
	/**
	 * Volatile so that a Cancel on another thread is seen by the next snapshot taken in the loop.
	 */
	volatile IAsyncSslThread m_itfAsyncSsl;
	SSLSocket m_cSocket;
	byte[] m_abBuffer;

	CAsyncSslListenThread(IAsyncSslThread itfAsyncSsl, SSLSocket cSocket)
	{
		m_itfAsyncSsl = itfAsyncSsl;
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
			// Copied to a local so a Cancel between the null check and the call cannot make the
			// reference null.
			IAsyncSslThread itfAsyncSsl = m_itfAsyncSsl;
			if(itfAsyncSsl != null)
			{
				itfAsyncSsl.IAsyncSslThreadClosed();
			}
		}
	}

	/**
	 * A blocked read returns only when data arrives or the socket is closed.
	 */
	public void Cancel()
	{
		m_bKeepRunning = false;
		// With the owner cleared, a read already in progress delivers nothing when it returns.
		m_itfAsyncSsl = null;
	}

	private void Listen() throws IOException
	{
		InputStream cInputStream = m_cSocket.getInputStream();
		while(m_bKeepRunning)
		{
			// Returns the byte count, at most 4096, or -1 once the peer has closed.
			int iLength = cInputStream.read(m_abBuffer);
			// Snapshot taken after the read, so a Cancel made while blocked suppresses this
			// delivery.
			IAsyncSslThread itfAsyncSsl = m_itfAsyncSsl;
			if(iLength < 0)
			{
				// The peer closed the connection
				if(itfAsyncSsl != null)
				{
					itfAsyncSsl.IAsyncSslThreadClosed();
				}
				// Ends the loop after the single close report.
				m_bKeepRunning = false;
			}
			else if(itfAsyncSsl != null)
			{
				itfAsyncSsl.IAsyncSslThreadData(m_abBuffer, iLength);
			}
		}
		Debug.Trace(this, "Listen - Stopped");
	}
}
