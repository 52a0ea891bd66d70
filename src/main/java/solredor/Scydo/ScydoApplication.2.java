package solredor.Scydo;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import android.app.Application;
import android.content.Intent;

import java.security.InvalidParameterException;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.QuickAction.QuickActionResource;
import shared.Web.IWebRequest;

public class ScydoApplication extends Application implements ICallControl, IConfigurationStorage, IConnections,IMedia, IAsyncTcp, IAsyncUdp, IAsyncSsl, IUserAlert, IDns, IAsyncContacts, IUserAccount, IWebRequest, IP2P, ChatDAO.Callback, IStorage, IChat, ICharge
{
    public AppChatControl mChatControl;
    private ChatDbs     mChatDbs;

    /**
     * Transport kinds for the async connection interfaces this class implements.
     */
    static enum EConnectionType
    {
        eTcp,
        eUdp,
        eSsl
    }

    static enum ECreationEvent
    {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
    }

    public static enum ECreationState
    {
        Idle (0),
        Creating (1),
        Asking_Validate_Code (2),
        Wait_Request_New_Validate_Code_Result (3),
        Validating (4),
        Created (5);

        private final int id;
        ECreationState (int id) {this.id=id;}

        public int getId() {return id;}
        /**
         * Maps a stored id back to its state, for example 3 gives
         * Wait_Request_New_Validate_Code_Result. Any id outside 0 to 5 throws
         * InvalidParameterException, so the cases must match the constructor ids.
         */
        public static ECreationState parse (int id)
        {
            ECreationState eCreationState;

            switch (id)
            {
                case 0:
                    eCreationState = Idle;
                break;

                case 1:
                    eCreationState = Creating;
                break;

                case 2:
                    eCreationState = Asking_Validate_Code;
                break;

                case 3:
                    eCreationState = Wait_Request_New_Validate_Code_Result;
                break;

                case 4:
                    eCreationState = Validating;
                break;

                case 5:
                    eCreationState = Created;
                break;

                default:
                    throw new InvalidParameterException();
            }

            return eCreationState;
        }
    }

    public static enum EInternetConnectionType
    {
        Wifi (0), Mobile (1), None (2);

        private final int id;
        EInternetConnectionType (int id) {this.id=id;}

        public int getId() {return id;}
        /**
         * Accepts only 0 to 2 (Wifi, Mobile, None); any other id throws InvalidParameterException.
         */
        public static EInternetConnectionType parse (int id)
        {
            EInternetConnectionType eInternetConnectionType;
            switch (id)
            {
                case 0:
                    eInternetConnectionType = Wifi;
                break;

                case 1:
                    eInternetConnectionType = Mobile;
                break;

                case 2:
                    eInternetConnectionType = None;
                break;

                default:
                    throw new InvalidParameterException();
            }
            return eInternetConnectionType;
        }
    };

    public static enum EP2PState
    {
        idle (0),
        incomming (1),
        connected (2),
        dialing (3),
        wakingupdevice (4),
        ringing (5);

        private final int id;
        EP2PState (int id) {this.id=id;}

        public int getId() {return id;}
        /**
         * Accepts only 0 to 5; any other id throws InvalidParameterException. Add a case here for
         * each new constant.
         */
        public static EP2PState parse (int id)
        {
            EP2PState eP2PState;

            switch (id)
            {
                case 0:
                    eP2PState = idle;
                break;

                case 1:
                    eP2PState = incomming;
                break;

                case 2:
                    eP2PState = connected;
                break;

                case 3:
                    eP2PState = dialing;
                break;

                case 4:
                    eP2PState = wakingupdevice;
                break;

                case 5:
                    eP2PState = ringing;
                break;

                default:
                    throw new InvalidParameterException();
            }

            return eP2PState;
        }
    }

    public static enum EVCCBState
    {
        Unstarted (0),
        Starting (1),
        Started (2),
        Stopping (3),
        Stopped (4);

        private final int id;
        EVCCBState (int id) {this.id=id;}

        public int getId() {return id;}
        /**
         * Accepts only 0 to 4; any other id throws InvalidParameterException.
         */
        public static EVCCBState parse (int id)
        {
            EVCCBState eVccbState;

            switch (id)
            {
                case 0:
                    eVccbState = Unstarted;
                break;

                case 1:
                    eVccbState = Starting;
                break;

                case 2:
                    eVccbState = Started;
                break;

                case 3:
                    eVccbState = Stopping;
                break;

                case 4:
                    eVccbState = Stopped;
                break;

                default:
                    throw new InvalidParameterException();
            }

            return eVccbState;
        }
    }

    /**
     * Guarded by this object's monitor in Start and IsStarted.
     */
    private boolean		mStarted = false;



