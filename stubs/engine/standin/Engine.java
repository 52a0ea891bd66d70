// Stands in for the native VoIP engine and its provider's servers (sign-in, calls, chat, billing)
// under Robolectric: one worker thread answers the app through its own interfaces, with CLock held.
package standin;

import GarleLin.CLock;
import GarleLin.UtcDate;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CAccount;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.IP2P.SessionResult;
import GarleLin.P2P.IP2P.SessionType;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.ConnectionType;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAlert.IUserAlert;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

public class Engine
{
	// VCCBError ids the stand-in answers with.
	static final int LOGON_INVALID_USERNAME_PASSWORD = 2201;
	static final int VERIFICATION_CODE_INVALID = 2010;
	static final int USERNAME_FORMAT_INVALID = 2012;
	static final int USERNAME_IN_USE = 2013;
	static final int NOT_LOGGED_ON = 1001;
	static final int SESSION_USER_NOT_FOUND = 5006;
	// End cause of a call refused for lack of credit.
	static final int END_NO_BALANCE = 7;
	// End cause of a plain end: the other party hung up, or the number cannot be routed.
	static final int END_NORMAL = 0;

	// The tariff, in 1/1,000,000 EUR: a setup charge per call and a price per minute.
	static final long SETUP_CHARGE = 100000;
	static final long TARIFF_PER_MINUTE = 60000;
	static final int SAMPLE_RATE_HZ = 8000;

	public static ICallControl itfCallControl;
	public static IConnections itfConnections;
	public static IUserAlert itfUserAlert;
	public static IConfigurationStorage itfConfigurationStorage;
	public static IMedia itfMedia;
	public static IUserAccount itfUserAccount;
	public static IP2P itfP2P;
	public static IChat itfChat;
	public static IStorage itfStorage;
	public static ICharge itfCharge;

	private static volatile ExecutorService m_cWorker;
	private static final AtomicInteger m_iPending = new AtomicInteger();
	private static final AtomicInteger m_iNextRef = new AtomicInteger(1);

	// The service: users (number to password, "" for a number a test registered), credit in
	// 1/1,000,000 EUR, the account being created and its code.
	private static final Map<String, String> m_mapUsers = new ConcurrentHashMap<String, String>();
	private static final Map<String, Long> m_mapCredit = new ConcurrentHashMap<String, Long>();
	private static volatile String m_sNewUser, m_sNewPassword, m_sCode;
	private static volatile String m_sUser;
	private static volatile String[] m_asContactNumbers = new String[0];
	private static final List<String> m_listInvitations = new java.util.concurrent.CopyOnWriteArrayList<String>();
	private static volatile String m_sPushToken;

	// The call or P2P session in progress.
	private static int m_iCallRef, m_iSessionRef;
	private static String m_sCallNumber, m_sSessionPeer;
	private static long m_lConnectedAt;
	private static boolean m_bSessionIncoming, m_bSessionConnected, m_bMedia;

	// Chat requests waiting for the app's Storage result, inserts with what follows them, and the
	// delivered messages each peer has not read yet.
	private static final Set<Integer> m_setRequests = ConcurrentHashMap.newKeySet();
	private static final Map<Integer, Runnable> m_mapInserts = new ConcurrentHashMap<Integer, Runnable>();
	private static final Map<String, List<Long>> m_mapUnread = new ConcurrentHashMap<String, List<Long>>();
	// The app's last Storage answer to each request: the Result id, then what came with it.
	private static final Map<Integer, Object[]> m_mapAnswers = new ConcurrentHashMap<Integer, Object[]>();

	private static final Random m_cRandom = new Random();

	// ---- worker ----

