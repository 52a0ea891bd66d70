/*
 * Connects the native user-account layer to the Android app. Account callbacks update local state
 * (provider list, user state, account info, balance, creation and registration progress), and each
 * change is announced as an app broadcast. Creating a new account runs through a small state
 * machine in onCreationEvent. User calls such as CreateMVUser, CheckVerificationCode and
 * RequestNewVerificationCode feed it, and so do the matching result callbacks. SetDependencies
 * must run after the constructor and before any callback, because most paths use the controls it
 * stores. The shared CLock guards provider-list and website-opening state; this object's monitor
 * guards creation and registration state.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * Implements the app-facing user control, receives the async contact-query result, and receives
 * the HTTP response of the registration URL request.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest {

	/**
	 * Set on the first contact-list request and never cleared, so every later async contact result
	 * is forwarded to the account layer.
	 */
	private boolean mContactListWasRequested = false;
    private CallControl mCallControl;
    private ConfigurationControl mConfigurationControl;
    private ConnectivityControl mConnectivityControl;
    private TabControl mTabControl;
    private PushControl mPushControl;
    private ContactsControl mContactsControl;
    private int mWxxProductNumber;
    private Context mContext;
    private IConfigurationStorage.ApplicationType mApplicationType;
    /**
     * Rebuilt in full on each provider-list result and handed out by getAllProviders only once the
     * state is Received.
     */
    ArrayList<CProvider> mProviderList = new ArrayList<CProvider>();
    private EProviderListState mProviderListState = EProviderListState.Idle;
    /**
     * One-element array passed to the provider-list request; CancelGetProviderList hands its first
     * element back when cancelling.
     */
    private int[] mGetProviderListStateReference = new int[1];
    /**
     * Starts as LoggedOff, so until the first logon result, GetCurrentUserState reports logged
     * off.
     */
    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;
	private IUserAccount.UserAccountInfo m_cUserAccountInfo;
    private String m_sUserBalanceInformation;
    /**
     * Current node of the account-creation state machine driven only by onCreationEvent.
     */
    private ECreationState mCreationState = ECreationState.Idle;
	private boolean newValidateCodeRequestResult = false;
	private int validationType;
	private boolean mCreatingNewUserAccount = false;
	private boolean mCreateNewUserSuccess = false;
	private boolean mVerifying = false;
	/**
	 * Non-null while an auto-login URL request is outstanding; OpenWebsite uses it to refuse a
	 * second request until IUserAccountGetAutoLoginUrlResult clears it.
	 */
	int[] refArrOpenWebsite = null;

	/**
	 * Leaves all control references null; SetDependencies must be called before any callback or
	 * method that uses them.
	 */
	public AppUserControl(Context context, int wxxProduct) {
		super();
		mContext = context;
		mWxxProductNumber = wxxProduct;
	}

	/**
	 * Besides storing the controls, reads the application type once so that composeStandardUrl can
	 * choose a URL later without asking storage again.
	 */
	public void SetDependencies(CallControl callControl, TabControl tabControl, ConfigurationControl configurationControl, ConnectivityControl connectivityControl, PushControl pushControl, ContactsControl contactsControl) {
		mCallControl = callControl;
		mTabControl = tabControl;
		mConfigurationControl = configurationControl;
		mConnectivityControl = connectivityControl;
		mPushControl = pushControl;
        mContactsControl = contactsControl;
		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
		mApplicationType = info.eApplicationType;
	}

	// ************************************************************************************************************
	// IUserAccount-Callbacks
	// ************************************************************************************************************

	@Override
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription) {
		// Arrays must hold at least iProviderListCount entries each; entry i of every array
		// describes the same provider.
		Debug.Trace(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountProviderListResult");
		// The shared lock keeps GetProviderList and CancelGetProviderList from changing the state
		// while the list is cleared and refilled.
		CLock.getInstance().myLock();
		mProviderList.clear();
		for (int iCnt=0; iCnt<iProviderListCount; iCnt++) {
			CProvider cProvider = new UserControl.CProvider();
			cProvider.iWxxProduct = arrWxxProduct[iCnt];
			cProvider.iProduct = arrProduct[iCnt];
			cProvider.iBrand = arrBrand[iCnt];
			cProvider.sDescription = arrDescription[iCnt];
			mProviderList.add(cProvider);
		}

		// Ordering comes from CProvider's own comparison, so the order callers see does not depend
		// on the order the account layer sent.
		Collections.sort(mProviderList);

		// The state is set to Received only after the list is complete and sorted, so a receiver
		// reacting to the broadcast sees the full list.
		setProviderListState(EProviderListState.Received);
		CLock.getInstance().myUnlock();
	}

	@Override
	public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError) {
		Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", connectionType.toString(), state.toString(), iError, sError);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountUserLogonResult");
		// All side effects of a logon result, including unblocking or blocking calls, happen
		// inside setCurrentUserState.
		setCurrentUserState(state);
	}

	@Override
	public void IUserAccountUserBalanceInformationString(String sUserBalanceInformationString) {
        Debug.Trace(this, "IUserAccountCreateUserResult - sUserBalanceInformationString=%s", sUserBalanceInformationString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountUserBalanceInformationString");
        setCurrentUserBalanceInformation(sUserBalanceInformationString);
	}

	@Override
	public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode) {
		Debug.Trace(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");
		// On success only the registration flags change; the creation state machine moves on later
		// through IValidateVerificationCode. On failure both the registration broadcast and the
		// create_failed event are sent.
		if(bSuccess) {
			setRegistrationSuccess();
		} else {
			setRegistrationFailure(iError);
			onCreationEvent(ECreationEvent.create_failed);
		}
	}

	@Override
	public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
		Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountRegistrationFailed");
		// create_failed only has an effect in the Creating or Asking_Validate_Code state; in any
		// other state the event is ignored.
		onCreationEvent(ECreationEvent.create_failed);
		setRegistrationFailure(iError);
	}

	@Override
	public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode) {
		Debug.Trace(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountValidateVerificationCodeResult");
		if(bSuccess) {
			onCreationEvent(ECreationEvent.validation_ok);
		}
		else onCreationEvent(ECreationEvent.validation_wrong);
	}

	@Override
	public void IUserAccountNewVerificationCodeResult(int iVerificationType, int iRequestId, int iResult) {
        Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iVerificationType=%d iRequestId=%d iResult=%d", iVerificationType, iRequestId, iResult);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountNewVerificationCodeResult");
		validationType = iVerificationType;
		// Any nonzero iResult counts as failure. Both fields are stored before the event because
		// setCreationState reads them while building the broadcast.
		newValidateCodeRequestResult = iResult == 0;
		onCreationEvent(ECreationEvent.request_new_validate_code_result);
	}

	@Override
	public void IUserAccountCallRegistrationUrl(String sUrl) {
        Debug.Trace(this,"IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IUserAccountCallRegistrationUrl");
		// Client reference 0 is not checked in IWebRequestResult, which hands any response
		// straight back to the account layer.
		CWebRequest.Instance().Get(0, sUrl, this);
	}

	@Override
	public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize) {
		// Returns the HTTP status and raw body to the account layer, which completes the
		// registration started by IUserAccountCallRegistrationUrl.
		UserAccount.getInstance().RegistrationResult(iHttpErrorCode, abData, iDataSize);
	}

	@Override
	public void IValidateVerificationCode(int type) {
        Debug.Trace(this, "IValidateVerificationCode");
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"IValidateVerificationCode");
		// Stored before the event, because entering Asking_Validate_Code puts this value into the
		// creation broadcast.
		validationType = type;
		onCreationEvent(ECreationEvent.ask_validation);
	}

	@Override
	public int IUserAccountGetWxxProductNumber() {
        Debug.Trace(this, "IUserAccountGetWxxProductNumber");
		return mWxxProductNumber;
	}

	@Override
	public String IUserAccountGetDeviceIdentifier() {
		Debug.Trace(this, "IUserAccountGetDeviceIdentifier");
		IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
		// An empty string is returned when storage has no unique number, so callers never receive
		// null from this method.
		if (mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr))
			return cUniqueNr.sNumber;
		return "";
	}

	@Override
	public void IUserAccountGetPushToken() {
		Debug.Trace(this, "IUserAccountGetPushToken");
		// No token is sent when there is no push control or no wake-up id is available yet.
		if (mPushControl != null) {
			IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
			if (mPushControl.IWakeUpGetWakeUpId(wakeUpId)) {
				// asynchronously call SetPushToken()
				new Thread(new AsyncSetPushToken(wakeUpId)).start();
			}
		}
	}

	@Override
	public int IUserAccountGetConnectionType() {
		Debug.Trace(this, "IUserAccountGetConnectionType");
		// Unknown stays the result for any connectivity value not matched below. Example: Wifi
		// maps to the WiFi id, Mobile to the 3G id and None to the no-internet id.
		int returnValue = IUserAccount.InternetConnectionType.connectionTypeUnknown.getId();
		switch(mConnectivityControl.GetInternetConnectionType())
		{
		    case Wifi: returnValue = IUserAccount.InternetConnectionType.connectionTypeWiFi.getId();
		    		   break;
		    case Mobile: returnValue = IUserAccount.InternetConnectionType.connectionType3G.getId();
		    			 break;
		    case None: returnValue = IUserAccount.InternetConnectionType.connectionTypeNoInternet.getId();
		               break;
		}
		return returnValue;
	}

	@Override
	public void IUserAccountGetContactList() {
		Debug.Trace(this, "IUserAccountGetContactList");
		// Set before the query so that a result delivered later through IAsyncContactsSucces is
		// forwarded.
		mContactListWasRequested = true;
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");
		// create asynchronous call to get the contact list
		CAsyncContactsQueryResult cACQR = CAsyncContacts.Instance().ContactsQuery(this, mContext);
		// A non-null result is available at once and is forwarded here; when null, the list
		// arrives through IAsyncContactsSucces.
		if(cACQR != null) {
            ArrayList<String> asContactNameArray = new ArrayList<String>();
            ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
            int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
            // Arrays sized to the returned count let toArray fill them in place. Example: 3
            // contacts give two arrays of length 3, and SetContactList also gets 3.
            String[] asCNA = new String[iCnt];
            String[] asCNA1 = asContactNameArray.toArray(asCNA);
            String[] asPNA = new String[iCnt];
            String[] asPNA1 = asPhoneNumberArray.toArray(asPNA);
            UserAccount.getInstance().SetContactList(asCNA1, asPNA1, iCnt);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Sync)");
		}
	}

	@Override
	public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {
		// These contacts are dropped again by ClearVoipClientContacts whenever the user leaves the
		// LoggedOn state.
		mContactsControl.AddVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);
	}

	// ************************************************************************************************************
	// IUserAlert-Callbacks
	// ************************************************************************************************************

	@Override
	public void IUserAlertAlert(String sAlertMessage) {
		Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
	}

	@Override
	public void IUserAlertStatus(String sAlertMessage) {
		Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
	}

	// ************************************************************************************************************
	// Methods
	// ************************************************************************************************************


	public void GetProviderList() {
		// Under the lock, a request is only issued from Idle or Received; while Receiving,
		// repeated calls do nothing, so one fetch is outstanding at a time.
		CLock.getInstance().myLock();
		switch(mProviderListState)
		{
			case Idle:    UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
						  setProviderListState(EProviderListState.Receiving);
						  break;
			case Received: UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
						    setProviderListState(EProviderListState.Receiving);
						    break;
		}
		CLock.getInstance().myUnlock();
	}

	public void CancelGetProviderList() {
		CLock.getInstance().myLock();
		// Only an outstanding request is cancelled; in Idle or Received this is a no-op.
		switch(mProviderListState)
		{
			case Receiving:
                UserAccount.getInstance().CancelGetProviderList(mGetProviderListStateReference[0]);
                setProviderListState(EProviderListState.Idle);
                break;
		}
		CLock.getInstance().myUnlock();
	}

	public void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountry, String sEmail) {
		// The event is raised before the request so the machine is already in Creating when a
		// failure or validation request comes back; those events are ignored while Idle.
		onCreationEvent(ECreationEvent.create_requested);
		UserAccount.getInstance().CreateMVUser(iWxxProduct, iProduct, iBrand, sUserName, sPassword, iCountry, sEmail);
	}

	public void refreshAllProviders() {
		GetProviderList();
	}

	/**
	 * Returns null until a list has been received; from Idle it also starts the fetch. The list
	 * returned is the live field that the next result callback clears and refills.
	 */
	public ArrayList<CProvider> getAllProviders() {
		ArrayList<CProvider> list;
		switch (mProviderListState) {
			case Idle:
				GetProviderList();
				list = null;
				break;
			case Receiving:
				list =  null;
				break;
			case Received:
				list = mProviderList;
				break;
			default:
				list =  null;
				break;
		}
		return list;
	}

	public EProviderListState GetProviderListState() {
		return mProviderListState;
	}

	private void setProviderListState(EProviderListState providerListState) {
		mProviderListState = providerListState;
		// Send broadcast
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
		iIntent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", providerListState.getId());
		Debug.Trace(this, "setProviderListState - to: %s", mProviderListState.toString());
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public IUserAccount.UserState GetCurrentUserState() {
		return m_eCurrentUserState;
	}

	private void setCurrentUserState(IUserAccount.UserState eCurrentUserState) {
		Log.i("MobileVoip", String.format("User is %s", eCurrentUserState));
		EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());
		// Raised before the new state is stored; in Creating, Asking_Validate_Code or Validating
		// it returns the creation machine to Idle.
		if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
			onCreationEvent(ECreationEvent.disconnected);
		}
		m_eCurrentUserState = eCurrentUserState;

		// Send broadcast
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
		mContext.sendBroadcast(iIntent);

		// Only LoggedOn enables calls; every other state blocks calls, resets call states, hides
		// service tabs and clears the balance and VoIP contacts, so no data from the old session
		// stays visible.
		if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			Log.i("scydo", "User was logged on");
			mTabControl.EnableAllTabs();
			mCallControl.SetCallBlock(false);
		} else {
			mCallControl.SetCallBlock(true);
			mCallControl.ResetCallStates();
			mTabControl.DisableAllServiceTabs();
			// Clearing goes through the setter so receivers also get an empty balance broadcast.
			setCurrentUserBalanceInformation("");
			mContactsControl.ClearVoipClientContacts();
		}
	}

	@Override
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo() {
		return m_cUserAccountInfo;
	}

	private void setCurrentAccountInfo(IUserAccount.UserAccountInfo cCurrentAccountInfo) {

        // A null account is allowed; it is logged as "Account: null" and both extras are sent as
        // null.
        if (cCurrentAccountInfo != null) {
            EventDbs.instance.Add(EventDbs.EventType.User, "Account: "+cCurrentAccountInfo.sUserName);
        } else {
            EventDbs.instance.Add(EventDbs.EventType.User, "Account: null");
        }
		m_cUserAccountInfo = cCurrentAccountInfo;
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO");
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME", cCurrentAccountInfo != null ? cCurrentAccountInfo.sUserName : null);
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD", cCurrentAccountInfo != null ? cCurrentAccountInfo.sPassword : null);
		// Restricting the package limits delivery to receivers in this app, unlike the other
		// broadcasts in this class.
		iIntent.setPackage(mContext.getPackageName());

		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo uai) {
		setCurrentAccountInfo(uai);
	}

	@Override
	public boolean SetChangedUserAccount(String sUsername, String sPassword) {
		EventDbs.instance.Add(EventDbs.EventType.User, "New account: "+sUsername);
		Debug.Trace(this,"SetChangedUserAccount - sUsername=%s", sUsername);
		int iError = UserAccount.getInstance().SetUserAccount(sUsername, sPassword);
		// Any nonzero error code from the account layer is reported as false.
		if(iError == 0)
			return true;
		else return false;
	}

	@Override
	public ECreationState GetCreationState() {
		return mCreationState;
	}

	private void setCreationState(ECreationState NewState) {

		EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + NewState.toString());
		// The old state is kept so receivers can tell which transition happened.
		ECreationState oldState = mCreationState;
		mCreationState = NewState;

		// Send broadcast
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
		iIntent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", NewState.getId());
		iIntent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", oldState.getId());
		// The validation type is sent only when entering Asking_Validate_Code, the state in which
		// it is needed.
		if(NewState == ECreationState.Asking_Validate_Code) {
			iIntent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", validationType);
		}
		// The new-code result is attached only on the Wait to Asking transition. Example:
		// RequestNewVerificationCode moves Asking to Wait; a result with iResult 0 moves back to
		// Asking with the extra set to true.
		if(oldState == ECreationState.Wait_Request_New_Validate_Code_Result &&
		   NewState == ECreationState.Asking_Validate_Code){
			iIntent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeRequestResult);
		}
		Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, NewState);
		mContext.sendBroadcast(iIntent);
        }

	/**
	 * Synchronized so that events from user calls and from callbacks change the state one at a
	 * time. Events not listed for the current state are ignored, and Created is handled only by
	 * the default branch, so no event leaves it.
	 */
	synchronized private void onCreationEvent(ECreationEvent creationEvent) {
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
				// A lost connection or a failed creation abandons the attempt and returns to Idle.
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
				// Cancelling, failure or disconnection from this state all return to Idle, while a
				// new-code request parks in Wait_Request_New_Validate_Code_Result.
				case validation_requested:
					setCreationState(ECreationState.Validating);
					break;
				case disconnected:
				case create_failed:
				case validation_cancelled:
					setCreationState(ECreationState.Idle);
					break;
				case request_new_validate_code:
					setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
					break;
				}
				break;
			case Wait_Request_New_Validate_Code_Result:
				// Only the new-code result leaves this state; a disconnection here is ignored.
				switch (creationEvent) {
				case request_new_validate_code_result:
					setCreationState(ECreationState.Asking_Validate_Code);
					break;
				}
				break;
			case Validating:
				switch (creationEvent) {
				case validation_ok:
					setCreationState(ECreationState.Created);
					break;
				case disconnected:
					setCreationState(ECreationState.Idle);
					break;
				// A wrong code returns to asking, so the user can enter another code or request a
				// new one.
				case validation_wrong:
					setCreationState(ECreationState.Asking_Validate_Code);
					break;
				}
				break;
			default:
				break;
		}
    }

	@Override
	public int CheckVerificationCode(String sVerificationCode) {
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"CheckVerificationCode");
		// Raised before the check so the machine is in Validating when validation_ok or
		// validation_wrong comes back; outside Validating those events are ignored.
		onCreationEvent(ECreationEvent.validation_requested);
		// Returns the account layer's immediate code unchanged; the validation outcome itself
		// arrives later through IUserAccountValidateVerificationCodeResult.
		return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
    }

	@Override
	public int RequestNewVerificationCode() {
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"RequestNewVerificationCode");
		// Moves Asking_Validate_Code to the waiting state before the request;
		// IUserAccountNewVerificationCodeResult then returns it to asking.
		onCreationEvent(ECreationEvent.request_new_validate_code);
		return UserAccount.getInstance().RequestNewVerificationCode();
	}

	@Override
	public void ValidationCancelled() {
		// Only has an effect while asking for a code, where it resets creation to Idle.
		onCreationEvent(ECreationEvent.validation_cancelled);
	}

	@Override
	public IUserAccount.RegistrationResult GetRegistrationState() {
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		// Both flags are read under the same monitor that setRegistrationState writes them under,
		// so the pair returned is consistent.
		synchronized (this) {
			result.mCreating = mCreatingNewUserAccount;
			result.mSuccess = mCreateNewUserSuccess;
		}
		return result;
	}

	private void setRegistrationSuccess() {
		// Both success and failure clear the creating flag; only the flag and error code differ.
		setRegistrationState(false, true, 0);
	}

	private void setRegistrationFailure(int error) {
		setRegistrationState(false, false, error);
	}

	private void setRegistrationState(boolean creating, boolean success, int error) {
		synchronized (this) {
			mCreatingNewUserAccount = creating;
			mCreateNewUserSuccess = success;
		}
		// The broadcast carries both flags and the error code; success passes error 0.
		Intent iIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
		iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
		iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
		iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public boolean GetVerifyingState() {
		return mVerifying;
	}

	private void setVerifyingState(boolean verifying) {
		mVerifying = verifying;

		// Send broadcast
		Intent iIntent = new Intent("solredor.Scydo.BroadCastId.VERIFICATION");
		iIntent.putExtra("solredor.Scydo.Value.VERIFICATION_STATE", verifying);
		mContext.sendBroadcast(iIntent);
	}



	// ************************************************************************************************************

	class AsyncSetPushToken implements Runnable {
		
	    IWakeUp.WakeUpIdentifier wakeUpId = null;
	    
		public AsyncSetPushToken(IWakeUp.WakeUpIdentifier wakeUpId) {
			this.wakeUpId = wakeUpId;
		}

		/****
		 * This method will be called on BG thread.
		 */
		@Override
		public void run() {
			// The id is checked again here, so a null id never reaches SetPushToken.
			if (wakeUpId != null) {
				Debug.Trace(this, "wakeUpId=%s", wakeUpId);
				// Runs on its own thread, so IUserAccountGetPushToken returns before the token is
				// handed over.
				UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
			}
		}
	}
	// ************************************************************************************************************

	enum ECreationEvent {
		/**
		 * Inputs to onCreationEvent: disconnected comes from setCurrentUserState, the create and
		 * validation results from account callbacks, and the requests and cancel from user calls.
		 */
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

	// ************************************************************************************************************
	// IAsyncContacts Callback
	// ************************************************************************************************************
	
	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {
		// asynchronously called
		if (mContactListWasRequested) {
            ArrayList<String> asContactNameArray = new ArrayList<String>();
            ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
            // Same conversion as the synchronous path in IUserAccountGetContactList; only the
            // event log text differs.
            int iCnt = cACQR.getContactData(asContactNameArray,asPhoneNumberArray);
            String[] asCNA = new String[iCnt];
            String[] asCNA1 = asContactNameArray.toArray(asCNA);
            String[] asPNA = new String[iCnt];
            String[] asPNA1 = asPhoneNumberArray.toArray(asPNA);
            UserAccount.getInstance().SetContactList(asCNA1, asPNA1, iCnt);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
		}
	}

    // ************************************************************************************************************
    @Override
    public String GetUserBalanceInformation() {
        return m_sUserBalanceInformation;
    }

    private void setCurrentUserBalanceInformation(String sUserBalanceInformation) {
        // An empty string means no balance is known; setCurrentUserState sets it whenever the user
        // is not logged on.
        m_sUserBalanceInformation = sUserBalanceInformation;

        // Send broadcast
        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION");
        iIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        mContext.sendBroadcast(iIntent);
    }
    
    // ************************************************************************************************************

	@Override
	public void PopupToast(String sText, int iDuration) {
		Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
		// Display is left to whatever receives this broadcast; the duration is passed on as given.
		Intent iIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
		iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
		iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public int StartSignIn(String username) {
		Debug.Trace(this, "StartSignIn - %s", username);
		// The value from the account layer is returned unchanged after being logged with the user
		// name.
		int result = UserAccount.getInstance().StartLogin(username);
		EventDbs.instance.Add(EventDbs.EventType.VCCB,String.format("StartSignIn for '%s' result=%d",username, result));
		return result;
	}

	@Override
	public void SignOut() {
		Debug.Trace(this, "SignOut");
		EventDbs.instance.Add(EventDbs.EventType.VCCB,"SignOut requested");
		UserAccount.getInstance().LogOff();
	}

	@Override
	public PhoneNumber[] GetPhoneNumbers() {
		return null;
	}

	@Override
	public int AddPhoneNumber(int iPhoneNumberType, String phoneNumber) {
		return 0;
	}

	@Override
	public void OpenWebsite() {
        CLock.getInstance().myLock();
		try {
			// A null marker means no request is outstanding. A new request is started and, if it
			// fails at once, the marker is cleared and the standard URL opens directly.
			if (refArrOpenWebsite == null) {
				refArrOpenWebsite = new int[1];
				int iError = UserAccount.getInstance().GetAutoLoginUrl(refArrOpenWebsite);
				if (iError != 0) {
					refArrOpenWebsite = null;
					startWebsite(composeStandardUrl());
				}
				// Shown whether the auto-login request started or the standard page was opened.
				PopupToast("A browser will be opened", 1000);
			} else {
				// A request is already outstanding, so only a notice is shown and no second
				// browser is started.
				PopupToast("Wait for browser", 100);
			}
		} finally {
            CLock.getInstance().myUnlock();
		}
	}

	private String composeStandardUrl() {
		String url = "http://www.vendor.example/";
		// The default URL is used for application types not listed. SolredorDialer adds the product
		// number when GetWxxProductNr succeeds.
		switch(mApplicationType) {
			case SolredorDialer: {
				IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
				if (UserAccount.getInstance().GetWxxProductNr(wxxProduct))
					url = String.format("https://www.voipapp.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
				else
					url = "http://www.voipapp.example/mobile/";
			} break;

			case ViberClone:
			case ScydoTest:
				url = "http://www.callapp.example/";
				break;
		}
		return(url);
	}

	private void startWebsite(String url) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag is required when starting an activity from a context that is not an
		// Activity.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
	}

	@Override
	public void IUserAccountGetAutoLoginUrlResult(int iErrorCode, int iSystemReference, String sUrl) {
		// On a nonzero error code the standard URL is opened, so the user still reaches a page.
		startWebsite((iErrorCode == 0) ? sUrl : composeStandardUrl());
		// Clearing the marker lets the next OpenWebsite call start a new auto-login request.
		refArrOpenWebsite = null;
	}
}
