/*
 * The callbacks the caller implements to follow one UDP connection: connected, bytes received,
 * closed, or failed with a message.
 */
package shared.Connections;

/**
 * Results of one connection; every call carries the reference passed to Connect. Data arrives in
 * a reused buffer, so it must be consumed before the call returns.
 */
public interface IAsyncUdp
{
	void IAsyncUdpConnectionConnected(int iClientReference);
	/**
	 * Only the first iDataLength bytes of abData belong to this delivery.
	 */
	void IAsyncUdpConnectionData(int iClientReference, byte[] abData, int iDataLength);
	void IAsyncUdpConnectionClosed(int iClientReference);
	void IAsyncUdpConnectionError(int iClientReference, String sError);
}
