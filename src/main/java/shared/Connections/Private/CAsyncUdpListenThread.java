/*
 * Receives datagrams on the given socket in a loop and forwards each one to an IAsyncUdpThread. An
 * IOException ends the loop and, unless Cancel has run, is reported as a close.
 */
package shared.Connections.Private;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import shared.MobileVoip.Debug;

public class CAsyncUdpListenThread implements Runnable
{
	boolean m_bKeepRunning;
	IAsyncUdpThread m_itfAsyncUdp;
	DatagramSocket m_cDatagramSocket;
	/**
	 * One 4096-byte buffer and packet are reused for every receive, so longer datagrams are cut
	 * short and the array passed on is overwritten by the next receive.
	 */
	byte[] m_abBuffer;
	DatagramPacket m_cDatagramPacket;

	CAsyncUdpListenThread(IAsyncUdpThread itfAsyncUdp, DatagramSocket cSocket)
	{
		m_itfAsyncUdp = itfAsyncUdp;
		m_cDatagramSocket = cSocket;
		m_abBuffer = new byte[4096]; 
		m_cDatagramPacket = new DatagramPacket(m_abBuffer, m_abBuffer.length);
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
	         if(m_itfAsyncUdp != null)
	         {
	        	 m_itfAsyncUdp.IAsyncUdpThreadClosed();
	         }
		}
	}

	/**
	 * This takes effect only once receive returns or throws. With the interface cleared, no later
	 * data or close callback fires.
	 */
	public void Cancel()
	{
		m_bKeepRunning = false;
		m_itfAsyncUdp = null;
	}

	private void Listen() throws IOException
	{
		while(m_bKeepRunning)
		{
			m_cDatagramSocket.receive(m_cDatagramPacket);
	        if(m_cDatagramPacket.getLength() <= 0)
	        {
	        	 if(m_itfAsyncUdp != null)
	 	         {
	        		 m_itfAsyncUdp.IAsyncUdpThreadClosed();
	 	         }
	 			m_bKeepRunning = false;
	        }

            if(m_itfAsyncUdp != null)
            {
            	m_itfAsyncUdp.IAsyncUdpThreadData(m_cDatagramPacket.getData(), m_cDatagramPacket.getLength());
            }
		}
		Debug.Trace(this, "Listen - Stopped");
	}
	
}
