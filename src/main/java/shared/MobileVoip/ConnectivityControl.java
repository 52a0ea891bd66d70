/*
 * Declares the connectivity contract, which combines the connection, DNS and asynchronous TCP, UDP
 * and SSL interfaces with start and stop, Wi-Fi lock control and a query for the current
 * connection type.
 */
package shared.MobileVoip;

import GarleLin.Connections.IConnections;

import java.security.InvalidParameterException;

import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;

public interface ConnectivityControl extends IConnections, IDns, IAsyncTcp, IAsyncUdp, IAsyncSsl
{
	public enum EInternetConnectionType
	{
		Wifi(0),
		Mobile(1),
		None(2);

		private final int id;
		EInternetConnectionType(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * Maps a stored id back to its constant; any id other than 0, 1 or 2 throws
		 * InvalidParameterException.
		 */
		public static EInternetConnectionType parse(int id)
		{
			EInternetConnectionType e = null;
			switch(id)
			{
				case 0: e = Wifi; break;
				case 1: e = Mobile; break;
				case 2: e = None; break;
				default: throw new InvalidParameterException();
			}
			return e;
		}
	}

	void Start();

	void GetWifiLock();

	void ReleaseWifiLock();

	void Stop();

	EInternetConnectionType GetInternetConnectionType();
}
