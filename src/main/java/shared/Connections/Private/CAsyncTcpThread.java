/*
 * Runs one plain TCP client connection on its own thread. run queues an open task and Talk then
 * works through the queued open, write, cancel and close tasks in order. Write, Cancel and Close
 * only enqueue. A CAsyncTcpListenThread reads the socket and calls back through
 * IAsyncTcpThreadData and IAsyncTcpThreadClosed. Client callbacks are made while holding the CLock
 * lock.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import shared.Connections.IAsyncTcp;

public class CAsyncTcpThread implements Runnable, IAsyncTcpThread
{
	private int m_iClientReference;
	private IAsyncTcp m_itfAsyncTcp;
	private IAsyncTcpClosed m_itfAsyncTcpClosed;
	private CSynchronizedTaskQueue m_cTaskQueue;
	private String m_sIpAddress;
	private int m_iPort;
	/**
	 * Set by a finished open and cleared on cancel, close or failure; run's catch uses it to
	 * choose between a closed report and an error report.
	 */
	private Boolean m_bConnected;
	private Boolean m_bKeepRunning;

	private Socket m_cSocket;
	private CAsyncTcpListenThread m_cListenThread;
	private Thread m_cListenThreadHandle;
	/**
	 * Holds sent write tasks so that Write can reuse them and their buffers.
	 */
	private CTaskObjectStorage m_cTaskObjectStorage;

	public CAsyncTcpThread(int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfAsyncTcpClosed, String sIpAddress, int  iPort)
	{
		m_iClientReference = iClientReference;
		m_itfAsyncTcp = itfAsyncTcp;
		m_itfAsyncTcpClosed = itfAsyncTcpClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();
		m_sIpAddress = sIpAddress;
		m_iPort = iPort;
		m_bConnected = false;
		m_cTaskObjectStorage = new CTaskObjectStorage();
	}
	
	public int GetClientReference()
	{
		return m_iClientReference;
	}

	@Override
	public void run()
	{
		m_bKeepRunning = true;
		try
		{
			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eOpen;
			m_cTaskQueue.add(cTask);

			Talk();
		}
		catch (Exception e)
		{
			// A failed connect arrives here with m_bConnected false and is reported as an error
			// with the message. A failure after connecting is reported as a close. In both cases
			// the closed-listener is then told.
			CLock.getInstance().myLock();
			if(m_bConnected)
			{
				if(m_itfAsyncTcp != null)
				{
					m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
				}
				m_bConnected = false;
			}
			else
			{
				if(m_itfAsyncTcp != null)
				{
					m_itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, e.getMessage());
				}
			}
			if(m_itfAsyncTcpClosed != null)
			{
				m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
			}
			CLock.getInstance().myUnlock();
			}
	}
	
	/**
	 * The caller's bytes are copied into a recycled or new task, so the caller's array can be
	 * reused once Write returns.
	 */
	public void Write(byte[] abBuffer)
	{
		CAsyncTask cTask = null;
		if(m_cTaskObjectStorage.size() > 0 )
		{
			cTask = m_cTaskObjectStorage.read();
		}
		
		if(cTask == null)
		{
			cTask = new CAsyncTask();
		}
		cTask.eTask = CAsyncTask.ETask.eWrite;
		
		cTask.CopyBuffer(abBuffer);
		
		try 
		{
			m_cTaskQueue.add(cTask);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void Cancel()
	{
		// Make sure no more writes or events happen after this
		m_itfAsyncTcp = null;
		m_itfAsyncTcpClosed = null;

		// Pending writes are dropped so the cancel task is the next one Talk reads; Talk stops
		// after it, also when it was busy with an open or a write.
		m_cTaskQueue.clear();
		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eCancel;
		
		try 
		{
			m_cTaskQueue.add(cTask);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The writes queued before this task are still sent, and then both listeners are told that the
	 * connection closed.
	 */
	public void Close()
	{
		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eClose;

		try 
		{
			m_cTaskQueue.add(cTask);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The loop ends after a cancel or close task or an interrupted read. IOExceptions leave Talk
	 * and reach run's catch.
	 */
	private void Talk() throws IOException
	{
		DataOutputStream cDataOutputStream = null;

	    while(m_bKeepRunning == true)
	    {
	        CAsyncTask cTask;
			try
			{
				cTask = m_cTaskQueue.read();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
			
	        switch(cTask.eTask)
	        {
		        case eOpen:
		            m_cSocket = new Socket(m_sIpAddress, m_iPort);
		            m_cSocket.setTcpNoDelay(true);
		            // This stream stays null until the open succeeds, so a write task handled
		            // earlier is dropped and not recycled.
		            cDataOutputStream = new DataOutputStream(m_cSocket.getOutputStream());
		            
		            m_cListenThread = new CAsyncTcpListenThread(this, m_cSocket);
		            m_cListenThreadHandle = new Thread(m_cListenThread);
		            m_cListenThreadHandle.start();
		            	
	            	// Connected is reported only once the listen thread is running.
	            	CLock.getInstance().myLock();
		            if(m_itfAsyncTcp != null)
		            {
		            	m_itfAsyncTcp.IAsyncTcpConnectionConnected(m_iClientReference);
		            }
		            m_bConnected = true;
	            	CLock.getInstance().myUnlock();
		            
	                break;
	        
		        case eWrite:
		        	if(cDataOutputStream != null)
		        	{
		        		cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
		        		m_cTaskObjectStorage.add(cTask);
		        	}
		            break;
		            
		        case eCancel:
		        	if(m_bConnected)
		        	{
			        	m_cListenThread.Cancel();
			        	// These calls are not caught. An exception reaches run's catch, where
			        	// Cancel has already cleared both listeners, so nothing is reported.
			        	m_cSocket.shutdownInput();
			        	m_cSocket.shutdownOutput();
			        	m_cSocket.close();
			        	m_bConnected = false;
		        	}
		            m_bKeepRunning = false;
		            break;
		            
		        case eClose:
		        	if(m_bConnected)
		        	{
			        	// The listen thread is told to stop before the socket is closed. If close
			        	// throws, run's catch reports the close because m_bConnected is still
			        	// true.
			        	m_cListenThread.Cancel();
			        	m_cSocket.close();
			        		        	
		            	CLock.getInstance().myLock();
			            if(m_itfAsyncTcp != null)
			            {
			            	m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
			            }
						if(m_itfAsyncTcpClosed != null)
						{
							m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
						}
			            m_bConnected = false;
		            	CLock.getInstance().myUnlock();
		        	}
		        	m_bKeepRunning = false;
		        	break;
	        }
	    }
	}

	@Override
	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength)
	{
		CLock.getInstance().myLock();
        if(m_itfAsyncTcp != null)
        {
        	m_itfAsyncTcp.IAsyncTcpConnectionData(m_iClientReference, abBuffer, iDataLength);
        }
    	CLock.getInstance().myUnlock();
	}

	@Override
	public void IAsyncTcpThreadClosed()
	{
    	// Reports the close, then Cancel clears the listeners and queues a cancel task, so Talk
    	// shuts the socket down without reporting the close again.
    	CLock.getInstance().myLock();
        if(m_itfAsyncTcp != null)
        {
        	m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
        }
        Cancel();
    	CLock.getInstance().myUnlock();
	}



}
