// Stands in for the native VoIP engine and its provider's servers under Robolectric: the engine's side of
// GarleLin.Connections.Connections. It keeps, per id, what the app hands back for the transport requests
// that a test asked the app for through Engine.itfConnections, so the test can read the answers.
package standin;

import GarleLin.Connections.Connections;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Connections.class)
public class ShadowConnections
{
	/**
	 * One answer from the app. sKind is "Connected", "Error" (iCode, iSubCode), "Closed" (iCode = by peer),
	 * "Data", "UdpData", "WebResponse" (iCode = http status or -1, iSubCode = length as given), "DnsOk"
	 * (sText = query, sAddress) or "DnsError" (sText). abData is a copy of the bytes handed back.
	 */
	public static class Result
	{
		public final String sKind;
		public final int iCode;
		public final int iSubCode;
		public final byte[] abData;
		public final String sText;
		public final String sAddress;

		Result(String sKind, int iCode, int iSubCode, byte[] abData, String sText, String sAddress)
		{
			this.sKind = sKind;
			this.iCode = iCode;
			this.iSubCode = iSubCode;
			this.abData = abData;
			this.sText = sText;
			this.sAddress = sAddress;
		}
	}

	private static final Map<Integer, List<Result>> m_cResults = new HashMap<>();

	/** The answers kept for iId so far, oldest first. */
	public static synchronized List<Result> results(int iId)
	{
		List<Result> listResults = m_cResults.get(iId);
		return listResults == null ? new ArrayList<Result>() : new ArrayList<Result>(listResults);
	}

	/** Waits up to lTimeoutMs for the first answer of sKind for iId; null when none came. */
	public static synchronized Result awaitResult(int iId, String sKind, long lTimeoutMs) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (true)
		{
			for (Result cResult : results(iId))
			{
				if (cResult.sKind.equals(sKind))
					return cResult;
			}
			long lLeft = lEnd - System.currentTimeMillis();
			if (lLeft <= 0)
				return null;
			ShadowConnections.class.wait(lLeft);
		}
	}

	/** Waits up to lTimeoutMs until the Data and UdpData for iId add up to iLength bytes; returns them joined. */
	public static synchronized byte[] awaitData(int iId, int iLength, long lTimeoutMs) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (true)
		{
			ByteArrayOutputStream cData = new ByteArrayOutputStream();
			for (Result cResult : results(iId))
			{
				if (cResult.sKind.equals("Data") || cResult.sKind.equals("UdpData"))
					cData.write(cResult.abData, 0, cResult.abData.length);
			}
			long lLeft = lEnd - System.currentTimeMillis();
			if (cData.size() >= iLength || lLeft <= 0)
				return cData.toByteArray();
			ShadowConnections.class.wait(lLeft);
		}
	}

	/** Drops every kept answer (Engine.reset calls it). */
	public static synchronized void reset()
	{
		m_cResults.clear();
	}

	private static synchronized void add(int iId, Result cResult)
	{
		List<Result> listResults = m_cResults.get(iId);
		if (listResults == null)
		{
			listResults = new ArrayList<Result>();
			m_cResults.put(iId, listResults);
		}
		listResults.add(cResult);
		ShadowConnections.class.notifyAll();
	}

	// The engine takes the answer in on its own thread; after Exit it drops it.
	private static void keep(final int iId, final String sKind, int iCode, int iSubCode, byte[] abData, int iLength, String sText, String sAddress)
	{
		byte[] abCopy = new byte[0];
		if (abData != null && iLength > 0)
		{
			abCopy = new byte[Math.min(iLength, abData.length)];
			System.arraycopy(abData, 0, abCopy, 0, abCopy.length);
		}
		final Result cResult = new Result(sKind, iCode, iSubCode, abCopy, sText, sAddress);
		Engine.post(new Runnable()
		{
			public void run()
			{
				add(iId, cResult);
			}
		});
	}

	@Implementation
	protected int Init()
	{
		return 0;
	}

	@Implementation
	protected void ReconnectRequest()
	{
		Engine.reconnect();
	}

	@Implementation
	protected void SetFastReconnect()
	{
		// Hurries a reconnect of a dropped connection; the stand-in's connection never drops.
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionConnected(int iConnectionId)
	{
		keep(iConnectionId, "Connected", 0, 0, null, 0, null, null);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionError(int iConnectionId, int iConnectionError, int iSocketError)
	{
		keep(iConnectionId, "Error", iConnectionError, iSocketError, null, 0, null, null);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionClosed(int iConnectionId, int iByPeer)
	{
		keep(iConnectionId, "Closed", iByPeer, 0, null, 0, null, null);
	}

	@Implementation
	protected void ConnectionResultTcpSslConnectionData(int iConnectionId, byte[] iBytesFromNative, int iLength)
	{
		keep(iConnectionId, "Data", 0, 0, iBytesFromNative, iLength, null, null);
	}

	@Implementation
	protected void ConnectionResultUdpConnectionData(int iConnectionId, byte[] iBytesFromNative, int iLength)
	{
		keep(iConnectionId, "UdpData", 0, 0, iBytesFromNative, iLength, null, null);
	}

	@Implementation
	protected void ConnectionResultWebResponseData(int iRequestId, int iError, byte[] iBytesFromNative, int iLength)
	{
		keep(iRequestId, "WebResponse", iError, iLength, iBytesFromNative, iLength, null, null);
	}

	@Implementation
	protected void DnsQueryResultOk(int iQueryId, String sQuery, String sIpAdress)
	{
		keep(iQueryId, "DnsOk", 0, 0, null, 0, sQuery, sIpAdress);
	}

	@Implementation
	protected void DnsQueryResultError(int iQueryId, String sError)
	{
		keep(iQueryId, "DnsError", 0, 0, null, 0, sError, null);
	}
}
