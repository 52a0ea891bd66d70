/*
 * The callbacks the UDP listener uses to pass each received chunk and a single close notice.
 */
package shared.Connections.Private;

/**
 * Receives what the listen thread reads, and the notice that the connection closed.
 */
public interface IAsyncUdpThread
{
	void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength);
	void IAsyncUdpThreadClosed();
}
