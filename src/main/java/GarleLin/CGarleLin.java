/*
 * Gives a single object whose two native methods start the engine and stop it. Init registers one
 * callback interface per area (calls, connections, alerts, configuration, media, account, P2P,
 * chat, storage, charge), and the engine reports through them.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

/**
 * Starts and stops the engine. Init hands it the app's callback interfaces; after Exit a later
 * Init starts it again.
 */
public class CGarleLin {
	private static CGarleLin m_cInstance = null;

	private CGarleLin() {
	}

	public static CGarleLin getInstance() {
		// Created on first use; it holds no state of its own, so the native calls act on the
		// engine itself.
		if (m_cInstance == null)
			m_cInstance = new CGarleLin();

		return m_cInstance;
	}

	public native void Init(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert,
			IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P,
			IChat itfChat, IStorage itfStorage, ICharge itfCharge);

	public native void Exit();
}
