// Stands in for the native VoIP engine and its provider's servers under Robolectric: the sign-in
// service, new accounts with an SMS code, contacts, invitations and the account's currency.
package standin;

import GarleLin.ConfigurationStorage.IConfigurationStorage.CAccount;
import GarleLin.UserAccount.UserAccount;

import android.icu.util.Region;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Calls for sign-in, new accounts and verification codes hand their work to Engine.post.
 * GetUserAccount fills the real object's output fields from Engine.storedAccount, or returns 1
 * when no account is stored. GetUserAccountWithCountry parses that user name and splits it into a
 * dialing prefix, the digits after one leading character and the prefix, and the region's numeric
 * code. Provider lists and auto-login URLs write their new reference into aiRef[0], and the
 * currency is always "EUR".
 */
@Implements(UserAccount.class)
public class ShadowUserAccount
{
	@RealObject
	private UserAccount m_cUserAccount;

	@Implementation
	protected void Init()
	{
	}

	@Implementation
	protected int SetUserAccount(String sUserName, String sPassword)
	{
		Engine.post(() -> Engine.setAccount(sUserName, sPassword));
		return 0;
	}

	@Implementation
	protected int SetUserAccountWithCountry(String sUserName, String sPassword, int iCountry)
	{
		return SetUserAccount(sUserName, sPassword);
	}

	@Implementation
	protected int StartLogin(String sUserName)
	{
		Engine.post(() -> {
			CAccount cAccount = Engine.storedAccount();
			Engine.logon(cAccount == null ? sUserName : cAccount.sUserName, cAccount == null ? null : cAccount.sPassword);
		});
		return 0;
	}

	@Implementation
	protected void LogOff()
	{
		Engine.post(() -> Engine.logOff());
	}

	@Implementation
	protected void ForgotPassword(String sAccount)
	{
		Engine.post(() -> Engine.forgotPassword(sAccount));
	}

	@Implementation
	protected int CreateNewUserAccountCountry(String sUserName, String sPassword, int iCountry)
	{
		Engine.post(() -> Engine.createAccount(sUserName, sPassword));
		return 0;
	}

	@Implementation
	protected int CheckVerificationCode(String sVerificationCode)
	{
		Engine.post(() -> Engine.checkCode(sVerificationCode));
		return 0;
	}

	@Implementation
	protected int RequestNewVerificationCode()
	{
		Engine.post(() -> Engine.newCode());
		return 0;
	}

	@Implementation
	protected int GetUserAccount()
	{
		CAccount cAccount = Engine.storedAccount();
		if (cAccount == null)
			return 1;
		m_cUserAccount.m_sOutputArgUserName = cAccount.sUserName;
		m_cUserAccount.m_sOutputArgPassword = cAccount.sPassword;
		return 0;
	}

	@Implementation
	protected int GetUserAccountWithCountry()
	{
		if (GetUserAccount() != 0)
			return 1;
		PhoneNumber cNumber = Engine.parse(m_cUserAccount.m_sOutputArgUserName);
		if (cNumber != null)
		{
			m_cUserAccount.m_sOutputArgPrefix = Integer.toString(cNumber.getCountryCode());
			m_cUserAccount.m_sOutputArgPhoneNumberWithoutPrefix = m_cUserAccount.m_sOutputArgUserName.substring(1 + m_cUserAccount.m_sOutputArgPrefix.length());
			m_cUserAccount.m_iOutputArgCountry = Region.getInstance(PhoneNumberUtil.getInstance().getRegionCodeForNumber(cNumber)).getNumericCode();
		}
		return 0;
	}

	@Implementation
	protected void SetContactList(String[] asContactNames, String[] asPhoneNumbers, int iNumberOfContacts)
	{
		Engine.setContactList(asPhoneNumbers);
	}

	@Implementation
	protected boolean IsContactRegistered(String sPhoneNumber)
	{
		m_cUserAccount.m_sOutputArgPhoneNumberClean = Engine.clean(sPhoneNumber);
		return Engine.isUser(m_cUserAccount.m_sOutputArgPhoneNumberClean);
	}

	@Implementation
	protected void SendInvitation(int eInvitationType, String sMainText, String sSubTitle)
	{
		System.out.println("[stand-in] invitation (" + UserAccount.InvitationType.parse(eInvitationType) + ") to " + sMainText + " from " + sSubTitle);
		Engine.invite(UserAccount.InvitationType.parse(eInvitationType) + " " + sMainText + " " + sSubTitle);
	}

	@Implementation
	protected void SetPushToken(String sPushToken)
	{
		System.out.println("[stand-in] push token of " + Engine.signedIn() + ": " + sPushToken);
		Engine.setPushToken(sPushToken);
	}

	@Implementation
	protected int GetAutoLoginUrl(int[] aiRef)
	{
		int iRef = Engine.nextRef();
		aiRef[0] = iRef;
		Engine.post(() -> Engine.itfUserAccount.IUserAccountGetAutoLoginUrlResult(0, iRef, Engine.autoLoginUrl()));
		return 0;
	}

	@Implementation
	protected String GetCurrency()
	{
		return "EUR";
	}

	// As the library calls it: (wxx product, product, brand, user name, password, country, e-mail).
	@Implementation
	protected void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountry, String sEmail)
	{
		Engine.post(() -> Engine.createAccount(sUserName, sPassword));
	}

	@Implementation
	protected void GetProviderList(int[] aiRef)
	{
		int iRef = Engine.nextRef();
		aiRef[0] = iRef;
		Engine.providerList(iRef);
	}

	@Implementation
	protected void CancelGetProviderList(int iRef)
	{
		Engine.cancelProviderList(iRef);
	}
}
