/*
 * Defines a fixed set of error codes as enum constants, each carrying an int id, plus two static
 * lookups over them. getId gives a constant's number. parse turns a number back into a constant
 * through its own hand-written switch. getUserString turns a constant into short English display
 * text. Ids are grouped by thousands: 0 and 1 are general, 1xxx call control, 2xxx user account,
 * 3xxx connections, 4xxx media, 5xxx session, 6xxx charge and 7xxx chat. The constant list and the
 * switch in parse repeat the same ids, so both must change together.
 */
package shared.MobileVoip;

/**
 * Each id is written by hand next to its constant. Ids leave gaps, so ordinal() does not match
 * getId(): eNoError has ordinal 0 and id 0, eUnknownError has ordinal 1 and id 1, but
 * callControlUserNotLoggedOn has ordinal 2 and id 1001. Code that stores or sends an error must
 * use getId() and parse(), not ordinal() or values()[n]. In the groups numbered 1 to 6, the id
 * x999 is that group's own unknown error.
 */
public enum VCCBError {

    // No error
    eNoError (0),

    // Unknown
    eUnknownError (1),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// callControl
    ////////////////////////////////////////////////////////////////////////////////////////
    // general errors
    callControlUserNotLoggedOn                          (1001),
    callControlWrongState                               (1002),
    callControlCorruptCallControlMessage                (1003),
    callControlCallControlMessageMissingIE              (1004),
    callControlCorruptSimpleCallControlMessage          (1005),
    callControlSimpleCallControlMessageMissingIE        (1006),
    callControlInvalidSimpleCallControlMessage          (1007),
    callControlRingingStateError                        (1008),
    callControlConnectedStateError                      (1009),
    callControlCorruptBearerMessage                     (1010),
    callControlUnsupportedCodec                         (1011),
    callControlMissingMediaAddressInboundCall           (1012),
    callControlCorruptAdditionalCallControlVoipBearerMessage         (1013),

    /**
     * Ids 1014 to 1997 belong to no constant. parse maps any of them to eUnknownError (id 1), not
     * to callControlUnknownError, because that constant is returned only for its exact id 1999.
     */
    callControlSwitchingCS                              (1998),
    callControlUnknownError                             (1999),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// userAccount
    ////////////////////////////////////////////////////////////////////////////////////////
    // general errors
    userAccountCorruptUserAccountMessage                        (2001),
    userAccountMessageMissingIE                                 (2002),
    userAccountNoUserAccount                                    (2003),
    userAccountStoreUserAccountFailed                           (2004),
    userAccountStoreNewUserAccountFailed                        (2005),

    /**
     * From here the user account ids run without gaps up to 2031. Each one needs a matching case
     * in parse, or parse will turn its number into eUnknownError.
     */
    userAccountRegistrationFailedConnectionDown                 (2006),
    userAccountCheckVerificationCodeConnectionDown              (2007),
    userAccountInvalidCreateUserData                            (2008),
    userAccountCheckVerificationCodeCodeTooShort                (2009),
    userAccountCheckVerificationCodeCodeInvalid                 (2010),
    userAccountRegistrationFailedDiffPasswords                  (2011),
    userAccountRegistrationFailedUsernameFormatInvalid          (2012),
    userAccountRegistrationFailedUsernameInUse                  (2013),
    userAccountRegistrationFailedRegistrationInProgress         (2014),
    userAccountRegistrationFailedPasswordTooWeak                (2015),
    userAccountCheckVerificationCodeTooManyAttempts             (2016),
    userAccountRegistrationWebsiteUnavailable                   (2017),
    userAccountCheckVerificationCodePhoneBusy                   (2018),
    userAccountCheckVerificationCodePhoneNotAnswered            (2019),
    userAccountCheckVerificationCodeDailingFailed               (2020),
    userAccountNewVerificationCodeConnectionDown                (2021),
    userAccountCheckVerificationCodeNotMobileNumber             (2022),
    userAccountCheckVerificationCodeSendSmsFailed               (2023),
    userAccountCheckVerificationCodeHangupBeforeAnnouncedCode   (2024),
    userAccountHttpRequestError                                 (2025),
    userAccountHttpRequestFailed                                (2026),
    userAccountRegistrationVTPStopped                           (2027),
    userAccountRegistrationVTPNoHTTPResult                      (2028),
    userAccountRegistrationVTPDecodeError                       (2029),
    userAccountRegistrationVTPConnectFailed                     (2030),
    userAccountRegistrationVTPConnectRefused                    (2031),
    /**
     * Password rule errors start a separate sub-range at 2100, so ids 2032 to 2099 parse to
     * eUnknownError. The seven constants 2100 to 2106 each have their own text in getUserString.
     * The only other 2xxx constants with text are 2107, 2108, 2200 and 2201.
     */
    userAccountRegistrationInvalidPasswordTooShort              (2100),
    userAccountRegistrationInvalidPasswordTooLong               (2101),
    userAccountRegistrationInvalidPasswordInvalidCharacter      (2102),
    userAccountRegistrationInvalidPasswordSameAsAccountName     (2103),
    userAccountRegistrationInvalidPasswordAllTheSameCharacters  (2104),
    userAccountRegistrationInvalidPasswordIncreasingOrDecreasing (2105),
    userAccountRegistrationInvalidPasswordReservedWord          (2106),
    userAccountConnectionDown                                   (2107),
    userAccountInvalidPassword                                  (2108),

