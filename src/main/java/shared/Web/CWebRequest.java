/*
 * Starts each web request on its own new thread and keeps it in a map under the caller's
 * reference, so Cancel can find it later. Instance hands out one shared object, created on first
 * use. Get and Cancel are synchronized on that object, so they never change the map at the same
 * time.
 */
package shared.Web;

import java.util.HashMap;
import java.util.Map;

import shared.MobileVoip.Debug;
import shared.Web.Private.CWebRequestThread;

/**
 * Process-wide registry of running web requests, keyed by client reference; each request runs on
 * its own thread.
 */
public class CWebRequest
{
	private static CWebRequest m_cInstance = null;
	/**
	 * Package-private; holds the latest request per reference.
	 */
	Map<Integer, CWebRequestThread> m_cWebRequestThreadMap;

	private CWebRequest()
	{
		m_cWebRequestThreadMap = new HashMap<>();
	}

	public static synchronized CWebRequest Instance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CWebRequest();
		}
		return m_cInstance;
	}

	public synchronized void Get(int iClientReference, String sUrl, IWebRequest itfWebRequest)
	{
		Debug.Trace(this, "Get - iClientReference=%d, sUrl=%s", iClientReference, sUrl);
		CWebRequestThread cWebRequestThread = new CWebRequestThread(iClientReference, itfWebRequest, sUrl);
		// A second request with the same reference replaces the entry, so Cancel reaches only the
		// newest one.
		m_cWebRequestThreadMap.put(iClientReference, cWebRequestThread);
		// Stored before the thread starts, so a Cancel right after Get always finds this request.
		new Thread(cWebRequestThread).start();
	}

	/**
	 * The request still runs to its end, but its result is dropped. An unknown reference is
	 * ignored.
	 */
	public synchronized void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CWebRequestThread cWebRequestThread = m_cWebRequestThreadMap.remove(iClientReference);
		if(cWebRequestThread != null)
		{
			cWebRequestThread.Cancel();
		}
	}
}
