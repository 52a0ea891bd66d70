/*
 * Declares a call-control contract that combines the imported call, peer-to-peer and charge
 * interfaces with methods for placing, accepting and ending calls and sessions. It defines the
 * broadcast action names and extra keys for call state, selected number, P2P events, busy status
 * and charge. Its three enums carry numeric ids, and each enum's parse turns an id back into a
 * constant, throwing InvalidParameterException for an unknown id.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.P2P.IP2P;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * An implementer must also fulfil ICallControl, IP2P and ICharge, so one object serves all three
 * roles.
 */
public interface CallControl extends ICallControl, IP2P, ICharge
{
//  /////		Broadcasted Messages
    public static final String BROADCASTID_CHARGE = "finerae.MobileVoip.BroadcastId.CHARGE";
    
	public static final String BROADCASTID_CURRENT_CALLSTATE = "solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE";
    
	public static final String BROADCASTID_SELECTED_PHONENUMBER = "solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER";

	public static final String BROADCASTID_P2P_STATE = "solredor.MobileVoip.BroadCastId.P2P";
    
    
//    /////		Broadcasted Messages Values
	public static final String VALUE_SELECTED_PHONENUMBER = "solredor.MobileVoip.Value.SELECTED_PHONENUMBER";
    
	public static final String VALUE_P2P_EVENT_TYPE = "solredor.MobileVoip.Value.P2P_EVENT_TYPE";
	public static final String VALUE_P2P_EVENT_INFO = "solredor.MobileVoip.Value.P2P_EVENT_INFO";
	public static final String VALUE_P2P_EVENT_BNR = "solredor.MobileVoip.Value.P2P_EVENT_BNR";
    public static final String VALUE_P2P_EVENT_OTHER_PARTY_NAME = "solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME";
    public static final String VALUE_P2P_EVENT_OTHER_PARTY_NR = "solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR";
    public static final String VALUE_P2P_EVENT_SESSION_TYPE = "solredor.MobileVoip.Value.P2P_SESSION_TYPE";
    public static final String VALUE_P2P_FROM_STATE = "solredor.MobileVoip.Value.P2P_FROM_STATE";
    public static final String VALUE_P2P_TO_STATE = "solredor.MobileVoip.Value.P2P_TO_STATE";

    /**
     * The action and the extra key are the same string, so only where it is used tells them apart.
     */
    public static final String BROADCASTID_PHONE_BUSY = "solredor.MobileVoip.Value.PHONE_BUSY";
    public static final String VALUE_PHONE_BUSY = "solredor.MobileVoip.Value.PHONE_BUSY";
    
	public static final String VALUE_CURRENT_CALLSTATE = "solredor.MobileVoip.Value.CURRENT_CALLSTATE";
	public static final String VALUE_CURRENT_PHONENUMBER = "solredor.MobileVoip.Value.CURRENT_PHONENUMBER";
    public static final String VALUE_CURRENT_CALLTYPE = "solredor.MobileVoip.Value.CURRENT_CALLTYPE";
    public static final String VALUE_CURRENT_END_CAUSE = "solredor.MobileVoip.Value.CURRENT_END_CAUSE";
    
    public static final String VALUE_CHARGE = "solredor.MobileVoip.Value.CHARGE";
    
    /**
     * Ids 0..4 follow declaration order; parse(3) returns Connected and parse(5) throws.
     */
    public enum ECallState
    {
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int id;
        private ECallState(int idValue)
        {
            this.id = idValue;
        }
        public int getId()
        {
            return id;
        }
        /**
         * Linear scan over values(). The null check after the loop turns a missed id into an
         * exception instead of a null return.
         */
        public static ECallState parse(int id)
        {
            ECallState eCallState = null; // Default
            for (ECallState item : ECallState.values())
            {
                if (item.getId() == id)
                {
                    eCallState = item;
                    break;
                }
            }
            if(eCallState == null)
            {
                throw new InvalidParameterException();
            }
            return eCallState;
        }
    }

    public enum ECallType
    {
        P2PIncoming(0),
        P2POutgoing(1),
        VoIPOut(2),
        None(3);

        private final int id;
        private ECallType(int idValue)
        {
            this.id = idValue;
        }
        public int getId()
        {
            return id;
        }
        /**
         * Refuses None even for its own id 3, so a None sent as an id cannot be read back.
         * parse(2) gives VoIPOut, while parse(3) throws.
         */
        public static ECallType parse(int id)
        {
            ECallType eCallState = null; // Default
            for (ECallType item : ECallType.values())
            {
                // None is not a parsable call type
                if (item.getId() == id && item != None)
                {
                    eCallState = item;
                    break;
                }
            }
            if(eCallState == null)
            {
                throw new InvalidParameterException();
            }
            return eCallState;
        }
    }

    public enum EP2PState
    {
        idle(0),
        incomming(1),
        connected(2),
        dialing(3),
        wakingupdevice(4),
        ringing(5);

        private final int id;
        private EP2PState(int idValue)
        {
            this.id = idValue;
        }
        public int getId()
        {
            return id;
        }
        /**
         * Only ids 0..5 parse; for example parse(4) gives wakingupdevice and parse(6) throws.
         */
        public static EP2PState parse(int id)
        {
            EP2PState eP2PState = null; // Default
            for (EP2PState item : EP2PState.values())
            {
                if (item.getId() == id)
                {
                    eP2PState = item;
                    break;
                }
            }
            if(eP2PState == null)
            {
                throw new InvalidParameterException();
            }
            return eP2PState;
        }
    }
    

    public void SetCallBlock(boolean bBlock);
    public boolean ShouldCallBeBlocked();
    public boolean GetPhoneBusy();
    
    public void ResetCallStates();
    
    
    public void StartCall(String sNumber);
    
    public int StartCallSession(String sNumber, String sSessionType);
    
    public void StartAnyTypeCall(final String sNumber);
    
    public void SendDTMF(String sNumber); 
    public void StopCall();
    
    public int AcceptSession(String sessionHandle);
    
    public int RejectSession(String sessionHandle);
    
    public int EndSession(String sessionHandle);
    public boolean IsACallInProgress();
    
    public ECallState GetCallState();
    
    public ECallType GetCurrentCallType();
    
    public Date GetCallStartTime();
    
    public boolean IsEndCauseNoBalance();
    
    public String GetSelectedPhoneNumber();
    public String GetIncommingPhoneNumber();
    public String GetIncommingName();
    
    public EP2PState GetP2PState(); 
    
    public void SetSelectedPhoneNumber(String sNumber);
    
    /**
     * Negative, so it cannot collide with non-negative cause codes such as END_CAUSE_NO_CREDIT.
     */
    static final int VALUE_NO_END_CAUSE = -1;
    
    static final int END_CAUSE_NO_CREDIT = 7;
}