    /**
     * The logon errors sit at 2200 and 2201, after another gap from 2108. Both have display text
     * in getUserString.
     */
    userAccountLogonInvalidClientVersion                        (2200),
    userAccountLogonInvalidUsernamePassword                     (2201),

    /**
     * This is the catch-all for the user account group. getUserString has no case for it, so it
     * displays as "Unknown error", the same text as eUnknownError.
     */
    userAccountUnknownError                                     (2999),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// connections
    ////////////////////////////////////////////////////////////////////////////////////////
    // general errors
    connectionsNoProxyIpAddressInList                           (3001),
    connectionsGetProxyIpAddressListFailed                      (3002),
    connectionsNoPasIpAddressInList                             (3003),
    connectionsGetPasIpAddressListFailed                        (3004),
    connectionsStartConnectionFailed                            (3005),
    connectionsConnectingFailed                                 (3006),
    connectionsNoProxyAddress                                   (3007),
    connectionsNoPasAddress                                     (3008),
    connectionsNoConnectionAdmin                                (3009),
    connectionsInvalidDataSize                                  (3010),
    connectionsVTPDecodeError                                   (3011),
    connectionsNoPasAddressFromServer                           (3012),
    connectionsNoPasAddressFromServerTimeout                    (3013),

    /**
     * The 3xxx ids continue in order from 3001 to 3029 with no gaps. The blank lines only split
     * them into topic groups and do not affect numbering.
     */
    connectionsCorruptPasMessage                                (3014),

    connectionsNoCSIpAddressInList                              (3015),
    connectionsGetCSIpAddressListFailed                         (3016),
    connectionsNoCSAddress                                      (3017),

    connectionsCorruptCSMessage                                 (3018),

    connectionsInvalidSignalingConnection                       (3019),
    connectionsConnectionPointerCorrupt                         (3020),

    connectionsTx_VtpTcpSessionStartFailed                      (3021),

    connectionsUnsupportedType                                  (3022),

    connectionsTx_UdpRtpSessionStartFailed                      (3023),
    connectionsInvalidPasConnection                             (3024),

    connectionsStateError                                       (3025),

    connectionsVtpError                                         (3026),
    connectionAlreadyClosing                                    (3027),

    connectionStateError                                        (3028),

    /**
     * Of all the 3xxx constants, only connectionLostError has a case in getUserString. Every other
     * connections constant, including connectionsConnectingFailed, displays as "Unknown error".
     */
    connectionLostError                                         (3029),

    /**
     * Ids 3030 to 3998 belong to no constant and parse to eUnknownError.
     */
    connectionsUnknownError                                     (3999),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// Media
    ////////////////////////////////////////////////////////////////////////////////////////
    // media errors
    mediaCodecError                                             (4001),
    mediaInWrongSession                                         (4002),
    mediaReferenceError                                         (4003),

