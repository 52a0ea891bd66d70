/*
 * Declares the control contract for a component with a start and stop lifecycle. EVCCBState tracks
 * its progress, and its int id travels with the VALUE_CURRENT_VCCB_STATE key. Start passes in
 * every collaborator interface the component needs; Start and Stop return booleans.
 */
package shared.MobileVoip;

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

public interface VCCBControl
{
	static String VALUE_CURRENT_VCCB_STATE = "solredor.MobileVoip.Value.CURRENT_STATE";
	static String BROADCASTID_VCCB_STATE = "solredor.MobileVoip.Value.VCCB_STATE";

	
	public enum EVCCBState
	{
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);
		
	    private final int id;
	    EVCCBState(int id) { this.id = id; }
	    public int getId() { return id; }
	    /**
	     * Ids outside 0 to 4 throw InvalidParameterException.
	     */
	    public static EVCCBState parse(int id) 
	    {
	    	EVCCBState result;
	    	switch(id)
	    	{
		    	case 0: result = Unstarted; break;
		    	case 1: result = Starting; break;
		    	case 2: result = Started; break;
		    	case 3: result = Stopping; break;
		    	case 4: result = Stopped; break;
	    		default: throw new java.security.InvalidParameterException();
	    	}
	    	return result;
	    }
	}
		
	EVCCBState GetVCCBState();
	/**
	 * All collaborators are supplied together in one call; the boolean reports whether starting
	 * succeeded.
	 */
	boolean Start(ICallControl callControl, IConnections connections, IUserAlert userAlert, IConfigurationStorage configurationStorage, IMedia media, IUserAccount userAccount, IP2P callback, IChat chat, IStorage storage, ICharge charge);
	boolean Stop();

	
}
