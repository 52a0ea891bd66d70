/*
 * Starts a CDnsThread for each host lookup on a new thread and keeps it in a map by client
 * reference, so Cancel can find it, cancel it and remove it. A second query with the same
 * reference replaces the earlier map entry. Instance creates the single shared object on its first
 * call.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CDnsThread;
import shared.MobileVoip.Debug;

public class CDns 
{
	private static CDns m_cInstance = null; 
	Map<Integer, CDnsThread>  m_cDnsThreadMap;
	
	private CDns()
	{
		m_cDnsThreadMap = new HashMap<>();
	}
	
	public static CDns Instance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new CDns();
		}
		return m_cInstance;
	}
	
	public void DnsQuery(int iClientReference, String sHostName, IDns itfDns)
	{
        Debug.Trace(this, "DnsQuery - iClientReference=%d, sHostName=%s", iClientReference, sHostName);
		CDnsThread cDnsThread = new CDnsThread(iClientReference, itfDns, sHostName);
		Thread cThread = new Thread(cDnsThread);
		m_cDnsThreadMap.put(iClientReference, cDnsThread);
		cThread.start();
	}
	
	public void Cancel(int iClientReference)
	{
        Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CDnsThread cDnsThread = m_cDnsThreadMap.get(iClientReference);
		cDnsThread.Cancel();
		m_cDnsThreadMap.remove(iClientReference);
	}
}