    /**
     * None of the media constants has a case in getUserString, so each one displays as "Unknown
     * error".
     */
    mediaUnknownError                                           (4999),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// session
    ////////////////////////////////////////////////////////////////////////////////////////
    // general errors
    sessionNotFound                                             (5001),
    /**
     * Session ids run from 5001 to 5009 without gaps. Only 5006 to 5009 have display text.
     */
    sessionConnectionDown                                       (5002),
    sessionCorruptMessage                                       (5003),
    sessionHandleMessageNotFound                                (5004),
    sessionUnknownMessage                                       (5005),
    sessionUserNotFound                                         (5006),
    sessionUserOffline                                          (5007),
    sessionWakingDeviceFailed                                   (5008),
    sessionCodecError                                           (5009),

    /**
     * The catch-all for sessions is 5999. parse has a separate explicit label for 5000, but it
     * shares the default branch.
     */
    sessionUnknownError                                         (5999),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// charge
    ////////////////////////////////////////////////////////////////////////////////////////
    chargeCorruptMessage                                        (6001),
    chargeReferenceNotFound                                     (6002),

    /**
     * The charge group has only two specific codes and its catch-all. None of them has display
     * text.
     */
    chargeUnknownError                                          (6999),

    ////////////////////////////////////////////////////////////////////////////////////////
    /// Chat
    ////////////////////////////////////////////////////////////////////////////////////////
    chatUnknownError                                            (7000),

    /**
     * In the chat group the unknown error takes the base id 7000 rather than 7999 as in the other
     * groups. The specific chat errors therefore start at 7001.
     */
    chatMessageToYourself                                       (7001),
    /**
     * This is the last constant, so it has no trailing comma and the lone semicolon below closes
     * the list. A constant added after it needs a comma here, plus a matching case in parse.
     */
    chatStorageError                                            (7002)

    ;

    /**
     * Holds the numeric code set once by the constructor. This is the value parse accepts and the
     * value callers compare, never the ordinal.
     */
    private final int id;

    /**
     * Enum constructors are implicitly private, so ids come only from the constant list above.
     * Nothing here checks that ids are unique. If two constants shared an id, parse could map that
     * number back to only one of them.
     */
    VCCBError(int id) { this.id = id; }
    /**
     * Returns the code as declared; for example, connectionLostError gives 3029, and parse(3029)
     * gives the same constant back.
     */
    public int getId() { return id; }

    /**
     * Returns the text of the matching case, or "Unknown error" for every constant without one,
     * including eNoError and all group catch-alls. A null argument throws NullPointerException, as
     * any switch on a null enum does. To show text for a raw code, chain the two lookups:
     * parse(5007) gives sessionUserOffline, which gives "User is offline".
     */
    public static String getUserString(VCCBError eError)
    {
        // return error as string
        switch(eError)
        {
            /// Password errors
            case userAccountRegistrationInvalidPasswordTooShort:
                // Password too short
                return "Password too short";
            case userAccountRegistrationInvalidPasswordTooLong:
                // Password too long
                return "Password too long";
            case userAccountRegistrationInvalidPasswordInvalidCharacter:
                // Password invalid character
                return "Password invalid character";
            case userAccountRegistrationInvalidPasswordSameAsAccountName:
                // Password same as accountName
                return "Password same as accountName";
            case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
                // Password all the same characters
                return "Password all the same characters";
            case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
                // Password increasing or decreasing
                return "Password increasing or decreasing";
            case userAccountRegistrationInvalidPasswordReservedWord:
                // Password reserved word
                return "Password reserved word";
            // This case sits in the password block, but its text is about the connection. Other
            // connection-down codes, such as userAccountRegistrationFailedConnectionDown (2006) or
            // sessionConnectionDown (5002), have no case and show "Unknown error".
            case userAccountConnectionDown:
                // Connection down
                return "Connection down";
            case userAccountInvalidPassword:
                // Invalid password
                return "Invalid password";


                // errors during logon
            case userAccountLogonInvalidClientVersion:
                // Invalid client version
                return "Invalid client version";
            // Both logon constants have cases here, so a code of 2200 or 2201 read through parse
            // always shows one of these two texts.
            case userAccountLogonInvalidUsernamePassword:
                // Invalid username or password
                return "Invalid username or password";

                // General server errors
            case connectionLostError:
                // The connection group reaches the user only through this single constant. Any
                // other 3xxx code falls through to default.
                return "Connection is lost";

                // Session errors
            case sessionUserNotFound:
                // Only the last four specific session codes have cases. sessionNotFound through
                // sessionUnknownMessage (5001 to 5005) fall through to default.
                return "User not found";
            case sessionUserOffline:
                return "User is offline";
            case sessionWakingDeviceFailed:
                return "Waking other device failed";
            // This matches only sessionCodecError (5009). mediaCodecError (4001) has no case, so
            // it displays as "Unknown error".
            case sessionCodecError:
                return "Codec error";

                // Fallback on general errors
            default:
                // Every constant without a case ends here, for example eNoError,
                // callControlWrongState or chatStorageError. The returned text therefore does not
                // tell those constants apart; the constant or its id is needed for that.
                return "Unknown error";
        }
    }

