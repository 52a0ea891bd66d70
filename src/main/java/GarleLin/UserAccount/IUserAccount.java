/*
 * Declares an interface of result methods (registration, logon, verification codes, provider
 * lists, contacts) and queries (connection type, device identifier, push token), together with
 * int-coded enums and small mutable holder classes. Each enum stores a fixed int id, returns it
 * from getId and maps an id back through parse, whose switch throws InvalidParameterException for
 * any id it does not list. The holder classes carry values out of calls whose return value is only
 * a status. UserAccount fills UserAccountInfo, PhoneNumber, PhoneNumberClean and WxxProduct this
 * way.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

public interface IUserAccount
{
    abstract void IUserAccountRegistrationFailed(int a_iResult, int a_iReason);

    abstract int IUserAccountGetConnectionType();

    abstract String IUserAccountGetDeviceIdentifier();

    abstract int IUserAccountGetWxxProductNumber();

    abstract void IUserAccountCreateAccountResult(ConnectionType a_eConnectionType, boolean a_bSuccess, int a_iResult, int a_iWxxProductNr);

    abstract void IUserAccountValidateVerificationCodeResult(ConnectionType a_eConnectionType, boolean a_bSuccess, int a_iResult, int a_iVerificationCode);

    abstract void IValidateVerificationCode(int a_iVerificationCode);

    abstract void IUserAccountCallRegistrationUrl(String a_sRegistrationUrl);

    abstract void IUserAccountGetAutoLoginUrlResult(int a_iResult, int a_iRequestID, String a_sUrl);

    abstract void IUserAccountGetContactList();

    /**
     * The four arrays are read as parallel, one entry per provider, so all four must have the same
     * length.
     */
    abstract void IUserAccountProviderListResult(int a_iResult, int a_iRequestID, int[] a_aiIds, int[] a_aiCountries, int[] a_aiFlags, String[] a_asNames);

    abstract void IUserAccountNewVerificationCodeResult(int a_iVerificationCode, int a_iRequestID, int a_iResult);

    abstract void IUserAccountUserLogonResult(ConnectionType a_eConnectionType, UserState a_iUserState, int a_iSubscriptionExpired, String a_sSubscriptionInformation);

    abstract void IUserAccountUserBalanceInformationString(String a_sBalanceInformation);

    abstract void IUserAccountGetPushToken();

    /**
     * a_asPhoneNumbers and a_asPhoneNumberTypes pair up by index: the type at position i belongs
     * to the number at position i.
     */
    abstract void IUserAccountVoipClientContact(String a_sLabel, String a_sFirstName, String a_sLastName, String a_sPhoneticName, int a_iPhoneNumberID, String[] a_asPhoneNumbers, int[] a_asPhoneNumberTypes);

    /**
     * Ids 0 to 3 follow declaration order, but parse maps them through an explicit switch. An id
     * such as 4 or -1 therefore throws InvalidParameterException rather than indexing past the
     * constants.
     */
    public static enum InternetConnectionType
    {
        connectionTypeUnknown (0),
        connectionTypeWiFi (1),
        connectionType3G (2),
        connectionTypeNoInternet (3);


        /**
         * This id is the int value exchanged for a constant; it never changes after construction.
         */
        private final int id;

        InternetConnectionType(int id) { this.id = id; }


        public int getId() { return id; }


        /**
         * This is the inverse of getId: parse(2) returns connectionType3G, and any unlisted id
         * throws InvalidParameterException, so callers must catch it or pass only known ids.
         */
        public static InternetConnectionType parse(int id)
        {
            InternetConnectionType result;

            switch (id)
            {
                case 0: result = InternetConnectionType.connectionTypeUnknown; break;

                case 1: result = InternetConnectionType.connectionTypeWiFi; break;

                case 2: result = InternetConnectionType.connectionType3G; break;

                case 3: result = InternetConnectionType.connectionTypeNoInternet; break;

                default: throw new InvalidParameterException();
            }

            return result;
        }
    }

    /**
     * Ids 0 to 9 go with the constants in the order they are declared here.
     */
    public static enum UserState
    {
        Connecting (0),
        Disconnected (1),
        LoggedOff (2),
        LoggingOn (3),
        LogonRequest (4),
        LoggedOn (5),
        LoggedOnFailed (6),
        StartCalibrating (7),
        ReadyCalibrating (8),
        NoInternet (9);


        private final int id;

        UserState(int id) { this.id = id; }


        public int getId() { return id; }


        /**
         * parse(5) returns LoggedOn, and any id outside 0 to 9 throws InvalidParameterException.
         */
        public static UserState parse(int id)
        {
            UserState result;

            switch (id)
            {
                case 0: result = UserState.Connecting; break;

                case 1: result = UserState.Disconnected; break;

                case 2: result = UserState.LoggedOff; break;

                case 3: result = UserState.LoggingOn; break;

                case 4: result = UserState.LogonRequest; break;

                case 5: result = UserState.LoggedOn; break;

                case 6: result = UserState.LoggedOnFailed; break;

                case 7: result = UserState.StartCalibrating; break;

                case 8: result = UserState.ReadyCalibrating; break;

                case 9: result = UserState.NoInternet; break;

                default: throw new InvalidParameterException();
            }

            return result;
        }
    }


    /**
     * Only two ids exist here, 0 and 1.
     */
    public static enum ConnectionType
    {
        TCP (0),
        VTP (1);


        private final int id;

        ConnectionType(int id) { this.id = id; }


        public int getId() { return id; }


        /**
         * parse(1) returns VTP, and any id other than 0 or 1 throws InvalidParameterException.
         */
        public static ConnectionType parse(int id)
        {
            ConnectionType result;

            switch (id)
            {
                case 0: result = ConnectionType.TCP; break;

                case 1: result = ConnectionType.VTP; break;

                default: throw new InvalidParameterException();
            }

            return result;
        }
    }


    /**
     * The class has two public flags and no constructor, so both start false until a caller sets
     * them.
     */
    public static class RegistrationResult
    {
        public boolean mSuccess;

        public boolean mCreating;
    }


    /**
     * This is an output holder. UserAccount.IsContactRegistered writes the cleaned number here
     * only when its native check returns true.
     */
    public static class PhoneNumberClean
    {
        public String sPhoneNumberClean;
    }


    /**
     * Country, prefix and the remaining digits are kept apart. UserAccount builds one only when
     * all three parts came back from its native call.
     */
    public static class PhoneNumber
    {
        public int mCountry;

        public String mPrefix;

        public String mPhoneNumberWithoutPrefix;


        public PhoneNumber(int a_iCountry, String a_sPrefix, String a_sPhoneNumberWithoutPrefix)
        {
            mCountry = a_iCountry;
            mPrefix = a_sPrefix;
            mPhoneNumberWithoutPrefix = a_sPhoneNumberWithoutPrefix;
        }


        @Override
        public String toString()
        {
            // Both strings are quoted, so an empty value shows as '' and a null value prints as
            // 'null'.
            return String.format("mCountry=%d, mPrefix='%s', mPhoneNumberWithoutPrefix='%s'", mCountry, mPrefix, mPhoneNumberWithoutPrefix);
        }
    }


    public static class UserAccountInfo
    {
        public String sUserName;

        public String sPassword;

        public PhoneNumber mPhoneNumber;

        @Override
        public String toString()
        {
            // sPassword is left out of this text, so logging the object does not print the
            // password.
            return String.format("sUserName='%s', mPhoneNumber={%s} ", sUserName, mPhoneNumber);
        }
    }


    /**
     * This is an output holder, set by UserAccount.GetWxxProductNr only when that call succeeds.
     */
    public static class WxxProduct
    {
        public int wxxProductNr;
    }
}
