package solredor.Scydo;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.StringTokenizer;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettingFactory;
import shared.MobileVoip.MobileSettings;
import shared.Web.IWebRequest;

/**
 * The application object receives the call, charge and account callbacks, keeps the current call
 * and account-creation state, and reports each change as a broadcast intent.
 */
public class ScydoApplication extends Application implements ICallControl, IConfigurationStorage, IConnections, IMedia,
        IAsyncTcp, IAsyncUdp, IAsyncSsl, IUserAlert, IDns, IAsyncContacts, IUserAccount, IWebRequest, IP2P,
        ChatDAO.Callback, IStorage, IChat, ICharge {

    /**
     * While true, StartCall refuses with a toast before any other check.
     */
    private boolean mBlockCallStart = false;

    /**
     * The ids are sent in broadcasts and mapped back by parse, so they must stay stable. parse
     * throws InvalidParameterException for an unknown id.
     */
    public enum ECallState {
        Idle(0), Dialing(1), Ringing(2), Connected(3), Ended(4);

        private final int id;

        private ECallState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public static ECallState parse(int id) {
            ECallState state = null;
            switch (id) {
                case 0:
                    state = ECallState.Idle;
                    break;
                case 1:
                    state = ECallState.Dialing;
                    break;
                case 2:
                    state = ECallState.Ringing;
                    break;
                case 3:
                    state = ECallState.Connected;
                    break;
                case 4:
                    state = ECallState.Ended;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return state;
        }
    }

    public enum ECallType {
        P2PIncoming(0), P2POutgoing(1), VoIPOut(2), None(3);

        private final int id;

        private ECallType(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public static ECallType parse(int id) {
            ECallType type = null;
            switch (id) {
                case 0:
                    type = ECallType.P2PIncoming;
                    break;
                case 1:
                    type = ECallType.P2POutgoing;
                    break;
                case 2:
                    type = ECallType.VoIPOut;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return type;
        }
    };

    /**
     * As with ECallState, the ids must match those used by parse. Ids outside 0 to 5 throw
     * InvalidParameterException.
     */
    public enum EP2PState {
        idle(0), incomming(1), connected(2), dialing(3), wakingupdevice(4), ringing(5);

        private final int id;

        private EP2PState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public static EP2PState parse(int id) {
            EP2PState state = null;
            switch (id) {
                case 0:
                    state = EP2PState.idle;
                    break;
                case 1:
                    state = EP2PState.incomming;
                    break;
                case 2:
                    state = EP2PState.connected;
                    break;
                case 3:
                    state = EP2PState.dialing;
                    break;
                case 4:
                    state = EP2PState.wakingupdevice;
                    break;
                case 5:
                    state = EP2PState.ringing;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return state;
        }
    }

    enum ECreationEvent {
        disconnected, create_requested, create_failed, ask_validation, validation_requested, validation_ok, validation_wrong, validation_cancelled, request_new_validate_code, request_new_validate_code_result
    }

    /**
     * Events not listed for the current state are ignored. Created has no case, so no event leaves
     * it. Wait_Request_New_Validate_Code_Result is left only by request_new_validate_code_result.
     */
    public synchronized void onCreationEvent(ECreationEvent creationEvent) {
        Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);

        switch (mCreationState) {
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(ECreationState.Creating);
                        break;
                }
                break;
            case Creating:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                        setCreationState(ECreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                }
                break;
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                    case validation_cancelled:
                        setCreationState(ECreationState.Idle);
                        break;
                    case validation_requested:
                        setCreationState(ECreationState.Validating);
                        break;
                    case request_new_validate_code:
                        setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                }
                break;
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    case request_new_validate_code_result:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                }
                break;
            case Validating:
                switch (creationEvent) {
                    case disconnected:
                        setCreationState(ECreationState.Idle);
                        break;
                    case validation_ok:
                        setCreationState(ECreationState.Created);
                        break;
                    case validation_wrong:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                }
                break;
        }
    }

    /**
     * The ids follow the order of the creation flow handled in onCreationEvent. parse rejects any
     * id outside 0 to 5.
     */
    public enum ECreationState {
        Idle(0), Creating(1), Asking_Validate_Code(2), Wait_Request_New_Validate_Code_Result(3), Validating(4), Created(
                5);

        private final int id;

        private ECreationState(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        public static ECreationState parse(int id) {
            ECreationState state = null;
            switch (id) {
                case 0:
                    state = ECreationState.Idle;
                    break;
                case 1:
                    state = ECreationState.Creating;
                    break;
                case 2:
                    state = ECreationState.Asking_Validate_Code;
                    break;
                case 3:
                    state = ECreationState.Wait_Request_New_Validate_Code_Result;
                    break;
                case 4:
                    state = ECreationState.Validating;
                    break;
                case 5:
                    state = ECreationState.Created;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return state;
        }
    };

    /**
     * The number of the current or last call. It is sent with every call-state broadcast.
     */
    private String m_sSelectedPhoneNumber = "";

    private ECreationState mCreationState = ECreationState.Idle;

    private boolean mCreatingNewUserAccount = false;
    private boolean mCreateNewUserSuccess = false;

    private boolean mVerifying = false;

    private ECallState m_eCurrentCallState = ECallState.Idle;
    private ECallType m_eCurrentCallType = ECallType.None;
    /**
     * Set only by a successful StartCall. StopCall and SendDTMF act on this reference.
     */
    private int m_iCallSystemReference;
    private int mEndCause;
    private String mCurrencySymbol = null;
    private String m_sUserBalanceInformation;

    /**
     * An empty string means no charge is known. It is reset at the end of every call.
     */
    String m_sCurrentCharge = "";

    private EP2PState mP2PState = EP2PState.idle;

    private MobileSettings settingsConfigGeneral;

    public IUserAccount.RegistrationResult getRegistrationState() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();

        // Both flags are read under the monitor that setRegistrationState writes them under, so
        // the pair is taken together.
        synchronized (this) {
            result.mCreating = mCreatingNewUserAccount;
            result.mSuccess = mCreateNewUserSuccess;
        }
        return result;
    }

    public void setRegistrationSuccess() {
        setRegistrationState(false, true, 0);
    }

    public void setRegistrationFailure(int error) {
        setRegistrationState(false, false, error);
    }

    public void setRegistrationState(boolean creating, boolean success, int error) {
        synchronized (this) {
            mCreatingNewUserAccount = creating;
            mCreateNewUserSuccess = success;
        }

        // The broadcast carries the success flag, the creating flag and the error code. The
        // helpers pass error 0 on success.
        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);

        sendBroadcast(iIntent);
    }

    public void ValidationCancelled() {
        onCreationEvent(ECreationEvent.validation_cancelled);
    }

    public boolean getVerifyingState() {
        return mVerifying;
    }

    public void setVerifyingState(boolean verifying) {
        mVerifying = verifying;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.VERIFICATION");
        iIntent.putExtra("solredor.Scydo.Value.VERIFICATION_STATE", verifying);

        sendBroadcast(iIntent);
    }

    public ECallState getCurrentCallState() {
        return m_eCurrentCallState;
    }

    public int GetEndCause() {
        return mEndCause;
    }

    public boolean IsEndCauseNoBalance() {
        // end cause 7: no balance left
        return mEndCause == 7;
    }

    public void setCurrentCallState(ECallState eCurrentCallState, int endCause) {
        Debug.Trace(this,
                "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********",
                m_eCurrentCallState, eCurrentCallState, endCause);

        Log.i("Scydo", String.format("Call is %s", eCurrentCallState));
        EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Call is " + eCurrentCallState.toString());

        // Starts the outgoing call only on the move into Dialing, so setting Dialing again does
        // not start it twice. This must run before the assignment below, because it compares
        // against the old state.
        if (m_eCurrentCallState != ECallState.Dialing && eCurrentCallState == ECallState.Dialing) {
            startVoipOutgoingCall(m_sSelectedPhoneNumber);
        }

        // Cancels the call notification only when leaving Dialing, Ringing or Connected. Going
        // from Ended to Idle does not cancel it a second time.
        if ((eCurrentCallState == ECallState.Ended || eCurrentCallState == ECallState.Idle)
                && m_eCurrentCallState != ECallState.Ended && m_eCurrentCallState != ECallState.Idle) {
            cancelCallNotification();
        }

        m_eCurrentCallState = eCurrentCallState;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE");
        iIntent.putExtra("solredor.Scydo.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());
        iIntent.putExtra("solredor.Scydo.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
        iIntent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", getCurrentCallType().getId());

        // An end cause of -1 means none. The broadcast then has no end-cause extra, and mEndCause
        // keeps its previous value.
        if (endCause != -1) {
            iIntent.putExtra("solredor.Scydo.Value.CURRENT_END_CAUSE", endCause);
            mEndCause = endCause;
        }
        Debug.Trace(this, "SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        sendBroadcast(iIntent);
    }

    public void setCurrentCallState(ECallState eCurrentCallState) {
        setCurrentCallState(eCurrentCallState, -1);
    }

    public ECallType getCurrentCallType() {
        return m_eCurrentCallType;
    }

    public void setCurrentCallType(ECallType eCurrentCallType) {
        m_eCurrentCallType = eCurrentCallType;
    }

    public String getUserBalanceInformation() {
        return m_sUserBalanceInformation;
    }

    public void setCurrentUserBalanceInformation(String sUserBalanceInformation) {
        m_sUserBalanceInformation = sUserBalanceInformation;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION");
        iIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);

        sendBroadcast(iIntent);
    }

    private MobileSettings getWellKnownServerSetting(String server) {
        return MobileSettingFactory.GetCachedGroupSettings("MobileVoipWellKnowns", server, this);
    }

    public void StartCall(String sPhoneNumber) {
        // The lock is held from the busy check through CallControl.StartCall, so two concurrent
        // calls cannot both pass the check. The finally block releases it on every return path.
        CLock.getInstance().myLock();
        try {
            if (mBlockCallStart) {
                PopupToast("Call failed. Please wait and try again.", 3000);
                return;
            }

            // A new call is allowed only when P2P is idle and the VoIP state is Idle or Ended.
            if (mP2PState != EP2PState.idle
                    || m_eCurrentCallState != ECallState.Idle && m_eCurrentCallState != ECallState.Ended) {
                    PopupToast("You can not start a new call when there is already a call active.", 3000);
                    EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
                return;
            }

            // This is a one-element out parameter that receives the call reference.
            int[] iReference = new int[1];

            // The number is stored before starting, because setCurrentCallState(Dialing) reads it
            // to start the outgoing call and to fill the broadcast. It stays stored even if the
            // start fails.
            setSelectedPhoneNumber(sPhoneNumber);

            // A return of 0 means the call was accepted. Only then are the reference, the type and
            // the Dialing state recorded.
            if (CallControl.getInstance().StartCall(iReference, sPhoneNumber) == 0) {
                m_iCallSystemReference = iReference[0];
                setCurrentCallType(ECallType.VoIPOut);
                setCurrentCallState(ECallState.Dialing);
            } else {
                PopupToast("Call failed. Please try again.", 3000);

                Debug.Trace(this, "StartCall - FAILED");
                Log.e("VPO", "StartCall failed");
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Uses the reference of the last successfully started call.
     */
    public void SendDTMF(String sDtmf) {
        Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
        CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
    }

    /**
     * The call log entry is dated at connect time and kept pending until TotalCharge supplies the
     * charge and duration.
     */
    public void Connected(int iSystemReference) {
        Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");
        setCurrentCallState(ECallState.Connected);

        addPostponedCallLog(new Date(), getSelectedPhoneNumber());
    }

    /**
     * The tone starts before the Ended state is broadcast. The charge text is cleared first, so
     * receivers of the broadcast see no stale charge.
     */
    public void End(int iSystemReference, int iEndCause) {
        Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);

        m_sCurrentCharge = "";
        // end cause 2: busy
        if (iEndCause == 2) {
            startBusyTone();
        } else {
            startEndTone();
        }

        setCurrentCallState(ECallState.Ended, iEndCause);

        waitForCharge();
    }

    public void Ringing(int iSystemReference) {
        Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");
        setCurrentCallState(ECallState.Ringing);
    }

    public void TotalCharge(int iSystemReference, long lChargeMicroCents, int iDurationMs) {

        Debug.Trace(this, "TotalCharge - iSystemReference=%d, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference,
                lChargeMicroCents, iDurationMs);
        EventDbs.instance.Add(EventDbs.EventType.VCCB,
                String.format("TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
        // Completes the call log entry postponed in Connected.
        processPostponedCallLog(lChargeMicroCents, iDurationMs);
    }


    public String GetCurrencySymbol() {
        CLock.getInstance().myLock();
        try {
            return getCurrencySymbol();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Not locked by itself. GetCurrencySymbol wraps it in CLock.
     */
    private String getCurrencySymbol() {
        // An empty symbol counts as not cached. A currency other than EUR, GBP or USD is therefore
        // looked up again on every call.
        if (mCurrencySymbol == null || mCurrencySymbol.length() == 0) {
            String sCurrency = UserAccount.getInstance().GetCurrency();
            Debug.Trace(this, "GetCurrency = %s", sCurrency);
            if (sCurrency.compareToIgnoreCase("EUR") == 0) {
                mCurrencySymbol = "€";
            } else if (sCurrency.compareToIgnoreCase("GBP") == 0) {
                mCurrencySymbol = "£";
            } else if (sCurrency.compareToIgnoreCase("USD") == 0) {
                mCurrencySymbol = "$";
            } else {
                mCurrencySymbol = "";
            }
        }
        return mCurrencySymbol;
    }

    public String getCurrentCharge() {
        return m_sCurrentCharge;
    }


    /**
     * Both amounts are divided by 1,000,000 and shown with two to five decimals. For example,
     * lTariff=25000 and lSetupCharge=100000 with EUR give "€0.025 / minute (Connection fee:
     * €0.10)".
     */
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {

        Debug.Trace(this,
                "ICharge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d",
                iSystemReference, lSetupCharge, lTariff, iTariffInterval);
        EventDbs.instance.Add(EventDbs.EventType.VoipOut, String.format(
                "IChargeInfoSuccess - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d",
                iSystemReference, lSetupCharge, lTariff, iTariffInterval));

        // A zero setup charge and a zero tariff together are reported as free, and no currency
        // lookup is made.
        if (lSetupCharge == 0 && lTariff == 0) {
            m_sCurrentCharge = "This call is FREE";
        } else {
            // This calls the unlocked lookup directly, without CLock, unlike GetCurrencySymbol.
            final String sCurrencySymbol = getCurrencySymbol();
            String sCharge = null;
            String sTariff = null;
            String sSetupCharge = null;
            if (lSetupCharge != 0) {
                double dblTariff = ((double) lSetupCharge) / 1000000;
                DecimalFormat dec = new DecimalFormat("0.00###");
                sSetupCharge = dec.format(dblTariff);
            }
            if (lTariff != 0) {
                double dblTariff = ((double) lTariff) / 1000000;
                DecimalFormat dec = new DecimalFormat("0.00###");
                sTariff = dec.format(dblTariff);
                sCharge = String.format("%s / minute", sTariff);
            }

            if (sSetupCharge != null && sTariff != null) {
                m_sCurrentCharge = String.format("%s%s (Connection fee: %s%s)", sCurrencySymbol,
                        sCharge, sCurrencySymbol, sSetupCharge);
            } else if (sSetupCharge == null && sTariff != null) {
                m_sCurrentCharge = String.format("%s%s", sCurrencySymbol, sCharge);
            } else if (sSetupCharge != null && sTariff == null) {
                m_sCurrentCharge = String.format("%s%s per call", sCurrencySymbol, sSetupCharge);
            } else {
                m_sCurrentCharge = "";
            }

        }

        Intent iIntent = new Intent("finerae.Scydo.BroadcastId.CHARGE");
        iIntent.putExtra("solredor.Scydo.Value.CHARGE", m_sCurrentCharge);

        sendBroadcast(iIntent);
    }

    /**
     * The state goes to Idle only when EndCall returns 0. The charge is cleared and waitForCharge
     * runs in either case.
     */
    public void StopCall() {
        EventDbs.instance.Add(EventDbs.EventType.VoipOut, "User ends call");
        int result = CallControl.getInstance().EndCall(m_iCallSystemReference);
        m_sCurrentCharge = "";
        if (result == 0) {
            setCurrentCallState(ECallState.Idle);
            startEndTone();
        } else {
            Log.e("VPO", "StopCall failed, result=" + result);
        }
        waitForCharge();
    }


    public int IConfigurationStorageGetMsTimestamp() {
        // The cast keeps only the low 32 bits of the epoch milliseconds, so the value wraps about
        // every 49.7 days and can be negative.
        return (int) new Date().getTime();
    }

    public Language IConfigurationStorageGetLanguage() {
        return Language.EN;
    }


    public void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo) {
        cApplicationInfo.eApplicationType = IConfigurationStorage.ApplicationType.ViberClone;
        cApplicationInfo.ePlatform = IConfigurationStorage.Platform.platformAndroid;
        cApplicationInfo.sApplicationDescription = "Android Scydo";
        // These defaults (1.0, build 0) remain if the package lookup fails.
        cApplicationInfo.iBuild = 0;
        cApplicationInfo.iMinor = 0;
        cApplicationInfo.iMajor = 1;
        try {
            String sPackage = getPackageName();
            String sVersion = getPackageManager().getPackageInfo(sPackage, 0).versionName;
            // For example, versionName "2.5.1" gives iMajor 2 and iMinor 5, and later parts are
            // skipped. A non-numeric part throws NumberFormatException, which is not caught here.
            StringTokenizer st = new StringTokenizer(sVersion, ".");
            int iCnt = 0;
            while (st.hasMoreTokens()) {
                switch (iCnt) {
                    case 0:
                        cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
                        break;
                    case 1:
                        cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
                        break;
                    default:
                        st.nextToken();
                        break;
                }
                iCnt++;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting) {
        Debug.Trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);
        boolean bContains;
        // If the key is absent, this returns false and cSetting.sValue is left as it was.
        if (settingsConfigGeneral.Contains(cSetting.sKey)) {
            // A zero-length key array selects the plain overload. The array must not be null.
            if (barrEncryptionKey.length == 0) {
                cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
            } else {
                cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);
            }
            bContains = true;
        } else {
            bContains = false;
        }

        return bContains;
    }

    public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting) {
        Debug.Trace(this, "IConfigurationStorageSettingSet - cSetting.sKey=%s", cSetting.sKey);
        // The same key choice as in IConfigurationStorageSettingGet, so a value must be read back
        // with the key it was written with.
        if (barrEncryptionKey.length == 0) {
            settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
        } else {
            settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
        }
    }

}
