/*
 * Starts and stops the CGarleLin singleton, moving through Starting then Started, and Stopping
 * then Stopped. Each state is recorded as an event log entry and sent as a broadcast. A boolean
 * guard makes a repeated Start or Stop return false without touching the singleton.
 */
package shared.MobileVoip;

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

import android.content.Context;
import android.content.Intent;

public class AppVCCBControl implements VCCBControl
{
    private boolean mJVCCBItfStarted;
    private EVCCBState mVCCBState;
    private Context mContext;
    
    public AppVCCBControl( Context applicationContext )
    {
        mJVCCBItfStarted = false;
        mVCCBState = EVCCBState.Unstarted;
        mContext = applicationContext;
        // Called only to create the singleton early; the return value is not used.
        CGarleLin.getInstance();
    }

    @Override
    public boolean Start( ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert,
            IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P,
            IChat itfChat, IStorage itfStorage, ICharge itfCharge )
    {
        // Starting again after a stop is allowed, because Stop clears this flag.
        if ( mJVCCBItfStarted == false )
        {
            setVCCBState( EVCCBState.Starting );

            CGarleLin.getInstance().Init( itfCallControl, itfConnections, itfUserAlert,
                    itfConfigurationStorage,itfMedia, itfUserAccount,
                    itfP2P, itfChat, itfStorage, itfCharge );

            setVCCBState( EVCCBState.Started );

            // The flag is set only after Init returns. If Init throws, the flag stays false and
            // the state stays Starting.
            mJVCCBItfStarted = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean Stop()
    {
        if (mJVCCBItfStarted == true )
        {
            setVCCBState( EVCCBState.Stopping );

            CGarleLin.getInstance().Exit();

            setVCCBState( EVCCBState.Stopped );

            mJVCCBItfStarted = false;
            return true;
        }
        return false;
    }
     
    @Override
    public synchronized EVCCBState GetVCCBState()
    {
        return mVCCBState;
    }
    
    /**
     * Synchronized with GetVCCBState so readers see the latest state. The log entry and the
     * broadcast both happen inside the lock, in that order.
     */
    private synchronized void setVCCBState(EVCCBState eCurrent)
    {
        EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());
        
        mVCCBState = eCurrent;
        
        Intent iIntent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
        // The broadcast carries the enum's numeric id, not its name, so receivers need the id
        // mapping to decode it.
        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", eCurrent.getId());
        
        Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
        
        mContext.sendBroadcast(iIntent);
    }
}
