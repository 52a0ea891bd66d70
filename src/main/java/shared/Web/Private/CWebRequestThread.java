/*
 * Fetches a URL on a background thread and hands the final status code and at most the first 4096
 * bytes of the body to a callback, tagged with the caller's reference number. run calls Get, which
 * repeats the request for 301/302/303 responses and delivers the final one while holding the
 * shared CLock lock. Cancel clears the callback, and each delivery checks for it under that lock,
 * so a request cancelled before the check reports nothing. URI, protocol and I/O failures are
 * reported as status -1 with length 0.
 */
package shared.Web.Private;

import GarleLin.CLock;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import shared.Web.IWebRequest;

public class CWebRequestThread implements Runnable
{
	private int m_iClientReference;
	private IWebRequest m_itfWebRequest;
	private String m_sUrl;
	/**
	 * One buffer serves every redirect hop, so each read overwrites its start; the callback gets
	 * this array itself and should read only the given length.
	 */
	byte[] m_abBuffer;
	
	public CWebRequestThread(int iClientReference, IWebRequest itfWebRequest, String sUrl)
	{
		m_iClientReference = iClientReference;
		m_itfWebRequest = itfWebRequest;
		m_sUrl = sUrl;
		
		m_abBuffer = new byte[4096];
	}
	
	public void Cancel()
	{
		// Only drops the callback; the request in flight still runs to its end.
		m_itfWebRequest = null;
	}

	@Override
	public void run()
	{
		try
		{
			Get();
		} catch (ClientProtocolException e)
		{
			CLock.getInstance().myLock();
			if(m_itfWebRequest != null)
			{
				m_itfWebRequest.IWebRequestResult(m_iClientReference, -1, m_abBuffer, 0);
			}
			CLock.getInstance().myUnlock();
		} catch (URISyntaxException e)
		{
			CLock.getInstance().myLock();
			if(m_itfWebRequest != null)
			{
				m_itfWebRequest.IWebRequestResult(m_iClientReference, -1, m_abBuffer, 0);
			}
			CLock.getInstance().myUnlock();
		} catch (IOException e)
		{
			CLock.getInstance().myLock();
			if(m_itfWebRequest != null)
			{
				m_itfWebRequest.IWebRequestResult(m_iClientReference, -1, m_abBuffer, 0);
			}
			CLock.getInstance().myUnlock();
		}
	}
	
	public void Get() throws URISyntaxException, ClientProtocolException, IOException
	{
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		int statusCode;
		URI uri;
		
		uri = new URI(m_sUrl);
		
		// The client is closed however the request ends, so its connections are released
		try
		{
			// Follow 301/302/303 redirects until a final response arrives
			do
			{
				HttpResponse res = client.execute(new HttpGet(uri));
		
				InputStream data = res.getEntity().getContent();
			
				// Reads until the buffer is full or the body ends, so at most 4096 bytes of the body
				// reach the callback; an empty body gives a length of -1.
				int iDataLength = data.read(m_abBuffer);
				int iRead;
				while (iDataLength >= 0 && iDataLength < m_abBuffer.length && (iRead = data.read(m_abBuffer, iDataLength, m_abBuffer.length - iDataLength)) > 0)
				{
					iDataLength += iRead;
				}
			
				statusCode = res.getStatusLine().getStatusCode();

				if (statusCode == 302 || statusCode == 301 || statusCode == 303)
				{
					// Takes the first Location header as the next URI for the loop.
					uri = new URI(res.getHeaders("Location")[0].getValue());
				}
				else
				{
					// Unlocking in finally keeps CLock from staying held if the callback throws.
					CLock.getInstance().myLock();
					try
					{
						if(m_itfWebRequest != null)
						{
							m_itfWebRequest.IWebRequestResult(m_iClientReference, statusCode, m_abBuffer, iDataLength);
						}
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					break;
				}

			} while (statusCode == 302 || statusCode == 301 || statusCode == 303);

		}
		finally
		{
			client.close();
		}
	}
}
