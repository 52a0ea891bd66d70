/*
 * The callbacks the TCP listen loop uses to pass each chunk it reads and a single close notice.
 */
package shared.Connections.Private;

/**
 * Receives what the listen thread reads, and the notice that the connection closed.
 */
public interface IAsyncTcpThread
{
	void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength);
	void IAsyncTcpThreadClosed();
}
