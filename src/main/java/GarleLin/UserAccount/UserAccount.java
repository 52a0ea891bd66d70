/*
 * Wraps a native account library in a singleton that is created lazily: getInstance builds the
 * object once and runs the native Init before returning it. The native methods return status
 * codes, and the wrappers read the public m_*OutputArg* fields right after a native call returns,
 * so those fields serve as the native side's extra outputs. The wrappers copy those fields into
 * IUserAccount holder objects or array slots only when the status means success, and
 * GetUserAccount and GetUserAccountWithCountry clear them first. The output fields are shared
 * instance state, so their values belong to whichever native call ran last.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

public class UserAccount
{
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static UserAccount m_cInstance = null;


    /**
     * Sentinel in m_iOutputArgCountry meaning no country came back. Both account wrappers preset
     * it before their native call.
     */
    public static final int NO_COUNTRY = -1;


    /**
     * Output slots that a wrapper reads just after its native call. A value is meaningful only for
     * the call that has just run.
     */
    public String m_sOutputArgUserName;

    public String m_sOutputArgPassword;

    public String m_sOutputArgPrefix;

    public String m_sOutputArgPhoneNumberWithoutPrefix;

    public String m_sOutputArgPhoneNumberClean;

    public int m_iOutputArgCountry;

    public int m_iOutputArgWxxProductNr;


    public native int StartLogin(String a_sUserName);


    public native int SetUserAccount(String a_sUserName, String a_sPassword);


    public native int SetUserAccountWithCountry(String a_sUserName, String a_sPassword, int a_iCountry);


    /**
     * The time string goes in a one-element array, the same pattern GetUserName uses, so that a
     * string can be replaced in place.
     */
    public native int CalculateMyAccountAutoLoginParams(byte[] a_ausChallengeData, String[] a_sInputOutputTimeString);


    public native int CheckVerificationCode(String a_sVerificationCode);


    public native void SetContactList(String[] a_asContactNames, String[] a_asPhoneNumbers, int a_iNumberOfContacts);


    public native int RequestNewVerificationCode();


    public native int CreateNewUserAccountCountry(String a_sUserName, String a_sExtPhoneNumber, int a_iCountry);


    public native void CreateMVUser(int a_iXipProductNr, int a_iDelayFlag, int a_iChannelNr, String a_sChannelSecret, String a_sLanguage, int a_iVendor, String a_sMargiraid);


    public native void ForgotPassword(String a_sAccount);


    public native void LogOff();


    public native int GetAutoLoginUrl(int[] an_Arg);


    public native void CancelGetAutoLoginUrl(int a_iRequestID);


    public native void RegistrationResult(int a_iResult, byte[] a_asAutoLoginUrl, int a_iRequestID);


    public native void GetProviderList(int[] an_Arg);


    public native void CancelGetProviderList(int a_iRequestID);


    public native int GetState();


    private native boolean IsContactRegistered(String a_sPhoneNumber);


    private native void SendInvitation(int a_eInvitationType, String a_sMainText, String a_sSubTitle);


    public native String GetCurrency();


    public native void SendAlive();


    /**
     * These private native methods share their names with public wrappers below. Java picks
     * between them by parameter list, and each wrapper calls the form without arguments.
     */
    private native boolean GetWxxProductNr();


    private native int GetUserName();


    private native int GetUserAccount();


    private native int GetUserAccountWithCountry();


    public native void GetBalanceInformationString(float[] a_afBalance, String[] a_asCurrency);


    public native String[] GetSubscriptionInformationStrings();


    public native void SetPushToken(String a_sPushToken);


    public native void Init();


    private UserAccount()
    {
    }


    /**
     * Init runs only on the call that creates the instance, so native setup happens once, before
     * anyone receives the instance.
     */
    public static UserAccount getInstance()
    {
        if (m_cInstance == null)
        {
            m_cInstance = new UserAccount();

            m_cInstance.Init();
        }

        return m_cInstance;
    }


    /**
     * Returns true and fills the holder only if the native call succeeds. On false, the holder's
     * wxxProductNr keeps whatever value it had.
     */
    public Boolean GetWxxProductNr(IUserAccount.WxxProduct a_sWxxProductNr)
    {
        Boolean bSuccess;


        if (GetWxxProductNr())
        {
            a_sWxxProductNr.wxxProductNr  = m_iOutputArgWxxProductNr;

            bSuccess = true;
        }
        else
        {
            bSuccess = false;
        }

        return bSuccess;
    }


    /**
     * The cleaned number is copied only when the native check returns true. On false,
     * a_sPhoneNumberClean is not touched.
     */
    public Boolean IsContactRegistered(String a_sPhoneNumber, IUserAccount.PhoneNumberClean a_sPhoneNumberClean)
    {
        Boolean bSuccess;


        if (IsContactRegistered(a_sPhoneNumber))
        {
            a_sPhoneNumberClean.sPhoneNumberClean = m_sOutputArgPhoneNumberClean;

            bSuccess = true;
        }
        else
        {
            bSuccess = false;
        }

        return bSuccess;
    }


    /**
     * The user name comes back in a_asUserName[0], because a String argument cannot be reassigned
     * by the callee.
     */
    public int GetUserName(String[] a_asUserName)
    {
        // Any non-zero status leaves a_asUserName[0] unchanged. On success the array needs at
        // least one element, otherwise ArrayIndexOutOfBoundsException is thrown.
        int iReturn = GetUserName();

        if (iReturn == 0)
        {
            a_asUserName[0] = m_sOutputArgUserName;
        }

        return iReturn;
    }


    /**
     * The output fields are cleared first so that values left by an earlier call cannot leak into
     * this result.
     */
    public int GetUserAccountWithCountry(IUserAccount.UserAccountInfo a_sUserAccountInfo)
    {
        m_sOutputArgUserName                    = null;
        m_sOutputArgPassword                    = null;
        m_sOutputArgPrefix                      = null;
        m_sOutputArgPhoneNumberWithoutPrefix    = null;
        m_iOutputArgCountry                     = NO_COUNTRY;

        int iReturn = GetUserAccountWithCountry();

        // Only status 0 counts as success; any other value returns without writing to the holder.
        if (iReturn == 0)
        {
            a_sUserAccountInfo.sUserName = m_sOutputArgUserName;
            a_sUserAccountInfo.sPassword = m_sOutputArgPassword;

            // A PhoneNumber is built only if the native call set all three parts. For example,
            // country 1 with a non-null prefix and number gives a PhoneNumber, while a country
            // still at NO_COUNTRY gives null.
            if  ((m_iOutputArgCountry != NO_COUNTRY) && (m_sOutputArgPrefix != null) && (m_sOutputArgPhoneNumberWithoutPrefix != null))
            {
                a_sUserAccountInfo.mPhoneNumber = new IUserAccount.PhoneNumber(m_iOutputArgCountry, m_sOutputArgPrefix, m_sOutputArgPhoneNumberWithoutPrefix);
            }
            else
            {
                a_sUserAccountInfo.mPhoneNumber = null;
            }
        }

        return iReturn;
    }


    /**
     * Clears the same output fields as GetUserAccountWithCountry before the native call, and fills
     * the holder the same way. A non-zero return leaves the holder untouched.
     */
    public int GetUserAccount(IUserAccount.UserAccountInfo a_sUserAccountInfo)
    {
        m_sOutputArgUserName                    = null;
        m_sOutputArgPassword                    = null;
        m_sOutputArgPrefix                      = null;
        m_sOutputArgPhoneNumberWithoutPrefix    = null;
        m_iOutputArgCountry                     = NO_COUNTRY;

        // This calls the private native GetUserAccount without arguments, not this method, because
        // the overload is chosen by parameter list.
        int iReturn = GetUserAccount();

        if (iReturn == 0)
        {
            a_sUserAccountInfo.sUserName = m_sOutputArgUserName;
            a_sUserAccountInfo.sPassword = m_sOutputArgPassword;

            if  ((m_iOutputArgCountry != NO_COUNTRY) && (m_sOutputArgPrefix != null) && (m_sOutputArgPhoneNumberWithoutPrefix != null))
            {
                a_sUserAccountInfo.mPhoneNumber = new IUserAccount.PhoneNumber(m_iOutputArgCountry, m_sOutputArgPrefix, m_sOutputArgPhoneNumberWithoutPrefix);
            }
            else
            {
                a_sUserAccountInfo.mPhoneNumber = null;
            }
        }

        return iReturn;
    }


    /**
     * Ids 75 and 76 are the values passed to the native SendInvitation. parse throws
     * InvalidParameterException for any other id.
     */
    public enum InvitationType
    {
        invitationTypeEmail (75),
        invitationTypeSms (76);


        private final int id;

        InvitationType(int id) { this.id = id; }


        public int getId() { return id; }


        public static InvitationType parse(int id)
        {
            InvitationType result;

            switch (id)
            {
                case 75: result = InvitationType.invitationTypeEmail;
                    break;

                case 76: result = InvitationType.invitationTypeSms;
                    break;

                default: throw new InvalidParameterException();
            }

            return result;
        }
    }


    /**
     * Public entry point that converts the enum to its id for the private native overload.
     */
    public void SendInvitation(InvitationType a_eInvitationType, String a_sMainText, String a_sSubTitle)
    {
        SendInvitation(a_eInvitationType.getId(), a_sMainText, a_sSubTitle);
    }
}
