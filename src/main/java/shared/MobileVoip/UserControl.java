/*
 * Defines the user-account contract for the app: current user and account info, sign-in and
 * sign-out, the registration and verification-code flow, phone numbers, balance text and toast
 * popups. It adds to the account and alert interfaces it extends. The string constants are extra
 * keys and broadcast ids that carry these states; each enum converts to and from an int id so it
 * can travel in those extras.
 */
package shared.MobileVoip;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

public interface UserControl extends IUserAccount, IUserAlert 
{
	void ValidationCancelled();

	/**
	 * Holds one phone number with its type label and whether it is verified.
	 */
	public class PhoneNumber
	{
		public String Number;
		public String Type;
		public boolean Verified;
		
		public PhoneNumber(String Type, String Number, boolean Verified)
		{
			this.Number = Number;
			this.Type = Type;
			this.Verified = Verified;
		}
	}
	
	/**
	 * Sorts providers by description, ignoring case.
	 */
	public class CProvider implements Comparable<CProvider>
	{
		public int iBrand;
		public String sDescription;
		public int iProduct;
		public int iWxxProduct;

		@Override
		public int compareTo(CProvider another) 
		{
			// A null argument sorts before this one, because the method returns 1.
			return another == null ? 1 : sDescription.compareToIgnoreCase(another.sDescription);			
		}
	  	    
	}

	/**
	 * The order of ids follows the account creation flow, from Idle through code validation to
	 * Created.
	 */
	public enum ECreationState
	{
		Idle(0),
		Creating(1),
		Asking_Validate_Code(2),
		Wait_Request_New_Validate_Code_Result(3),
		Validating(4),
		Created(5);
		
	    private final int id;	    
	    
	    ECreationState(int id) {this.id = id;}
	    public int getId() { return id; }
	    /**
	     * Ids outside 0 to 5 throw InvalidParameterException rather than mapping to a default.
	     */
	    public static ECreationState parse(int id) 
	    {
	    	ECreationState result;
	    	switch(id)
	    	{
		    	case 0: result = Idle; break;
		    	case 1: result = Creating; break;
		    	case 2: result = Asking_Validate_Code; break;
		    	case 3: result = Wait_Request_New_Validate_Code_Result; break;
	    		case 4: result = Validating; break;
	    		case 5: result = Created; break;
	    		default: throw new java.security.InvalidParameterException();
	    	}
	    	return result;
	    }
	}

	public enum EProviderListState
	{
		Idle(0),
		Receiving(1),
		Received(2);
		
	    private final int id;	    
	    
	    EProviderListState(int id) {this.id = id;}
	    public int getId() { return id; }
	    /**
	     * Ids outside 0 to 2 throw InvalidParameterException.
	     */
	    public static EProviderListState parse(int id) 
	    {
	    	EProviderListState result;
	    	switch(id)
	    	{
		    	case 0: result = Idle; break;
		    	case 1: result = Receiving; break;
		    	case 2: result = Received; break;
	    		default: throw new java.security.InvalidParameterException();
	    	}
	    	return result;
	    }
	}
	
	/**
	 * Registration and verification each pair a broadcast id with the extra keys that carry the
	 * result, state or error.
	 */
	static String VALUE_REGISTRATION_RESULT = "solredor.Scydo.Value.REGISTRATION_RESULT";
	static String BROADCASTID_REGISTRATION_STATE = "solredor.Scydo.BroadCastId.REGISTRATION";
	static String VALUE_REGISTRATION_STATE = "solredor.Scydo.Value.REGISTRATION_STATE";
	static String VALUE_REGISTRATION_ERROR = "solredor.Scydo.Value.REGISTRATION_ERROR";
	static String VALUE_VERIFICATION_RESULT = "solredor.Scydo.Value.VERIFICATION_RESULT";
	static String BROADCASTID_VERIFICATION_STATE = "solredor.Scydo.BroadCastId.VERIFICATION";
	static String VALUE_VERIFICATION_STATE = "solredor.Scydo.Value.VERIFICATION_STATE";

	
	static String BROADCASTID_CURRENT_USER_STATE = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE";
	static String VALUE_CURRENT_USER_STATE = "solredor.MobileVoip.Value.CURRENT_USER_STATE";


	static String BROADCASTID_CURRENT_ACCOUNT_INFO = "solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO";
	static String VALUE_CURRENT_ACCOUNT_INFO_USERNAME = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME";
	static String VALUE_CURRENT_ACCOUNT_INFO_PASSWORD = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD";

	static String VALUE_POPUP_TOAST_TEXT = "solredor.MobileApplication.Value.POPUP_TOAST_TEXT";
	static String BROADCASTID_POPUP_TOAST = "solredor.MobileApplication.Value.POPUP_TOAST";
	static String VALUE_POPUP_TOAST_DURATION = "solredor.MobileApplication.Value.POPUP_TOAST_DURATION";
	
	static String VALUE_PROVIDER_LIST_STATE = "solredor.MobileVoip.Value.PROVIDER_LIST_STATE";
	static String BROADCASTID_PROVIDER_LIST_STATE = "solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE";


	static String VALUE_USERBALANCE_INFORMATION = "solredor.Scydo.Value.USERBALANCE_INFORMATION";
	static String BROADCASTID_USERBALANCE_INFORMATION = "solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION";
	
	/**
	 * A creation change broadcast carries both the previous state and the new one.
	 */
	static String VALUE_CREATION_FROM_STATE = "solredor.MobileVoip.Value.CREATION_FROM_STATE";
	static String VALUE_CREATION_TO_STATE = "solredor.MobileVoip.Value.CREATION_TO_STATE";
	static String BROADCASTID_CREATION_STATE = "solredor.MobileVoip.BroadCastId.CREATION";

	static String VALUE_VALIDATION_TYPE = "solredor.MobileVoip.Value.VALIDATION_TYPE";
	static String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";

	UserState GetCurrentUserState();
	UserAccountInfo GetCurrentAccountInfo();
	void SetCurrentAccountInfo(UserAccountInfo userAccountInfo);
	/**
	 * The int return values here are results whose meaning is set by the implementation.
	 */
	int StartSignIn(String emailAddress);
	void SignOut();
	RegistrationResult GetRegistrationState();
	String GetUserBalanceInformation();
	void PopupToast(String message, int iDuration);
	void OpenWebsite();
	ECreationState GetCreationState();
	int CheckVerificationCode(String verificationCode);
	int RequestNewVerificationCode();
	boolean GetVerifyingState();
	int AddPhoneNumber(int iPhoneNumberType, String sPhoneNumber);
	
	boolean SetChangedUserAccount(String NewUserName, String NewPassword);

	PhoneNumber[] GetPhoneNumbers();

	

}