	public static void post(final Runnable r)
	{
		final ExecutorService cWorker = m_cWorker;
		if (cWorker == null)
			return;
		m_iPending.incrementAndGet();
		try
		{
			cWorker.execute(() -> {
				CLock.getInstance().myLock();
				try
				{
					if (m_cWorker == cWorker)
						r.run();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				finally
				{
					CLock.getInstance().myUnlock();
					m_iPending.decrementAndGet();
				}
			});
		}
		catch (RejectedExecutionException e)
		{
			m_iPending.decrementAndGet();
		}
	}

	/** True when the worker has nothing to run and no chat request waits for the app's Storage answer. */
	public static boolean isIdle()
	{
		return m_iPending.get() == 0 && m_setRequests.isEmpty() && m_mapInserts.isEmpty();
	}

	public static void awaitIdle()
	{
		long lEnd = System.currentTimeMillis() + 10000;
		while (!isIdle())
		{
			if (System.currentTimeMillis() > lEnd)
				throw new IllegalStateException("engine stand-in still busy after 10 s");
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	static void start()
	{
		stopWorker();
		m_sUser = null;
		m_sCallNumber = m_sSessionPeer = null;
		m_bMedia = false;
		m_cWorker = Executors.newSingleThreadExecutor();
		post(() -> {
			CAccount cAccount = storedAccount();
			if (cAccount != null)
				logon(cAccount.sUserName, cAccount.sPassword);
		});
	}

	static void stop()
	{
		stopWorker();
		m_sUser = null;
		itfCallControl = null;
		itfConnections = null;
		itfUserAlert = null;
		itfConfigurationStorage = null;
		itfMedia = null;
		itfUserAccount = null;
		itfP2P = null;
		itfChat = null;
		itfStorage = null;
		itfCharge = null;
	}

	private static void stopWorker()
	{
		ExecutorService cWorker = m_cWorker;
		m_cWorker = null;
		m_setRequests.clear();
		m_mapInserts.clear();
		if (cWorker != null)
			m_iPending.addAndGet(-cWorker.shutdownNow().size());
	}

	public static void reset()
	{
		m_mapUsers.clear();
		m_mapCredit.clear();
		m_sNewUser = m_sNewPassword = m_sCode = null;
		m_asContactNumbers = new String[0];
		m_listInvitations.clear();
		m_sPushToken = null;
		m_setRequests.clear();
		m_mapInserts.clear();
		m_mapUnread.clear();
		m_mapAnswers.clear();
		m_iCallRef = m_iSessionRef = 0;
		m_sCallNumber = m_sSessionPeer = null;
		m_bSessionIncoming = m_bSessionConnected = m_bMedia = false;
		ShadowConnections.reset();
	}

	static int nextRef()
	{
		return m_iNextRef.getAndIncrement();
	}

	// ---- sign-in service ----

	static PhoneNumber parse(String sNumber)
	{
		try
		{
			if (sNumber == null || !sNumber.matches("\\+[0-9]+"))
				return null;
			PhoneNumber cNumber = PhoneNumberUtil.getInstance().parse(sNumber, null);
			return PhoneNumberUtil.getInstance().isValidNumber(cNumber) ? cNumber : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static CAccount storedAccount()
	{
		IConfigurationStorage itf = itfConfigurationStorage;
		CAccount cAccount = new CAccount();
		return (itf != null && itf.IConfigurationStorageGetUserAccount(new byte[0], cAccount)) ? cAccount : null;
	}

	static void storeAccount(String sUser, String sPassword)
	{
		CAccount cAccount = new CAccount();
		cAccount.sUserName = sUser;
		cAccount.sPassword = sPassword;
		itfConfigurationStorage.IConfigurationStorageStoreUserAccount(new byte[0], cAccount);
	}

	static void setAccount(String sUser, String sPassword)
	{
		if (parse(sUser) != null && sPassword != null && sPassword.length() > 0)
			storeAccount(sUser, sPassword);
		logon(sUser, sPassword);
	}

	static void logon(String sUser, String sPassword)
	{
		itfUserAccount.IUserAccountUserLogonResult(ConnectionType.TCP, UserState.LoggingOn, 0, "");
		String sHeld = (sUser == null) ? null : m_mapUsers.get(sUser);
		if (parse(sUser) == null || sPassword == null || sPassword.length() == 0 || (sHeld != null && !sHeld.equals(sPassword)))
		{
			m_sUser = null;
			itfUserAccount.IUserAccountUserLogonResult(ConnectionType.TCP, UserState.LoggedOnFailed, LOGON_INVALID_USERNAME_PASSWORD, "Invalid username or password");
			return;
		}
		m_mapUsers.put(sUser, sPassword);
		m_sUser = sUser;
		itfUserAccount.IUserAccountUserLogonResult(ConnectionType.TCP, UserState.LoggedOn, 0, "");
		itfUserAccount.IUserAccountUserBalanceInformationString(balance(sUser));
		itfUserAccount.IUserAccountGetContactList();
		itfUserAccount.IUserAccountGetPushToken();
	}

	public static void reconnect()
	{
		final String sUser = m_sUser;
		if (sUser != null)
			post(() -> logon(sUser, m_mapUsers.get(sUser)));
	}

	static void logOff()
	{
		m_sUser = null;
		itfUserAccount.IUserAccountUserLogonResult(ConnectionType.TCP, UserState.LoggedOff, 0, "");
	}

	static void createAccount(String sUser, String sPassword)
	{
		if (parse(sUser) == null || sPassword == null || sPassword.length() == 0)
			itfUserAccount.IUserAccountCreateAccountResult(ConnectionType.TCP, false, USERNAME_FORMAT_INVALID, 0);
		else if (m_mapUsers.containsKey(sUser))
			itfUserAccount.IUserAccountCreateAccountResult(ConnectionType.TCP, false, USERNAME_IN_USE, 0);
		else
		{
			m_sNewUser = sUser;
			m_sNewPassword = sPassword;
			sendCode("SMS");
			itfUserAccount.IValidateVerificationCode(1);
		}
	}

	static void sendCode(String sBy)
	{
		m_sCode = String.format(Locale.US, "%04d", m_cRandom.nextInt(10000));
		System.out.println("[stand-in] " + sBy + " to " + m_sNewUser + ": your verification code is " + m_sCode);
	}

	static void checkCode(String sCode)
	{
		if (m_sCode == null || !m_sCode.equals(sCode))
		{
			itfUserAccount.IUserAccountValidateVerificationCodeResult(ConnectionType.TCP, false, VERIFICATION_CODE_INVALID, 0);
			return;
		}
		m_sCode = null;
		itfUserAccount.IUserAccountValidateVerificationCodeResult(ConnectionType.TCP, true, 0, 0);
		m_mapUsers.put(m_sNewUser, m_sNewPassword);
		setAccount(m_sNewUser, m_sNewPassword);
	}

	static void newCode()
	{
		if (m_sNewUser == null)
		{
			itfUserAccount.IUserAccountNewVerificationCodeResult(1, 0, VERIFICATION_CODE_INVALID);
			return;
		}
		// A new code comes by a phone call (verification type 2).
		sendCode("call");
		itfUserAccount.IUserAccountNewVerificationCodeResult(2, 0, 0);
	}

	static void forgotPassword(String sUser)
	{
		String sPassword = m_mapUsers.get(sUser);
		if (sPassword != null && sPassword.length() > 0)
			System.out.println("[stand-in] SMS to " + sUser + ": your password is " + sPassword);
		else
			System.out.println("[stand-in] password request for unknown user " + sUser);
	}

	/** The number cleaned to +digits (in the signed-in user's country when it has no prefix), or null. */
	static String clean(String sNumber)
	{
		try
		{
			PhoneNumber cOwn = parse(m_sUser);
			String sRegion = (cOwn == null) ? "ZZ" : PhoneNumberUtil.getInstance().getRegionCodeForNumber(cOwn);
			PhoneNumber cNumber = PhoneNumberUtil.getInstance().parse(sNumber, sRegion);
			return PhoneNumberUtil.getInstance().format(cNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static boolean isUser(String sNumber)
	{
		return sNumber != null && m_mapUsers.containsKey(sNumber);
	}

	static String user()
	{
		return m_sUser;
	}

	static void setContactList(String[] asNumbers)
	{
		m_asContactNumbers = asNumbers;
	}

	static void setPushToken(String sPushToken)
	{
		m_sPushToken = sPushToken;
	}

	static void invite(String sInvitation)
	{
		m_listInvitations.add(sInvitation);
	}

	static String autoLoginUrl()
	{
		return System.getProperty("standin.autologin.url", "http://127.0.0.1:8080/account") + "?user=" + m_sUser;
	}

	// ---- billing ----

	public static void setCredit(String sUser, long lCents)
	{
		m_mapCredit.put(sUser, lCents * 10000);
		if (sUser.equals(m_sUser))
			post(() -> itfUserAccount.IUserAccountUserBalanceInformationString(balance(sUser)));
	}

	public static long credit(String sUser)
	{
		return m_mapCredit.getOrDefault(sUser, 0L) / 10000;
	}

	static String balance(String sUser)
	{
		long lCents = credit(sUser);
		return String.format(Locale.US, "Balance: EUR %d.%02d", lCents / 100, lCents % 100);
	}

	static void callOut(int iRef, String sNumber)
	{
		// A number that the service cannot route ends the call unconnected and uncharged.
		if (parse(clean(sNumber)) == null)
		{
			System.out.println("[stand-in] call to \"" + sNumber + "\" not routed: no valid number");
			itfCallControl.End(iRef, END_NORMAL);
			return;
		}
		if (m_mapCredit.getOrDefault(m_sUser, 0L) <= 0)
		{
			itfCallControl.End(iRef, END_NO_BALANCE);
			return;
		}
		m_iCallRef = iRef;
		m_sCallNumber = sNumber;
		m_sDtmf = "";
		itfCallControl.Ringing(iRef);
		m_lConnectedAt = System.currentTimeMillis();
		itfCallControl.Connected(iRef);
		startMedia();
		itfCallControl.Charge(iRef, SETUP_CHARGE, TARIFF_PER_MINUTE, 60);
	}

	static void hangUp(int iRef)
	{
		if (iRef != m_iCallRef || m_sCallNumber == null)
			return;
		int iSeconds = (int) ((System.currentTimeMillis() - m_lConnectedAt + 999) / 1000);
		long lCharge = SETUP_CHARGE + TARIFF_PER_MINUTE * iSeconds / 60;
		m_mapCredit.put(m_sUser, Math.max(0, m_mapCredit.getOrDefault(m_sUser, 0L) - lCharge));
		System.out.println("[stand-in] call to " + m_sCallNumber + ": " + iSeconds + " s, charged " + lCharge + " / 1000000 EUR");
		m_sCallNumber = null;
		stopMedia();
		itfCallControl.TotalCharge(iRef, lCharge, iSeconds);
		itfUserAccount.IUserAccountUserBalanceInformationString(balance(m_sUser));
	}

	// ---- providers and DTMF ----

	// Provider list requests not yet answered or cancelled.
	private static final Set<Integer> m_setProviderRequests = ConcurrentHashMap.newKeySet();
	private static volatile String m_sDtmf = "";

	static void providerList(int iRef)
	{
		m_setProviderRequests.add(iRef);
		// The service's providers: (wxx product, product, brand, description).
		post(() -> {
			if (m_setProviderRequests.remove(iRef))
				itfUserAccount.IUserAccountProviderListResult(iRef, 2, new int[] { 267, 268 }, new int[] { 1, 2 }, new int[] { 10, 20 }, new String[] { "Voip out", "Callback" });
		});
	}

	static void cancelProviderList(int iRef)
	{
		m_setProviderRequests.remove(iRef);
	}

	static void dtmf(int iRef, String sDtmf)
	{
		if (iRef == m_iCallRef && m_sCallNumber != null)
			m_sDtmf += sDtmf;
	}

	/** The DTMF digits the far end heard on the call in progress or last made. */
	public static String dtmf()
	{
		return m_sDtmf;
	}

	// ---- media ----

	static void startMedia()
	{
		m_bMedia = true;
		itfMedia.IMediaStartMicrophoneAndSpeaker(SAMPLE_RATE_HZ, SAMPLE_RATE_HZ, false);
	}

	static void stopMedia()
	{
		if (m_bMedia)
			itfMedia.IMediaStopMicrophoneAndSpeaker();
		m_bMedia = false;
	}

	// ---- P2P ----

	static void sessionOut(int iRef, String sPeer)
	{
		if (!isUser(sPeer))
		{
			itfP2P.IP2PSessionError(iRef, SessionType.sessionTypeCall, sPeer, SESSION_USER_NOT_FOUND, "User not found");
			itfP2P.IP2PCallStatistics(SessionType.sessionTypeCall, m_sUser, sPeer, SessionResult.UserNotFound);
			return;
		}
		m_iSessionRef = iRef;
		m_sSessionPeer = sPeer;
		m_bSessionIncoming = false;
		m_bSessionConnected = false;
		itfP2P.IP2PSessionAlerting(iRef, SessionType.sessionTypeCall, sPeer, "");
	}

	static void sessionIn(String sPeer)
	{
		if (m_sUser == null || m_sSessionPeer != null)
		{
			System.out.println("[stand-in] call from " + sPeer + " not offered: not signed in or already in a session");
			return;
		}
		m_iSessionRef = nextRef();
		m_sSessionPeer = sPeer;
		m_bSessionIncoming = true;
		m_bSessionConnected = false;
		itfP2P.IP2PIncommingSession(m_iSessionRef, SessionType.sessionTypeCall, sPeer, "", "");
	}

	static void sessionAccepted(int iRef)
	{
		if (iRef != m_iSessionRef || m_sSessionPeer == null || m_bSessionConnected)
			return;
		m_bSessionConnected = true;
		if (!m_bSessionIncoming)
			itfP2P.IP2PSessionAccepted(iRef, SessionType.sessionTypeCall, m_sSessionPeer, "");
		startMedia();
	}

	static void sessionEnded(int iRef, SessionResult eResult)
	{
		if (iRef != m_iSessionRef || m_sSessionPeer == null)
			return;
		String sPeer = m_sSessionPeer;
		m_sSessionPeer = null;
		stopMedia();
		// The statistics name the caller, then the called.
		if (m_bSessionIncoming)
			itfP2P.IP2PCallStatistics(SessionType.sessionTypeCall, sPeer, m_sUser, eResult);
		else
			itfP2P.IP2PCallStatistics(SessionType.sessionTypeCall, m_sUser, sPeer, eResult);
	}

	/** The local user ends the session: the result for its statistics. */
	static SessionResult localEndResult()
	{
		return m_bSessionConnected ? SessionResult.Accepted : (m_bSessionIncoming ? SessionResult.Reject : SessionResult.Unspecified);
	}

	// ---- chat ----

	static MessageInfo messageInfo(long lId, String sOtherParty, boolean bOutgoing, int iStatus)
	{
		UtcDate cNow = new UtcDate();
		MessageInfo info = new MessageInfo();
		info.i64UniqueReference = lId;
		info.sOtherParty = sOtherParty;
		info.bDirectionOutgoing = bOutgoing;
		info.eStatus = iStatus;
		info.sErrorDescription = "";
		info.UTC_Year = info.UTC_YearStatus = cNow.GetYear();
		info.UTC_Month = info.UTC_MonthStatus = cNow.GetMonth();
		info.UTC_Day = info.UTC_DayStatus = cNow.GetDay();
		info.UTC_Hour = info.UTC_HourStatus = cNow.GetHour();
		info.UTC_Minute = info.UTC_MinuteStatus = cNow.GetMinute();
		info.UTC_Second = info.UTC_SecondStatus = cNow.GetSecond();
		return info;
	}

	static MessageData messageData(String sText)
	{
		MessageData data = new MessageData();
		data.sMessage = sText;
		return data;
	}

	static void insert(MessageInfo info, MessageData data, Runnable rAfter)
	{
		int iRef = nextRef();
		m_mapInserts.put(iRef, rAfter);
		itfStorage.IStorageInsertMessage(iRef, m_sUser, info, data);
	}

	static void inserted(int iRef, int iResult)
	{
		m_mapAnswers.put(iRef, new Object[] { iResult });
		Runnable rAfter = m_mapInserts.get(iRef);
		if (rAfter != null && iResult == 0)
			post(rAfter);
		m_mapInserts.remove(iRef);
		m_setRequests.remove(iRef);
	}

	static void updateStatus(long[] alIds, int iStatus, UtcDate cTime, int iError, String sError)
	{
		int iRef = nextRef();
		m_setRequests.add(iRef);
		itfStorage.IStorageUpdateMessageStatus(iRef, m_sUser, alIds, iStatus, cTime, iError, sError);
	}

	static void sendText(long lId, String sOtherParty, String sText)
	{
		insert(messageInfo(lId, sOtherParty, true, 1), messageData(sText), () -> deliver(lId, sOtherParty));
	}

	static void deliver(long lId, String sOtherParty)
	{
		UtcDate cNow = new UtcDate();
		if (!isUser(sOtherParty))
		{
			updateStatus(new long[] { lId }, 0, cNow, SESSION_USER_NOT_FOUND, "User not found");
			itfChat.IChatMessageDeliveryFailed(lId, SESSION_USER_NOT_FOUND, "User not found");
			return;
		}
		updateStatus(new long[] { lId }, 2, cNow, 0, null);
		itfChat.IChatMessageDelivering(lId, cNow);
		updateStatus(new long[] { lId }, 3, cNow, 0, null);
		itfChat.IChatMessageDelivered(lId, cNow);
		m_mapUnread.computeIfAbsent(sOtherParty, s -> new ArrayList<Long>()).add(lId);
	}

	/**
	 * Starts a chat request (cAsk calls itfStorage under the ref it is given): the app's Storage
	 * result for it goes to IChat under the same ref, and answer(ref) keeps it.
	 */
	public static int request(IntConsumer cAsk)
	{
		int iRef = nextRef();
		if (m_cWorker != null)
			m_setRequests.add(iRef);
		post(() -> cAsk.accept(iRef));
		return iRef;
	}

	/** The app's Storage result for iRef (Result id, then its data); rAfter runs if iRef was still asked. */
	static void answered(int iRef, Runnable rAfter, Object... aoResult)
	{
		m_mapAnswers.put(iRef, aoResult);
		if (rAfter != null && m_setRequests.contains(iRef))
			post(rAfter);
		m_setRequests.remove(iRef);
	}

	/** The app's last Storage answer to request iRef: its Storage.Result id, then its data; or null. */
	public static Object[] answer(int iRef)
	{
		return m_mapAnswers.get(iRef);
	}

	static void cancel(int iRef)
	{
		m_setRequests.remove(iRef);
		post(() -> itfStorage.IStorageCancel(iRef));
	}

	// ---- test hooks: the service's other users ----

	/** Registers a number as a user of the service (a peer). */
	public static void addUser(String sNumber)
	{
		m_mapUsers.putIfAbsent(sNumber, "");
	}

	/** The verification code last sent by SMS. */
	public static String verificationCode()
	{
		return m_sCode;
	}

	/** The user signed in now, or null. */
	public static String signedIn()
	{
		return m_sUser;
	}

	/** The numbers of the contact list the app last sent. */
	public static String[] contactNumbers()
	{
		return m_asContactNumbers;
	}

	/** The push token the app last handed to the engine, or null. */
	public static String pushToken()
	{
		return m_sPushToken;
	}

	/** The invitations the app sent: "type to from", e.g. "invitationTypeSms +31612345678 +31687654321". */
	public static List<String> invitations()
	{
		return m_listInvitations;
	}

	/** A user calls the signed-in user. */
	public static void callIn(String sFrom)
	{
		addUser(sFrom);
		post(() -> sessionIn(sFrom));
	}

	/** The called user answers the outgoing P2P call. */
	public static void peerAnswer()
	{
		post(() -> {
			if (!m_bSessionIncoming)
				sessionAccepted(m_iSessionRef);
		});
	}

	/** The other party hangs up the call or P2P session in progress. */
	public static void peerHangUp()
	{
		post(() -> {
			if (m_sCallNumber != null)
			{
				itfCallControl.End(m_iCallRef, END_NORMAL);
				hangUp(m_iCallRef);
			}
			else if (m_sSessionPeer != null)
			{
				SessionResult eResult = m_bSessionConnected ? SessionResult.Unspecified : (m_bSessionIncoming ? SessionResult.Missed : SessionResult.Reject);
				itfP2P.IP2PEndSession(m_iSessionRef, SessionType.sessionTypeCall, m_sSessionPeer, eResult, "");
				sessionEnded(m_iSessionRef, m_bSessionConnected ? SessionResult.Accepted : eResult);
			}
		});
	}

	/** A user sends the signed-in user a chat message. */
	public static void messageIn(String sFrom, String sText)
	{
		addUser(sFrom);
		post(() -> {
			if (m_sUser == null)
			{
				System.out.println("[stand-in] message from " + sFrom + " not delivered: not signed in");
				return;
			}
			MessageInfo info = messageInfo(UUID.randomUUID().getMostSignificantBits(), sFrom, false, 5);
			MessageData data = messageData(sText);
			insert(info, data, () -> itfChat.IChatMessage(info, data, false, false));
		});
	}

	/** The peer reads the messages delivered to it. */
	public static void peerRead(String sPeer)
	{
		post(() -> {
			List<Long> listIds = m_mapUnread.remove(sPeer);
			if (listIds == null)
				return;
			long[] alIds = new long[listIds.size()];
			for (int i = 0; i < alIds.length; i++)
				alIds[i] = listIds.get(i);
			UtcDate cNow = new UtcDate();
			updateStatus(alIds, 4, cNow, 0, null);
			itfChat.IChatMessageRead(alIds, cNow);
		});
	}
}
