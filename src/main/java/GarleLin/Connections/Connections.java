/*
 * Java counterpart to native connection handling, held as a lazily created singleton. Its native
 * methods hand results back to native code: TCP/SSL connect, error, close and data events, UDP
 * data, web responses and DNS answers. Each result is keyed by the connection, request or query
 * id. getInstance calls Init once, right after construction, before handing out the instance.
 */
package GarleLin.Connections;

public class Connections {
	private static Connections	m_cInstance	= null; 

	private Connections() {
	}

	public static Connections getInstance() {
		if (m_cInstance == null)
		{
			m_cInstance					= new Connections();
			
			// Init runs only when the instance is first created, and its int result is ignored.
			m_cInstance.Init();
		}

		return m_cInstance;
	}

	//The parts which are the interface towards native code.
	public native int		Init();
	
	public native void	ReconnectRequest();
	
	public native void	SetFastReconnect();

	public native void	ConnectionResultTcpSslConnectionConnected(int iConnectionId);
	public native void	ConnectionResultTcpSslConnectionError(int iConnectionId, int iConnectionError, int iSocketError);
	public native void	ConnectionResultTcpSslConnectionClosed(int iConnectionId, int iByPeer);
	public native void	ConnectionResultTcpSslConnectionData(int iConnectionId, byte[] iBytesFromNative, int iLength);
	public native void	ConnectionResultUdpConnectionData(int iConnectionId, byte[] iBytesFromNative, int iLength);

	public native void	ConnectionResultWebResponseData(int iRequestId, int iError, byte[] iBytesFromNative, int iLength);
	
	public native void	DnsQueryResultOk(int iQueryId, String sQuery, String sIpAdress);
	public native void	DnsQueryResultError(int iQueryId, String sError);
}
