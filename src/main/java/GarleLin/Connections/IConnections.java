/*
 * Operations an implementation supplies: opening TCP, SSL or UDP connections, cancelling them,
 * sending bytes, starting or cancelling web requests and running DNS queries. The same ids appear
 * as parameters of the result methods in Connections.
 */
package GarleLin.Connections;

public interface IConnections {
	public boolean	IConnectionsStartTcpConnection	(int	iConnectionId, String sIpAddress, int	iPortnr		);
	public boolean	IConnectionsStartSslConnection	(int	iConnectionId, String sIpAddress, int	iPortnr,		String sSslServiceName);
	public boolean	IConnectionsStartUdpConnection	(int	iConnectionId, String sIpAddress, int	iPortnr		);
	public void			IConnectionsCancelConnection		(int	iConnectionId																					);
	public void			IConnectionsSendData						(int	iConnectionId, byte[] baSend,	int		iLength			);
	
	public boolean IConnectionsStartWebRequest(int iRequestId, String sQuery);
	public void IConnectionsCancelWebRequest(int iRequestId);
	
	public boolean IConnectionsDnsQuery(int iRequestId, String sQuery);
}