    @Override
    public void onCreate()
    {
        Debug.Trace(this, "onCreate - ************** VCCBSERVICE IS CREATING **************");

        super.onCreate();

        // Hand the application's resource ids to the shared quick action library
        QuickActionResource.anim.rail = R.anim.rail;
        QuickActionResource.id.arrow_down = R.id.arrow_down;
        QuickActionResource.id.arrow_up = R.id.arrow_up;
        QuickActionResource.id.icon = R.id.icon;
        QuickActionResource.id.title = R.id.title;
        QuickActionResource.id.tracks = R.id.tracks;
        QuickActionResource.layout.action_item = R.layout.action_item;
        QuickActionResource.layout.quickaction =R.layout.quickaction;
        QuickActionResource.style.Animations_PopDownMenu= R.style.Animations_PopDownMenu;
        QuickActionResource.style.Animations_PopDownMenu_Center= R.style.Animations_PopDownMenu_Center;
        QuickActionResource.style.Animations_PopDownMenu_Left= R.style.Animations_PopDownMenu_Left;
        QuickActionResource.style.Animations_PopDownMenu_Right= R.style.Animations_PopDownMenu_Right;
        QuickActionResource.style.Animations_PopUpMenu= R.style.Animations_PopUpMenu;
        QuickActionResource.style.Animations_PopUpMenu_Center = R.style.Animations_PopUpMenu_Center;
        QuickActionResource.style.Animations_PopUpMenu_Left = R.style.Animations_PopUpMenu_Left;
        QuickActionResource.style.Animations_PopUpMenu_Right= R.style.Animations_PopUpMenu_Right;

        // EventDbs is started here so that the creation event below can be recorded before Start
        // runs.
        EventDbs.instance.Start (getApplicationContext());
        EventDbs.instance.Add (EventDbs.EventType.Application, "Application creation");

        Debug.Trace(this, "onCreate - ************** VCCBSERVICE WAS CREATED **************");

        // Must be created before Start(), which calls mChatDbs.Start() and would otherwise hit a
        // null field.
        mChatDbs = new ChatDbs (this);

        mChatControl = new AppChatControl(this);

        // The application starts itself at process creation, so later Start calls return false
        // until Stop runs.
        Start();
    }

	/**
	 * Returns true only on the call that actually starts. A call while already started does
	 * nothing and returns false, and WakeUpScydoTabs uses that result to choose a fast reconnect
	 * instead.
	 */
	synchronized public boolean Start()
	{
        boolean bOk;

		if (!mStarted)
		{
            bOk = true;

            Debug.Trace(this, "Start - ************** VCCBSERVICE IS STARTING **************");

            mChatDbs.Start ();

            EventDbs.instance.Start (getApplicationContext());

            CancelNotification();

            CallLogResolver.instance.Start(getApplicationContext());

            // The state is Starting while Init runs. mStarted is set before the state becomes
            // Started, so an observer of Started also sees IsStarted true.
            setVCCBState (EVCCBState.Starting);
			Init();
			mStarted = true;
            setVCCBState (EVCCBState.Started);

			Debug.Trace(this, "Start - ************** VCCBSERVICE WAS STARTED **************");
		}
		else
		    bOk = false;

        return bOk;
	}

    synchronized public boolean IsStarted() {return mStarted;}
	
	/**
	 * Does nothing when not started. Shutdown runs in roughly the reverse order of Start: call log
	 * resolver first, then Exit, then the chat database.
	 */
	public void Stop()
	{
		if (mStarted)
		{
            Debug.Trace(this, "Stop - ************** VCCBSERVICE IS STOPPING **************");
            setVCCBState (EVCCBState.Stopping);
            CallLogResolver.instance.Stop();
            {
                Exit();
            }
            mChatDbs.Stop ();
            Debug.Trace(this, "Stop - ************** VCCBSERVICE WAS STOPPED **************");
			// This mirrors Start: the flag is cleared before the state becomes Stopped.
			mStarted = false;
            setVCCBState (EVCCBState.Stopped);
		}

	}

    public void WakeUpScydoTabs()
    {
        Debug.Trace (this, "WakeUpScydoTabs - { { { { { { {{{{{{{{ W A K E - U P }}}}}}}} } } } } } }");

        // Already running: only ask for a fast reconnect
        if (!Start())
        {
            EventDbs.instance.Add (EventDbs.EventType.Connectivity, "FastReconnect issued");
            Connections.getInstance().SetFastReconnect();
        }
    }

    public void HandlePushMessage (Intent intent)
    {
        String sType = intent.getStringExtra("type");
        String sInfo = intent.getStringExtra("info");

        EventDbs.instance.Add (EventDbs.EventType.C2DM, String.format("Push %s with %s", sType, sInfo));

        // A missing or empty type is treated as a wake-up. The type is matched case-insensitively,
        // and unknown types are ignored.
        if (sType != null && !sType.contentEquals(""))
        {
            sType = sType.toLowerCase();

            if (sType.contentEquals("wakeup"))
                WakeUpScydoTabs();
            else if (sType.contentEquals("alert"))
            {
                String sAsk = intent.getStringExtra("ask");
                // Only the text "true", in any case, asks. A missing "ask" extra gives false.
                boolean bAsk = sAsk != null && sAsk.toLowerCase().contentEquals("true");
                alertUser (sInfo, bAsk);
            }
        }
        else
        {
            WakeUpScydoTabs();
        }
    }

    /**
     * Opens AlertActivity carrying the push text and the ask flag.
     */
    private void alertUser (String sInfo, boolean bAsk)
    {
        Intent it = new Intent (this, AlertActivity.class);
        // Required because the activity is started from the Application context, not from an
        // Activity.
        it.addFlags (android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // Keeps the alert out of the recent tasks list.
        it.addFlags (android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        it.putExtra("info", sInfo);
        it.putExtra("ask", bAsk);
        startActivity(it);

    }

    /**
     * Passes the push registration id to the user account.
     */
    public void onReceivedRegistrationIdentifer (String sRegistrationId)
    {
        Debug.Trace (this, "onReceivedRegistrationIdentifer - SetPuskToken(%s)", sRegistrationId);

        EventDbs.instance.Add (EventDbs.EventType.C2DM, "RegId received");

        // The id is forwarded only while started. An id received while stopped is not stored by
        // this method.
        if (mStarted)
        {
            UserAccount.getInstance().SetPushToken(sRegistrationId);
        }
    }
}
