/*
 * The callbacks the TLS listen loop uses to pass each chunk it reads and a single close notice.
 */
package shared.Connections.Private;

/**
 * Receives what the listen thread reads, and the notice that the connection closed.
 */
public interface IAsyncSslThread
{
	void IAsyncSslThreadData(byte[] abBuffer, int iDataLength);
	void IAsyncSslThreadClosed();
}
