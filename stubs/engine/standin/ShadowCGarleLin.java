// Stands in for the native VoIP engine and its provider's servers under Robolectric: Init hands the
// stand-in Engine the app's interfaces and starts it, Exit stops it.
package standin;

import GarleLin.CGarleLin;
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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CGarleLin.class)
public class ShadowCGarleLin
{
	@Implementation
	protected void Init(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert,
			IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P,
			IChat itfChat, IStorage itfStorage, ICharge itfCharge)
	{
		Engine.itfCallControl = itfCallControl;
		Engine.itfConnections = itfConnections;
		Engine.itfUserAlert = itfUserAlert;
		Engine.itfConfigurationStorage = itfConfigurationStorage;
		Engine.itfMedia = itfMedia;
		Engine.itfUserAccount = itfUserAccount;
		Engine.itfP2P = itfP2P;
		Engine.itfChat = itfChat;
		Engine.itfStorage = itfStorage;
		Engine.itfCharge = itfCharge;
		Engine.start();
	}

	@Implementation
	protected void Exit()
	{
		Engine.stop();
	}
}