    /**
     * Maps a numeric id back to its constant and never returns null. Any int without a case yields
     * eUnknownError (id 1): negatives, 5000, 7999 and the gaps between groups. The round trip
     * parse(e.getId()) == e holds for every constant.
     */
    public static VCCBError parse(int id)
    {
        // Every path through the switch below assigns this variable, including the default. Java
        // therefore accepts the return without an initial value.
        VCCBError eError;

        // The switch runs over int constants, with one case label per id. Case labels must be
        // unique compile-time constants, so a repeated id here is a compile error rather than a
        // silent overwrite.
        switch(id)
        {
            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of general errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (0):
                // Id 0 is the only id that parse maps to eNoError.
                eError = eNoError;
                break;
            case (1):
                // Id 1 also receives every unlisted id through the default below, so parse(1) and
                // parse(42) return the same constant.
                eError = eUnknownError;
                break;


            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of callControl errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (1001):
                eError = callControlUserNotLoggedOn;
                break;
            case (1002):
                eError = callControlWrongState;
                break;
            case (1003):
                eError = callControlCorruptCallControlMessage;
                break;
            case (1004):
                eError = callControlCallControlMessageMissingIE;
                break;
            case (1005):
                eError = callControlCorruptSimpleCallControlMessage;
                break;
            case (1006):
                eError = callControlSimpleCallControlMessageMissingIE;
                break;
            case (1007):
                eError = callControlInvalidSimpleCallControlMessage;
                break;
            case (1008):
                eError = callControlRingingStateError;
                break;
            case (1009):
                eError = callControlConnectedStateError;
                break;
            case (1010):
                eError = callControlCorruptBearerMessage;
                break;
            case (1011):
                eError = callControlUnsupportedCodec;
                break;
            case (1012):
                eError = callControlMissingMediaAddressInboundCall;
                break;
            case (1013):
                eError = callControlCorruptAdditionalCallControlVoipBearerMessage;
                break;


            // These two ids follow the gap after 1013. Any new call control constant needs its own
            // case here, or its number will parse as eUnknownError.
            case (1998):
                eError = callControlSwitchingCS;
                break;
            case (1999):
                eError = callControlUnknownError;
                break;

            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of userAccount errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (2001):
                eError = userAccountCorruptUserAccountMessage;
                break;
            case (2002):
                eError = userAccountMessageMissingIE;
                break;
            case (2003):
                eError = userAccountNoUserAccount;
                break;
            case (2004):
                eError = userAccountStoreUserAccountFailed;
                break;
            case (2005):
                eError = userAccountStoreNewUserAccountFailed;
                break;
            case (2006):
                eError = userAccountRegistrationFailedConnectionDown;
                break;
            case (2007):
                eError = userAccountCheckVerificationCodeConnectionDown;
                break;
            case (2008):
                eError = userAccountInvalidCreateUserData;
                break;
            case (2009):
                eError = userAccountCheckVerificationCodeCodeTooShort;
                break;
            case (2010):
                eError = userAccountCheckVerificationCodeCodeInvalid;
                break;
            case (2011):
                eError = userAccountRegistrationFailedDiffPasswords;
                break;
            case (2012):
                eError = userAccountRegistrationFailedUsernameFormatInvalid;
                break;
            case (2013):
                eError = userAccountRegistrationFailedUsernameInUse;
                break;
            case (2014):
                eError = userAccountRegistrationFailedRegistrationInProgress;
                break;
            case (2015):
                eError = userAccountRegistrationFailedPasswordTooWeak;
                break;
            case (2016):
                eError = userAccountCheckVerificationCodeTooManyAttempts;
                break;
            case (2017):
                eError = userAccountRegistrationWebsiteUnavailable;
                break;
            case (2018):
                eError = userAccountCheckVerificationCodePhoneBusy;
                break;
            case (2019):
                eError = userAccountCheckVerificationCodePhoneNotAnswered;
                break;
            case (2020):
                eError = userAccountCheckVerificationCodeDailingFailed;
                break;
            case (2021):
                eError = userAccountNewVerificationCodeConnectionDown;
                break;
            case (2022):
                eError = userAccountCheckVerificationCodeNotMobileNumber;
                break;
            case (2023):
                eError = userAccountCheckVerificationCodeSendSmsFailed;
                break;
            case (2024):
                eError = userAccountCheckVerificationCodeHangupBeforeAnnouncedCode;
                break;
            case (2025):
                eError = userAccountHttpRequestError;
                break;
            case (2026):
                eError = userAccountHttpRequestFailed;
                break;
            case (2027):
                eError = userAccountRegistrationVTPStopped;
                break;
            case (2028):
                eError = userAccountRegistrationVTPNoHTTPResult;
                break;
            case (2029):
                eError = userAccountRegistrationVTPDecodeError;
                break;
            case (2030):
                eError = userAccountRegistrationVTPConnectFailed;
                break;
            case (2031):
                eError = userAccountRegistrationVTPConnectRefused;
                break;
            // The case list jumps from 2031 to 2100, matching the gap in the constant list. Ids
            // between them reach the default.
            case (2100):
                eError = userAccountRegistrationInvalidPasswordTooShort;
                break;
            case (2101):
                eError = userAccountRegistrationInvalidPasswordTooLong;
                break;
            case (2102):
                eError = userAccountRegistrationInvalidPasswordInvalidCharacter;
                break;
            case (2103):
                eError = userAccountRegistrationInvalidPasswordSameAsAccountName;
                break;
            case (2104):
                eError = userAccountRegistrationInvalidPasswordAllTheSameCharacters;
                break;
            case (2105):
                eError = userAccountRegistrationInvalidPasswordIncreasingOrDecreasing;
                break;
            case (2106):
                eError = userAccountRegistrationInvalidPasswordReservedWord;
                break;
            case (2107):
                eError = userAccountConnectionDown;
                break;
            case (2108):
                eError = userAccountInvalidPassword;
                break;

            // This jump from 2108 to 2200 follows the constant list, so ids 2109 to 2199 reach the
            // default.
            case (2200):
                eError = userAccountLogonInvalidClientVersion;
                break;
            case (2201):
                eError = userAccountLogonInvalidUsernamePassword;
                break;

            // The group catch-all is returned only for exactly 2999. A number such as 2500 reaches
            // the default and yields eUnknownError instead.
            case (2999):
                eError = userAccountUnknownError;
                break;

            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of connections errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (3001):
                eError = connectionsNoProxyIpAddressInList;
                break;
            case (3002):
                eError = connectionsGetProxyIpAddressListFailed;
                break;
            case (3003):
                eError = connectionsNoPasIpAddressInList;
                break;
            case (3004):
                eError = connectionsGetPasIpAddressListFailed;
                break;
            case (3005):
                eError = connectionsStartConnectionFailed;
                break;
            case (3006):
                eError = connectionsConnectingFailed;
                break;
            case (3007):
                eError = connectionsNoProxyAddress;
                break;
            case (3008):
                eError = connectionsNoPasAddress;
                break;
            case (3009):
                eError = connectionsNoConnectionAdmin;
                break;
            case (3010):
                eError = connectionsInvalidDataSize;
                break;
            case (3011):
                eError = connectionsVTPDecodeError;
                break;
            case (3012):
                eError = connectionsNoPasAddressFromServer;
                break;
            case (3013):
                eError = connectionsNoPasAddressFromServerTimeout;
                break;

            case (3014):
                eError = connectionsCorruptPasMessage;
                break;

            case (3015):
                eError = connectionsNoCSIpAddressInList;
                break;
            case (3016):
                eError = connectionsGetCSIpAddressListFailed;
                break;
            case (3017):
                eError = connectionsNoCSAddress;
                break;

            case (3018):
                eError = connectionsCorruptCSMessage;
                break;

            case (3019):
                eError = connectionsInvalidSignalingConnection;
                break;
            case (3020):
                eError = connectionsConnectionPointerCorrupt;
                break;

            case (3021):
                eError = connectionsTx_VtpTcpSessionStartFailed;
                break;

            case (3022):
                eError = connectionsUnsupportedType;
                break;

            case (3023):
                eError = connectionsTx_UdpRtpSessionStartFailed;
                break;
            case (3024):
                eError = connectionsInvalidPasConnection;
                break;

            case (3025):
                eError = connectionsStateError;
                break;

            case (3026):
                eError = connectionsVtpError;
                break;
            case (3027):
                eError = connectionAlreadyClosing;
                break;

            case (3028):
                eError = connectionStateError;
                break;

            case (3029):
                eError = connectionLostError;
                break;

            // As in the other groups, 3999 is the only way to get connectionsUnknownError. Ids
            // such as 3500 go to eUnknownError.
            case (3999):
                eError = connectionsUnknownError;
                break;


            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of Media errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (4001):
                // The media cases cover 4001 to 4003 and 4999. Every other 4xxx id reaches the
                // default.
                eError = mediaCodecError;
                break;
            case (4002):
                eError = mediaInWrongSession;
                break;
            case (4003):
                eError = mediaReferenceError;
                break;

            case (4999):
                eError = mediaUnknownError;
                break;


            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of Session errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (5001):
                // Session cases run from 5001 to 5009 in order, mirroring the constant list.
                eError = sessionNotFound;
                break;
            case (5002):
                eError = sessionConnectionDown;
                break;
            case (5003):
                eError = sessionCorruptMessage;
                break;
            case (5004):
                eError = sessionHandleMessageNotFound;
                break;
            case (5005):
                eError = sessionUnknownMessage;
                break;
            case (5006):
                eError = sessionUserNotFound;
                break;
            case (5007):
                eError = sessionUserOffline;
                break;
            case (5008):
                eError = sessionWakingDeviceFailed;
                break;
            case (5009):
                eError = sessionCodecError;
                break;

            // This is the only id that yields sessionUnknownError. The explicit 5000 label further
            // down does not lead here.
            case (5999):
                eError = sessionUnknownError;
                break;

            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of Charge errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (6001):
                // The charge group has only two specific cases plus 6999. Ids such as 6003 reach
                // the default.
                eError = chargeCorruptMessage;
                break;
            case (6002):
                eError = chargeReferenceNotFound;
                break;
            case (6999):
                eError = chargeUnknownError;
                break;

            //////////////////////////////////////////////////////////////////////////////////////
            /// Set of Chat errors
            //////////////////////////////////////////////////////////////////////////////////////
            case (7000):
                // For chat, the catch-all is the base id 7000. No chat constant has an x999 id, so
                // this group has no x999 case here.
                eError = chatUnknownError;
                break;
            case (7001):
                eError = chatMessageToYourself;
                break;
            case (7002):
                eError = chatStorageError;
                break;


            // This label runs the same branch as default. parse(5000) therefore behaves like any
            // other unlisted id and gives eUnknownError, not sessionUnknownError.
            case (5000):
            default:
                // No break is needed because this is the last branch. Control leaves the switch
                // and reaches the return with eError set.
                eError = eUnknownError;
        }

        // The result is whichever constant the matched branch assigned, so the caller gets exactly
        // one constant for any int.
        return eError;
    }
}
