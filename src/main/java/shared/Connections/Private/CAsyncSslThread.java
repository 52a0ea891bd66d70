/*
 * Runs one TLS client connection on its own thread. run queues an open task, then Talk works
 * through the queued open, write, cancel and close tasks one at a time, so socket setup, writes
 * and teardown all happen on this thread. Write, Cancel and Close only enqueue, so other threads
 * may call them. After the handshake a CAsyncSslListenThread reads the socket and calls back
 * through IAsyncSslThreadData and IAsyncSslThreadClosed. Every call to the client interfaces is
 * made while holding the CLock lock.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import shared.Connections.IAsyncSsl;
import shared.MobileVoip.Debug;

public class CAsyncSslThread implements Runnable, IAsyncSslThread
{
	private int m_iClientReference;
	private IAsyncSsl m_itfAsyncSsl;
	private IAsyncSslClosed m_itfAsyncSslClosed;
	private CSynchronizedTaskQueue m_cTaskQueue;
	private String m_sIpAddress;
	private int m_iPort;
	private String m_sSslServiceName;
	/**
	 * True from a finished open until a cancel, close or failure; run's catch reads it to choose
	 * between reporting a close and reporting an error.
	 */
	private Boolean m_bConnected;
	private Boolean m_bKeepRunning;

	private SSLSocket m_cSocket;
	private CAsyncSslListenThread m_cListenThread;
	private Thread m_cListenThreadHandle;
	/**
	 * Holds write tasks that Talk has finished sending, so Write can reuse them instead of making
	 * a new task and buffer each time.
	 */
	private CTaskObjectStorage m_cTaskObjectStorage;
	
	public CAsyncSslThread(int iClientReference, IAsyncSsl itfAsyncSsl, IAsyncSslClosed itfAsyncSslClosed, String sIpAddress, int  iPort, String sSslServiceName)
	{
		m_iClientReference = iClientReference;
		m_itfAsyncSsl = itfAsyncSsl;
		m_itfAsyncSslClosed = itfAsyncSslClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();
		m_sIpAddress = sIpAddress;
		m_iPort = iPort;
		m_sSslServiceName = sSslServiceName;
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
			Debug.Trace(this, "Caught: %s", e.toString());
			// Every exception from Talk ends here, including a failed connect or handshake. With
			// m_bConnected still false the client gets IAsyncSslConnectionError with the message,
			// otherwise IAsyncSslConnectionClosed; in both cases the closed-listener is then told.
			CLock.getInstance().myLock();
			if(m_bConnected)
			{
				if(m_itfAsyncSsl != null)
				{
					m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
				}
				m_bConnected = false;
			}
			else
			{
				if(m_itfAsyncSsl != null)
				{
					m_itfAsyncSsl.IAsyncSslConnectionError(m_iClientReference, e.getMessage());
				}
			}
			if(m_itfAsyncSslClosed != null)
			{
				m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed(m_iClientReference);
			}
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Write takes a recycled task if storage holds one, else a new task with a 256-byte buffer.
	 * CopyBuffer copies the caller's bytes, so the caller may reuse its array once Write returns.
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
		m_itfAsyncSsl = null;
		m_itfAsyncSslClosed = null;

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
	 * Unlike Cancel, this keeps the writes queued before it, so they are still sent, and Talk
	 * reports the close to both listeners.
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
	 * Talk handles one task at a time until a cancel or close task clears m_bKeepRunning or a read
	 * is interrupted. IO and TLS exceptions are not caught here and reach run's catch.
	 */
	private void Talk() throws IOException, NoSuchAlgorithmException, KeyManagementException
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
			        // Server certificates are checked by the platform's default trust managers, and
			        // must name the service, not the address connected to
		            SSLContext sc = SSLContext.getInstance("TLS");
		            sc.init(null, null, new SecureRandom());
		            SSLSocketFactory factory = sc.getSocketFactory();
		            // The TCP socket connects to the address itself, while the service name given
		            // to createSocket is the host that the HTTPS endpoint check is made against.
		            // The true flag makes closing the SSL socket also close the TCP socket.
		            m_cSocket = (SSLSocket) factory.createSocket(new Socket(m_sIpAddress, m_iPort), m_sSslServiceName, m_iPort, true);
		            SSLParameters cParameters = m_cSocket.getSSLParameters();
		            cParameters.setEndpointIdentificationAlgorithm("HTTPS");
		            m_cSocket.setSSLParameters(cParameters);
		            m_cSocket.setTcpNoDelay(true);
		            // The handshake finishes before the listen thread starts, so a certificate or
		            // name mismatch throws here and is reported as a connection error, not as
		            // connected.
		            m_cSocket.startHandshake();
		            
		            // This stream stays null until an open succeeds, so a write task that reaches
		            // Talk earlier is dropped and its task is not recycled.
		            cDataOutputStream = new DataOutputStream(m_cSocket.getOutputStream());
		            
		            m_cListenThread = new CAsyncSslListenThread(this, m_cSocket);
		            m_cListenThreadHandle = new Thread(m_cListenThread);
		            m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
		            m_cListenThreadHandle.start();
		            	
	            	// Connected is reported only after the listen thread is running, and
	            	// m_bConnected is set under the same lock that run's catch takes.
	            	CLock.getInstance().myLock();
		            if(m_itfAsyncSsl != null)
		            {
		            	m_itfAsyncSsl.IAsyncSslConnectionConnected(m_iClientReference);
		            }
		            m_bConnected = true;
	            	CLock.getInstance().myUnlock();
		            
	                break;
	        
		        case eWrite:
		        	if(cDataOutputStream != null)
		        	{
		        		cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
		        		// The sent task goes back to storage for Write to reuse, and it keeps its
		        		// buffer at the size it has reached.
		        		m_cTaskObjectStorage.add(cTask);
		        	}
		            break;
		            
		        case eCancel:
		        	// If the open never completed there is no socket to shut down, and only the
		        	// loop stops.
		        	if(m_bConnected)
		        	{
			        	m_cListenThread.Cancel();
						// Each shutdown step has its own catch, so a failure in one, such as an
						// SSL socket refusing to half-close, still lets the later steps and the
						// close run.
						try
						{ m_cSocket.shutdownInput(); } catch (Throwable t)
						{ Log.e("MobileVoip", t.toString()); }
						try
						{ m_cSocket.shutdownOutput(); } catch (Throwable t)
						{ Log.e("MobileVoip", t.toString()); }
			        	try
						{ m_cSocket.close(); } catch (Throwable t)
						{ Log.e("MobileVoip", t.toString()); }
			        	m_bConnected = false;
		        	}
		            m_bKeepRunning = false;
		            break;
		            
		        case eClose:
		        	if(m_bConnected)
		        	{
			        	// The listen thread is told to stop before the socket closes. An
			        	// IOException from close leaves Talk and reaches run's catch while
			        	// m_bConnected is still true.
			        	m_cListenThread.Cancel();
			        	m_cSocket.close();

		            	CLock.getInstance().myLock();
			            if(m_itfAsyncSsl != null)
			            {
			            	m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
			            }
						if(m_itfAsyncSslClosed != null)
						{
							m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed(m_iClientReference);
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
	public void IAsyncSslThreadData(byte[] abBuffer, int iDataLength)
	{
		// Received data is passed on under CLock. After Cancel the client interface is null and
		// data is dropped.
		CLock.getInstance().myLock();
        if(m_itfAsyncSsl != null)
        {
        	m_itfAsyncSsl.IAsyncSslConnectionData(m_iClientReference, abBuffer, iDataLength);
        }
    	CLock.getInstance().myUnlock();
	}

	@Override
	public void IAsyncSslThreadClosed()
	{
    	// Reports the close to the client, then Cancel clears the listeners and queues a cancel
    	// task, so Talk tears the socket down without reporting the close a second time.
    	CLock.getInstance().myLock();
        if(m_itfAsyncSsl != null)
        {
        	m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
        }
        Cancel();
    	CLock.getInstance().myUnlock();
	}



}
