/*
 * Drives the whole app under Robolectric and checks its push registration and messages, alerts,
 * reaction to connectivity changes, storage of the engine's settings, event log and menu exit.
 * Each test resets the engine, starts the app and usually signs in first, then sends system
 * broadcasts or engine requests and checks the engine's state, started services, sent broadcasts,
 * front screen and event database. Helpers build push broadcasts from key-value extras, take
 * started services one at a time, count user-state broadcasts, run code on the engine's thread and
 * report its failures, and wait on the event log by writing a marker row.
 */
package solredor.Scydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CApplicationInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CProxyAddress;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CSetting;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CWellKnownAddress;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Engine;

/**
 * Push (C2DM), alerts, connectivity changes, the engine's settings, the event log and exit, run from
 * the app's start with the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsJobsTest {
	/**
	 * The test expects sign-in to turn the national number typed on the Sign-in screen into this
	 * full form, using the SIM country set in setUp.
	 */
	private static final String USER = "+31612345678";
	/**
	 * Action of the service intent the app starts to ask for a push registration; tests compare
	 * the actions of started services with it.
	 */
	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

	private AppDriver d;
	private ScydoApplication app;

	@Before
	public void setUp() {
		Engine.reset();
		d = new AppDriver();
		app = d.app();
		// The permission and the SIM country are set before any screen starts, because sign-in
		// completes the typed number from the country.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
	}

	@After
	public void tearDown() {
		// Waiting for the engine after Stop lets its queued work finish before the next test
		// resets it.
		app.Stop();
		Engine.awaitIdle();
	}

	/** Starts the app and signs in on the Welcome and Sign-in screens. */
	private ScydoTabs startSignedIn() {
		d.start().findViewById(R.id.WelcomeButtonSignIn).performClick();
		Activity signIn = d.settle();
		((EditText) signIn.findViewById(R.id.SignInEditTextPhoneNumber)).setText("612345678");
		((EditText) signIn.findViewById(R.id.SignInEditTextPassword)).setText("secret");
		signIn.findViewById(R.id.SignInButtonSignIn).performClick();
		d.settle();
		// All three checks must hold: the app's state, the engine's signed-in user and the tabs in
		// front; the cast below relies on the instanceof check.
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());
		assertEquals(USER, Engine.signedIn());
		assertTrue(d.front() instanceof ScydoTabs);
		return (ScydoTabs) d.front();
	}

	/** Delivers a broadcast the way the system would (to the receivers the manifest declares). */
	private void c2dm(String sAction, String... asExtras) {
		// The action is this prefix plus sAction, so "REGISTRATION" and "RECEIVE" become the two
		// push actions; the category is the app's package, as the system's push broadcasts carry.
		Intent intent = new Intent("com.google.android.c2dm.intent." + sAction);
		intent.addCategory("solredor.Scydo");
		// Extras are read as key, value pairs, so ("type", "alert", "info", "x") gives type=alert
		// and info=x; an odd count throws on the last key.
		for (int i = 0; i < asExtras.length; i += 2)
			intent.putExtra(asExtras[i], asExtras[i + 1]);
		app.sendBroadcast(intent);
		// Settling after sending lets receivers, and any screen they open, run before the caller
		// asserts.
		d.settle();
	}

	private String nextServiceAction() {
		// Robolectric removes each started service from its queue as it is read, so successive
		// calls see successive starts; null means nothing was started since the last read.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getAction();
	}

	private static void awaitToken(String sToken) throws InterruptedException {
		// Polls every 10 ms for at most 500 rounds, about 5 s, because the stored id reaches the
		// engine off the test thread; on timeout the assert fails showing the actual token.
		for (int i = 0; i < 500 && !sToken.equals(Engine.pushToken()); i++)
			Thread.sleep(10);
		assertEquals(sToken, Engine.pushToken());
	}

	private int count(String sAction, String sExtra, int iValue) {
		int iCount = 0;
		// Scans every broadcast sent since the test began; the default -1 makes intents without
		// the extra never match unless iValue is -1.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (sAction.equals(intent.getAction()) && intent.getIntExtra(sExtra, -1) == iValue)
				iCount++;
		return iCount;
	}

	private int loggingOns() {
		// Tests take this count before an action and compare it after, so one more means exactly
		// one new log-on attempt.
		return count("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", "solredor.Scydo.Value.CURRENT_USER_STATE", UserState.LoggingOn.getId());
	}

	/** The event texts in the app's database, newest first, once all so far are written; sText among them. */
	private List<String> eventsUpTo(String sText) throws InterruptedException {
		// A unique row written after everything the caller waits for; once it is read back, all
		// earlier rows are taken to be written too, which relies on rows being written in order.
		String sMark = "mark " + System.nanoTime();
		EventDbs.instance.Add(EventDbs.EventType.Unspecified, sMark);
		List<String> list = new ArrayList<String>();
		// Re-reads the newest 200 rows every 10 ms for at most 500 rounds; if the marker never
		// shows, the assert below fails listing what was read.
		for (int i = 0; i < 500 && !list.contains(sMark); i++) {
			Thread.sleep(10);
			list.clear();
			for (EventDbs.Event e : EventDbs.instance.GetEvents(200))
				list.add(e.Info);
		}
		// The marker is dropped so callers see only the app's rows, still newest first, so index
		// i-1 is the row written just after row i.
		list.remove(sMark);
		assertTrue(sText + " in " + list, list.contains(sText));
		return list;
	}

	/** Runs the requests on the engine's thread, as the engine makes them; a failure fails the test. */
	private static void engine(Runnable r) {
		// A one-element array lets the lambda hand a throwable out; catching Throwable also keeps
		// an AssertionError raised inside r, which would otherwise stay on the engine's thread.
		Throwable[] at = new Throwable[1];
		Engine.post(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				at[0] = t;
			}
		});
		// The wait comes before reading at[0], so r has finished and its failure, if any, is
		// visible.
		Engine.awaitIdle();
		if (at[0] != null)
			throw new AssertionError(at[0]);
	}

	private void exitFromMenu() {
		ScydoTabs tabs = d.find(ScydoTabs.class);
		// The tabs fill the menu themselves, so menu_exit is the real item and the selection goes
		// through the same handler as a tap; nothing is settled here, so callers settle or idle
		// afterwards.
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		tabs.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
	}

	// ---- push registration ----

	@Test
	public void pushRegistrationHandsTheIdToTheEngineAndReusesIt() throws Exception {
		// On a first start with no stored id the app starts a REGISTER service carrying sender and
		// app extras, and the engine has no token until the reply arrives.
		startSignedIn();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(REGISTER, register.getAction());
		assertNotNull(register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));
		assertNull(Engine.pushToken());

		c2dm("REGISTRATION", "registration_id", "reg-1");
		// The id is with the engine as soon as the broadcast has settled, with no waiting.
		assertEquals("reg-1", Engine.pushToken());

		// Exit and start again: the stored id of this version is handed on at once, nothing registers.
		exitFromMenu();
		d.settle();
		// Resetting clears the engine's token, so awaitToken below proves that the stored id was
		// handed over again.
		Engine.reset();
		d.start();
		d.settle();
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());
		awaitToken("reg-1");
		// Null means the start began no REGISTER service.
		assertNull(nextServiceAction());

		// A new version of the app registers again.
		exitFromMenu();
		d.settle();
		// Changing the installed versionName makes the stored id belong to another version, so the
		// next start registers again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		d.start();
		assertEquals(REGISTER, nextServiceAction());
	}

	@Test
	public void registrationErrorRetriesWithBackOff() throws Exception {
		startSignedIn();
		assertEquals(REGISTER, nextServiceAction());

		// After an error nothing is started at once; the first retry comes after 1000 ms, and
		// after a second error the retry comes only after 2000 ms, so the delay doubles.
		c2dm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertNull(nextServiceAction());
		d.advance(1000);
		assertEquals(REGISTER, nextServiceAction());

		c2dm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		d.advance(1000);
		assertNull(nextServiceAction());
		d.advance(1000);
		assertEquals(REGISTER, nextServiceAction());

		c2dm("REGISTRATION", "registration_id", "reg-2");
		assertEquals("reg-2", Engine.pushToken());
	}

	@Test
	public void registrationCancelledByExitRegistersAgainWhenAsked() throws Exception {
		startSignedIn();
		assertEquals(REGISTER, nextServiceAction());
		exitFromMenu();
		d.settle();

		// The engine asks late, after the exit cancelled the registration: it is sent again.
		app.IUserAccountGetPushToken();
		assertEquals(REGISTER, nextServiceAction());
		c2dm("REGISTRATION", "registration_id", "reg-3");

		// The id received after the exit was stored, so the next start hands it to the engine.
		Engine.reset();
		d.start();
		awaitToken("reg-3");
	}

	// ---- push messages and alerts ----

	@Test
	public void pushMessagesWakeTheEngineAndAlert() throws Exception {
		startSignedIn();
		// The engine is running: the wake-up asks it to reconnect fast.
		c2dm("RECEIVE", "type", "wakeup");
		List<String> listEvents = eventsUpTo("Push wakeup with null");
		// The list is newest first, so the row just before the push row is the one written right
		// after it; no info extra was sent, hence "with null".
		assertEquals("FastReconnect issued", listEvents.get(listEvents.indexOf("Push wakeup with null") - 1));
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());

		// "Alert" here and "alert" below both open the alert screen; ask=true shows the OK button
		// and the screen stays until it is pressed.
		c2dm("RECEIVE", "type", "Alert", "info", "Your credit is low", "ask", "true");
		Activity alert = d.front();
		assertTrue(alert instanceof AlertActivity);
		assertEquals("Your credit is low", ((TextView) alert.findViewById(R.id.ScydoAlertMessage)).getText().toString());
		View ok = alert.findViewById(R.id.ScydoAlertOk);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		d.settle();
		assertFalse(d.front() instanceof AlertActivity);

		// No answer asked: the alert closes by itself after 5 s.
		c2dm("RECEIVE", "type", "alert", "info", "Maintenance tonight");
		alert = d.front();
		assertTrue(alert instanceof AlertActivity);
		assertEquals(View.GONE, alert.findViewById(R.id.ScydoAlertOk).getVisibility());
		// 4900 ms keeps the alert open and 5100 ms closes it, bracketing the 5 s timeout.
		d.advance(4900);
		assertTrue(d.front() instanceof AlertActivity);
		d.advance(200);
		assertFalse(d.front() instanceof AlertActivity);
	}

	@Test
	public void wakeupAfterExitRestartsTheEngine() throws Exception {
		startSignedIn();
		exitFromMenu();
		d.settle();
		assertNull(Engine.signedIn());

		// A push with no extras after the exit starts the app again and signs in with the stored
		// account.
		c2dm("RECEIVE");
		assertTrue(app.IsStarted());
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());
		assertEquals(USER, Engine.signedIn());
	}

	@Test
	public void unknownPushAndEmptyAlertAreOnlyLogged() throws Exception {
		startSignedIn();
		int iLogons = loggingOns();
		Activity front = d.front();
		// An unknown type adds no LoggingOn broadcast and opens no screen; it only writes "Push
		// <type> with <info>" to the event log.
		c2dm("RECEIVE", "type", "promo", "info", "50% off");
		assertEquals(iLogons, loggingOns());
		assertEquals(front, d.front());
		eventsUpTo("Push promo with 50% off");
		// An alert without text closes at once.
		c2dm("RECEIVE", "type", "alert", "info", "");
		assertEquals(front, d.front());
	}

	// ---- connectivity ----

	private void network(int iType) {
		// The same CONNECTED info is set as the active network and sent as the broadcast extra, so
		// code reading either sees one type; only the main looper is idled, so callers settle for
		// the rest.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, iType, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectivityChangeReconnectsAndBlocksCallsUntilLoggedOn() throws Exception {
		ScydoTabs tabs = startSignedIn();
		// The tab at index 4 holds the status view that shows the connection type.
		tabs.getTabHost().setCurrentTab(4);
		d.settle();
		TextView internet = (TextView) tabs.getCurrentActivity().findViewById(R.id.StatusTextViewInternet);
		assertEquals("Mobile", internet.getText().toString());
		int iLogons = loggingOns();

		// Wi-Fi comes: the engine is asked to reconnect; calls are refused until it has logged on again.
		GarleLin.CLock.getInstance().myLock();
		try {
			network(ConnectivityManager.TYPE_WIFI);
			app.StartCall("+31201234567");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Call failed. Please wait and try again.", ShadowToast.getTextOfLatestToast());
		} finally {
			GarleLin.CLock.getInstance().myUnlock();
		}
		d.settle();
		// Exactly one new log-on attempt after the Wi-Fi change.
		assertEquals(iLogons + 1, loggingOns());
		assertEquals("WiFi", internet.getText().toString());
		app.StartCall("+31201234567");
		d.settle();
		// The call's state is Ended once it has settled.
		assertEquals(ScydoApplication.ECallState.Ended, app.getCurrentCallState());
		eventsUpTo("ReconnectRequest issued");
		// Goes back until the tabs are in front again, closing screens the call opened.
		while (d.front() != tabs)
			d.back();
		// Minus one makes each following check a plain step: with a count of 5, iLogons is 4,
		// mobile expects 5 (no new attempt), Wi-Fi 6 and mobile with a connection open 7.
		iLogons = loggingOns() - 1;

		// Mobile data with nothing open: no reconnect, but the type is mobile, and Wi-Fi again reconnects.
		network(ConnectivityManager.TYPE_MOBILE);
		d.settle();
		assertEquals("Mobile", internet.getText().toString());
		assertEquals(ScydoApplication.EInternetConnectionType.Mobile, app.getInternetConnectionType());
		assertEquals(iLogons + 1, loggingOns());
		network(ConnectivityManager.TYPE_WIFI);
		d.settle();
		assertEquals(iLogons + 2, loggingOns());

		// Mobile data while the engine has a connection open: reconnect.
		java.net.DatagramSocket peer = new java.net.DatagramSocket();
		try {
			engine(() -> Engine.itfConnections.IConnectionsStartUdpConnection(900, "127.0.0.1", peer.getLocalPort()));
			network(ConnectivityManager.TYPE_MOBILE);
			d.settle();
			assertEquals(iLogons + 3, loggingOns());
			eventsUpTo("ReconnectRequest issued. Current connectiontype{0}");
		} finally {
			peer.close();
		}
	}

	// ---- engine settings ----

	@Test
	public void engineSettingsAreKeptInEncryptedFilesAcrossARestart() throws Exception {
		// A phone whose settings go to the encrypted files.
		ShadowBuild.setModel("GT-I9000");
		app.Stop();
		startSignedIn();
		final byte[] abKey = "engine-key".getBytes();
		final IConfigurationStorage itf = Engine.itfConfigurationStorage;
		final CUniqueNr cNr = new CUniqueNr();
		engine(() -> {
			assertTrue(itf.IConfigurationStorageGetUniqueNr(cNr));
			itf.IConfigurationStorageStoreProxyIpAddressArray(abKey, new CProxyAddress[] { proxy("10.0.0.1", 443), proxy("10.0.0.2", 8443) });
			itf.IConfigurationStorageStoreWellKnownIpAddressArray(new byte[0], "stun", new CWellKnownAddress[] { wellKnown("192.0.2.1", 3478), wellKnown("192.0.2.2", 3479) });
			itf.IConfigurationStorageStoreWellKnownIpAddressArray(abKey, "relay", new CWellKnownAddress[] { wellKnown("198.51.100.7", 5000) });
			CSetting cSetting = new CSetting();
			cSetting.sKey = "codec";
			cSetting.sValue = "speex";
			itf.IConfigurationStorageSettingSet(abKey, cSetting);
		});
		// ISO-8859-1 maps every byte to a character, so a missing IP text shows the address is not
		// kept as plain text.
		String sFile = new String(Files.readAllBytes(new File(app.getFilesDir(), "ScydoProxies").toPath()), "ISO-8859-1");
		assertFalse(sFile.contains("10.0.0.1"));
		assertTrue(new File(app.getFilesDir(), "ScydoAccount").exists());

		// Exit and start again: everything is read back from the files.
		exitFromMenu();
		d.settle();
		d.start();
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());
		assertEquals(USER, Engine.signedIn());
		final IConfigurationStorage itf2 = Engine.itfConfigurationStorage;
		final List<CProxyAddress> listProxies = new ArrayList<CProxyAddress>();
		final List<CWellKnownAddress> listStun = new ArrayList<CWellKnownAddress>(), listRelay = new ArrayList<CWellKnownAddress>();
		final CSetting cSetting = new CSetting();
		final CUniqueNr cNr2 = new CUniqueNr();
		final CApplicationInfo cInfo = new CApplicationInfo();
		engine(() -> {
			itf2.IConfigurationStorageLoadProxyIpAddressArray(abKey, listProxies);
			// Each list is read back with the same key it was stored with.
			itf2.IConfigurationStorageLoadWellKnownIpAddressArray(new byte[0], "stun", listStun);
			itf2.IConfigurationStorageLoadWellKnownIpAddressArray(abKey, "relay", listRelay);
			cSetting.sKey = "codec";
			assertTrue(itf2.IConfigurationStorageSettingGet(abKey, cSetting));
			itf2.IConfigurationStorageGetUniqueNr(cNr2);
			itf2.IConfigurationStorageGetApplicationInfo(cInfo);
			assertEquals(IConfigurationStorage.Language.EN, itf2.IConfigurationStorageGetLanguage());
			// Both sides are cast to int, so the truncated values compare within 60000 ms.
			assertEquals((int) System.currentTimeMillis(), itf2.IConfigurationStorageGetMsTimestamp(), 60000);
		});
		assertEquals(2, listProxies.size());
		assertEquals("10.0.0.1", listProxies.get(0).sIpAddress);
		assertEquals(443, listProxies.get(0).iPortNr);
		assertEquals("10.0.0.2", listProxies.get(1).sIpAddress);
		assertEquals(8443, listProxies.get(1).iPortNr);
		// The SSL name comes from proxy(), which prefixes the IP with "ssl-".
		assertEquals("ssl-10.0.0.2", listProxies.get(1).sSslServiceName);
		assertEquals(2, listStun.size());
		assertEquals("192.0.2.2", listStun.get(1).sIpAddress);
		assertEquals(3479, listStun.get(1).iPortNr);
		assertEquals(1, listRelay.size());
		assertEquals("198.51.100.7", listRelay.get(0).sIpAddress);
		assertEquals("speex", cSetting.sValue);
		// The unique number survives the restart unchanged.
		assertEquals(cNr.sNumber, cNr2.sNumber);
		assertEquals("Android Scydo", cInfo.sApplicationDescription);
		assertEquals(1, cInfo.iMajor);
	}

	@Test
	public void shorterAndClearedAddressListsLeaveNoOldEntries() throws Exception {
		startSignedIn();
		final IConfigurationStorage itf = Engine.itfConfigurationStorage;
		final byte[] abNoKey = new byte[0];
		final int[] aiSizes = new int[6];
		final String[] asFirst = new String[2];
		engine(() -> {
			itf.IConfigurationStorageStoreProxyIpAddressArray(abNoKey, new CProxyAddress[] { proxy("10.0.0.1", 443), proxy("10.0.0.2", 443), proxy("10.0.0.3", 443) });
			itf.IConfigurationStorageStoreWellKnownIpAddressArray(abNoKey, "stun", new CWellKnownAddress[] { wellKnown("192.0.2.1", 1), wellKnown("192.0.2.2", 2) });
			aiSizes[0] = proxies(itf).size();
			aiSizes[1] = wellKnowns(itf).size();
			itf.IConfigurationStorageStoreProxyIpAddressArray(abNoKey, new CProxyAddress[] { proxy("10.0.0.9", 80) });
			itf.IConfigurationStorageStoreWellKnownIpAddressArray(abNoKey, "stun", new CWellKnownAddress[] { wellKnown("192.0.2.9", 9) });
			aiSizes[2] = proxies(itf).size();
			aiSizes[3] = wellKnowns(itf).size();
			asFirst[0] = proxies(itf).get(0).sIpAddress;
			asFirst[1] = wellKnowns(itf).get(0).sIpAddress;
			// The engine clears a list by storing null.
			itf.IConfigurationStorageStoreProxyIpAddressArray(abNoKey, null);
			itf.IConfigurationStorageStoreWellKnownIpAddressArray(abNoKey, "stun", null);
			aiSizes[4] = proxies(itf).size();
			aiSizes[5] = wellKnowns(itf).size();
		});
		// All six sizes in one string make a failure show every step: 3 and 2 stored, 1 and 1
		// after shorter lists, 0 and 0 after null; a leftover old entry would show as a larger
		// number.
		assertEquals("3 2 1 1 0 0", aiSizes[0] + " " + aiSizes[1] + " " + aiSizes[2] + " " + aiSizes[3] + " " + aiSizes[4] + " " + aiSizes[5]);
		// The first entry is the new one, not left over from the longer list.
		assertEquals("10.0.0.9", asFirst[0]);
		assertEquals("192.0.2.9", asFirst[1]);
	}

	/**
	 * Loads into a fresh list; the tests call it only inside engine(...).
	 */
	private static List<CProxyAddress> proxies(IConfigurationStorage itf) {
		List<CProxyAddress> list = new ArrayList<CProxyAddress>();
		itf.IConfigurationStorageLoadProxyIpAddressArray(new byte[0], list);
		return list;
	}

	private static List<CWellKnownAddress> wellKnowns(IConfigurationStorage itf) {
		List<CWellKnownAddress> list = new ArrayList<CWellKnownAddress>();
		itf.IConfigurationStorageLoadWellKnownIpAddressArray(new byte[0], "stun", list);
		return list;
	}

	/**
	 * The SSL name is derived from the IP, so proxy("a", 443) gets "ssl-a", which the restart test
	 * checks.
	 */
	private static CProxyAddress proxy(String sIp, int iPort) {
		CProxyAddress c = new CProxyAddress();
		c.sIpAddress = sIp;
		c.iPortNr = iPort;
		c.sSslServiceName = "ssl-" + sIp;
		return c;
	}

	private static CWellKnownAddress wellKnown(String sIp, int iPort) {
		CWellKnownAddress c = new CWellKnownAddress();
		c.sIpAddress = sIp;
		c.iPortNr = iPort;
		return c;
	}

	// ---- event log ----

	@Test
	public void eventLogShowsTheAppsEventsLive() throws Exception {
		ScydoTabs tabs = startSignedIn();
		// The tab at index 3 is the numpad; long-pressing plus then delete opens the event log.
		tabs.getTabHost().setCurrentTab(3);
		d.settle();
		Activity numpad = tabs.getCurrentActivity();
		assertTrue(numpad instanceof NumpadActivity);
		eventsUpTo("Voip base is Started");
		numpad.findViewById(R.id.imagebuttonplus).performLongClick();
		numpad.findViewById(R.id.imagebuttondelete).performLongClick();
		d.settle();
		EventLog log = (EventLog) d.front();
		ListView list = log.getListView();
		int iRows = list.getAdapter().getCount();
		assertTrue(iRows > 0);

		// The push is logged, and the open list should grow by one, newest at position 0, while
		// the main looper is idled every 10 ms.
		c2dm("RECEIVE", "type", "alert-me", "info", "x");
		for (int i = 0; i < 500 && list.getAdapter().getCount() == iRows; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(iRows + 1, list.getAdapter().getCount());
		assertEquals("Push alert-me with x", ((EventDbs.Event) list.getAdapter().getItem(0)).Info);
	}

	@Test
	public void eventLogWhoseReadFailsStartsEmptyAndStillShowsNewEvents() throws Exception {
		d.start();
		eventsUpTo("Application creation");
		// The stored events cannot be read (their table is gone), so GetEvents gives null.
		app.openOrCreateDatabase("scydoDbs", 0, null).execSQL("DROP TABLE events");
		ListView list = ((EventLog) d.start(new Intent(app, EventLog.class))).getListView();
		assertEquals(0, list.getAdapter().getCount());
		EventDbs.instance.Add(EventDbs.EventType.Phone, "after");
		for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("after", ((EventDbs.Event) list.getAdapter().getItem(0)).Info);
	}

	@Test
	public void eventLogIsPrunedToAboutTheNewestHundred() throws Exception {
		d.start();
		for (int i = 0; i < 300; i++)
			EventDbs.instance.Add(EventDbs.EventType.Phone, "event " + i);
		List<String> list = eventsUpTo("event 299");
		int iCount = EventDbs.instance.GetEvents(1000).size();
		// A range, not an exact count, is what the test holds the pruning to; of 300 rows between
		// 100 and 151 remain, and the newest stays first.
		assertTrue("rows " + iCount, iCount >= 100 && iCount <= 151);
		assertEquals("event 299", list.get(0));
	}

	// ---- exit ----

	@Test
	public void menuExitStopsTheEngineAndClosesTheApp() throws Exception {
		ScydoTabs tabs = startSignedIn();
		ScydoEntry entry = d.find(ScydoEntry.class);
		assertNotNull(entry);
		exitFromMenu();
		// Only the main looper is idled, not settled, so a finishing entry screen shows it closed
		// on the engine's stop, not by coming to the front.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.isFinishing());
		// ScydoEntry closes on the engine's stop, not only when it comes to the front again.
		assertTrue(entry.isFinishing());
		d.settle();
		// The message lists any screens still open.
		assertTrue(d.screens().toString(), d.screens().isEmpty());
		assertFalse(app.IsStarted());
		assertNull(Engine.signedIn());
		assertEquals(ScydoApplication.EVCCBState.Stopped, app.getVCCBState());
	}
}
