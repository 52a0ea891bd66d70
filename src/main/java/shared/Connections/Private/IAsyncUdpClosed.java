/*
 * Lets a UDP connection thread tell its registry that its reference is finished.
 */
package shared.Connections.Private;

/**
 * Told when a connection thread has ended, so its owner can forget it.
 */
public interface IAsyncUdpClosed
{
	void IAsyncUdpClosedConnectionClosed(int iClientReference);
}
