/*
 * The callbacks the caller implements to follow one TCP connection: connected, bytes received,
 * closed, or failed with a message.
 */
package shared.Connections;

/**
 * Results of one connection; every call carries the reference passed to Connect. Data arrives in
 * a reused buffer, so it must be consumed before the call returns.
 */
public interface IAsyncTcp
{
	void IAsyncTcpConnectionConnected(int iClientReference);
	/**
	 * Only the first iDataLength bytes of abData belong to this delivery.
	 */
	void IAsyncTcpConnectionData(int iClientReference, byte[] abData, int iDataLength);
	void IAsyncTcpConnectionClosed(int iClientReference);
	void IAsyncTcpConnectionError(int iClientReference, String sError);
}
