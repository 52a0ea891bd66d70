/*
 * Robolectric tests that drive the example application end to end. Each test resets Engine, starts
 * the ExampleTabs activity through AppDriver, and checks what the app controls report or broadcast
 * after d.settle lets pending work finish. The controls are fields of the application, and
 * broadcasts are read back from the shadow application in the order they were sent. tearDown stops
 * the application so the next test does not inherit a running one.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CProxyAddress;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CSetting;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CWellKnownAddress;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import example.ExampleApplication;
import example.ExampleTabs;
import solredor.Scydo.AppDriver;
import solredor.Scydo.R;
import standin.Engine;
import standin.ShadowConnections;

/**
 * The library's VCCB, user, tab, configuration and connectivity jobs, through the example app
 * (example/) and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleAppTest {
	/**
	 * A number in the +31 form that hasValidPrefix accepts for ISO code 528.
	 */
	static final String USER = "+31612345678";

	private ExampleApplication app;
	private AppDriver d;
	private ExampleTabs tabs;

	@Before
	public void setUp() {
		// Reset before the app starts, so engine state from an earlier test is not seen.
		Engine.reset();
		app = (ExampleApplication) RuntimeEnvironment.getApplication();
		d = new AppDriver();
		// Starting the tabs activity is what starts the app's VCCB, as the first test checks.
		tabs = (ExampleTabs) d.start(new Intent(app, ExampleTabs.class));
	}

	@After
	public void tearDown() {
		app.Stop();
	}

	/**
	 * Collects the int extra of every broadcast with the given action, oldest first, with -1 where
	 * the extra is absent; the list covers the whole test, not just the last step.
	 */
	static List<Integer> extras(String sAction, String sExtra) {
		List<Integer> list = new ArrayList<Integer>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (sAction.equals(i.getAction()))
				list.add(i.getIntExtra(sExtra, -1));
		return list;
	}

	private void signIn(String sUser, String sPassword) {
		// The account change alone does not wait; settle runs the logon through to its result.
		app.mUserControl.SetChangedUserAccount(sUser, sPassword);
		d.settle();
	}

	private boolean[] enabledTabs() {
		boolean[] ab = new boolean[5];
		// Reads only the first five tab views; the tab widget is expected to have at least that
		// many.
		for (int i = 0; i < 5; i++)
			ab[i] = tabs.getTabWidget().getChildTabViewAt(i).isEnabled();
		return ab;
	}

	// ---- AppVCCBControl ----

	@Test
	public void vccbStartsWithTheTabsAndStopsOnExit() {
		assertEquals(VCCBControl.EVCCBState.Started, app.mVCCBControl.GetVCCBState());
		assertSame(app, Engine.itfUserAccount);
		// Starting the tabs has already sent two VCCB state broadcasts, with values 1 and 2.
		assertEquals(Arrays.asList(1, 2), extras(VCCBControl.BROADCASTID_VCCB_STATE, VCCBControl.VALUE_CURRENT_VCCB_STATE));

		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_numpad_exit));
		// Runs the work the exit posted to the main thread before the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		// Exit adds two more state broadcasts after the first two.
		assertEquals(Arrays.asList(1, 2, 3, 4), extras(VCCBControl.BROADCASTID_VCCB_STATE, VCCBControl.VALUE_CURRENT_VCCB_STATE));
		assertFalse(app.IsStarted());
		// Stopping also clears the user-account callback Engine held.
		assertNull(Engine.itfUserAccount);
		assertTrue(tabs.isFinishing());
	}

	// ---- AppUserControl ----

	@Test
	public void signInBalanceSignOutAndStoredAccount() {
		signIn(USER, "secret");
		assertEquals(UserState.LoggedOn, app.mUserControl.GetCurrentUserState());
		assertEquals(USER, app.mUserControl.GetCurrentAccountInfo().sUserName);
		assertEquals("Balance: EUR 0.00", app.mUserControl.GetUserBalanceInformation());
		// Credit 250 shows as EUR 2.50, two places after the point.
		Engine.setCredit(USER, 250);
		d.settle();
		assertEquals("Balance: EUR 2.50", app.mUserControl.GetUserBalanceInformation());

		// The engine logs the stored account on again after a restart.
		app.Stop();
		// Restart without signing in again, so the stored account is used.
		app.Start();
		d.settle();
		assertEquals(USER, Engine.signedIn());
		assertEquals(UserState.LoggedOn, app.mUserControl.GetCurrentUserState());

		app.mUserControl.SignOut();
		d.settle();
		assertEquals(UserState.LoggedOff, app.mUserControl.GetCurrentUserState());
		// Signed out, the balance text is empty.
		assertEquals("", app.mUserControl.GetUserBalanceInformation());
		// StartSignIn with only the user name returns 0 and logs on with the password kept from
		// before.
		assertEquals(0, app.mUserControl.StartSignIn(USER));
		d.settle();
		assertEquals(UserState.LoggedOn, app.mUserControl.GetCurrentUserState());

		app.mUserControl.SignOut();
		signIn(USER, "wrong");
		// A wrong password ends in LoggedOnFailed, not LoggedOff.
		assertEquals(UserState.LoggedOnFailed, app.mUserControl.GetCurrentUserState());
	}

	@Test
	public void createUserAndVerify() {
		String sNew = "+31687654321";
		// 528 is the code GetIsoCode returns for "nl" in the country test.
		app.mUserControl.CreateMVUser(267, 1, 10, sNew, "pw", 528, "new@example.org");
		d.settle();
		assertEquals(UserControl.ECreationState.Asking_Validate_Code, app.mUserControl.GetCreationState());
		String sCode = Engine.verificationCode();

		// A changed code is refused, and the state stays at asking.
		app.mUserControl.CheckVerificationCode("x" + sCode);
		d.settle();
		assertEquals(UserControl.ECreationState.Asking_Validate_Code, app.mUserControl.GetCreationState());

		app.mUserControl.RequestNewVerificationCode();
		d.settle();
		// The creation broadcast carries the result of the new-code request.
		assertTrue(lastCreation().getBooleanExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", false));
		assertEquals(UserControl.ECreationState.Asking_Validate_Code, app.mUserControl.GetCreationState());

		// The code is read again, since a new one was just requested.
		app.mUserControl.CheckVerificationCode(Engine.verificationCode());
		d.settle();
		assertEquals(UserControl.ECreationState.Created, app.mUserControl.GetCreationState());
		// Completing creation also signs the new user in.
		assertEquals(sNew, Engine.signedIn());
		assertEquals(UserState.LoggedOn, app.mUserControl.GetCurrentUserState());
	}

	private Intent lastCreation() {
		// Latest CREATION broadcast, or null when none was sent.
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("solredor.MobileVoip.BroadCastId.CREATION".equals(i.getAction()))
				last = i;
		return last;
	}

	@Test
	public void providerListSortedAndCancelled() {
		// Null until the list has been fetched once; settle lets the fetch finish.
		assertNull(app.mUserControl.getAllProviders());
		d.settle();
		List<UserControl.CProvider> list = app.mUserControl.getAllProviders();
		// The first two entries come in description order.
		assertEquals("Callback", list.get(0).sDescription);
		assertEquals("Voip out", list.get(1).sDescription);
		assertEquals(268, list.get(0).iWxxProduct);

		// Cancelled before the engine can answer.
		CLock.getInstance().myLock();
		app.mUserControl.refreshAllProviders();
		app.mUserControl.CancelGetProviderList();
		CLock.getInstance().myUnlock();
		d.settle();
		assertEquals(UserControl.EProviderListState.Idle, app.mUserControl.GetProviderListState());
		// Every list-state broadcast of both fetches, in order.
		assertEquals(Arrays.asList(1, 2, 1, 0), extras("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", "solredor.MobileVoip.Value.PROVIDER_LIST_STATE"));
	}

	@Test
	public void autoLoginAddressOpensTheBrowser() {
		signIn(USER, "secret");
		// Run twice so a second request also gets its own address and activity.
		for (int i = 0; i < 2; i++) {
			app.mUserControl.OpenWebsite();
			// awaitIdle waits for the engine's own work rather than the main looper.
			Engine.awaitIdle();
			// getNextStartedActivity removes the intent it returns, so each pass checks a new one.
			Intent browser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://127.0.0.1:8080/account?user=" + USER, browser.getDataString());
		}
	}

	// ---- AppTabControl ----

	@Test
	public void tabsFollowTheUserAndKeepTheirBundle() {
		// Logged off, the app shows the Settings tab and enables only the last two tabs.
		assertEquals(TabControl.ETab.Settings.getId(), tabs.getTabHost().getCurrentTab());
		assertTrue(Arrays.equals(new boolean[] { false, false, false, true, true }, enabledTabs()));
		signIn(USER, "secret");
		// Signing in moves to Numpad and enables every tab.
		assertEquals(TabControl.ETab.Numpad.getId(), tabs.getTabHost().getCurrentTab());
		assertTrue(Arrays.equals(new boolean[] { true, true, true, true, true }, enabledTabs()));
		app.mUserControl.SignOut();
		d.settle();
		assertEquals(TabControl.ETab.Settings.getId(), tabs.getTabHost().getCurrentTab());
		assertTrue(Arrays.equals(new boolean[] { false, false, false, true, true }, enabledTabs()));

		// A second activity, separate from the one started in setUp, to test the saved bundle.
		ActivityController<ExampleTabs> c = Robolectric.buildActivity(ExampleTabs.class).setup();
		c.get().getTabHost().setCurrentTab(TabControl.ETab.Web.getId());
		// Stopping stores the bundle in mTabControl under the activity class.
		c.pause().stop();
		Bundle bundle = app.mTabControl.GetBundle(ExampleTabs.class);
		assertEquals(TabControl.ETab.Web.getId(), bundle.getInt("currentTab"));
		// Moving away before restart shows the tab comes from the bundle, not from the view.
		c.get().getTabHost().setCurrentTab(0);
		c.restart();
		assertEquals(TabControl.ETab.Web.getId(), c.get().getTabHost().getCurrentTab());
		c.pause().stop().destroy();
	}

	// ---- AppConfigurationControl ----

	private static CProxyAddress proxy(String sIp, int iPort) {
		CProxyAddress p = new CProxyAddress();
		p.sIpAddress = sIp;
		p.iPortNr = iPort;
		// Derived from the address, e.g. "ssl.10.0.0.2", so the read-back can be checked per
		// entry.
		p.sSslServiceName = "ssl." + sIp;
		return p;
	}

	@Test
	public void engineSettingsKeptAndReadBack() {
		IConfigurationStorage itf = Engine.itfConfigurationStorage;
		byte[] abNoKey = new byte[0];
		CSetting set = new CSetting();
		set.sKey = "codec";
		set.sValue = "g729";
		// Setting and getting use the same key bytes.
		itf.IConfigurationStorageSettingSet(abNoKey, set);
		CSetting get = new CSetting();
		get.sKey = "codec";
		assertTrue(itf.IConfigurationStorageSettingGet(abNoKey, get));
		assertEquals("g729", get.sValue);
		get.sKey = "none";
		// A key never set returns false.
		assertFalse(itf.IConfigurationStorageSettingGet(abNoKey, get));
		// A setting stored under a key reads back, and its value is in no trace.
		set.sKey = "sip";
		set.sValue = "sip-secret";
		itf.IConfigurationStorageSettingSet(new byte[] { 1, 2, 3 }, set);
		get.sKey = "sip";
		assertTrue(itf.IConfigurationStorageSettingGet(new byte[] { 1, 2, 3 }, get));
		assertEquals("sip-secret", get.sValue);
		// Every log line is searched for the value stored under key bytes 1, 2, 3.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("sip-secret"));
		// The default is returned until a value is set.
		assertEquals("nobody", app.mConfigurationControl.GetGeneralSetting("owner", "nobody"));
		app.mConfigurationControl.SetGeneralSetting("owner", "me");
		assertEquals("me", app.mConfigurationControl.GetGeneralSetting("owner", "nobody"));

		itf.IConfigurationStorageStoreProxyIpAddressArray(abNoKey, new CProxyAddress[] { proxy("10.0.0.1", 5061), proxy("10.0.0.2", 5062) });
		List<CProxyAddress> listProxies = new ArrayList<CProxyAddress>();
		itf.IConfigurationStorageLoadProxyIpAddressArray(abNoKey, listProxies);
		assertEquals(2, listProxies.size());
		assertEquals("10.0.0.2", listProxies.get(1).sIpAddress);
		assertEquals(5062, listProxies.get(1).iPortNr);
		assertEquals("ssl.10.0.0.2", listProxies.get(1).sSslServiceName);
		// Storing again replaces the earlier two proxies rather than appending.
		itf.IConfigurationStorageStoreProxyIpAddressArray(abNoKey, new CProxyAddress[] { proxy("10.0.0.3", 443) });
		listProxies.clear();
		itf.IConfigurationStorageLoadProxyIpAddressArray(abNoKey, listProxies);
		assertEquals(1, listProxies.size());
		assertEquals("10.0.0.3", listProxies.get(0).sIpAddress);

		CWellKnownAddress w = new CWellKnownAddress();
		w.sIpAddress = "10.0.1.1";
		w.iPortNr = 80;
		// The same entry given twice is kept twice.
		itf.IConfigurationStorageStoreWellKnownIpAddressArray(abNoKey, "web", new CWellKnownAddress[] { w, w });
		List<CWellKnownAddress> listWellKnowns = new ArrayList<CWellKnownAddress>();
		itf.IConfigurationStorageLoadWellKnownIpAddressArray(abNoKey, "web", listWellKnowns);
		assertEquals(2, listWellKnowns.size());
		assertEquals("10.0.1.1", listWellKnowns.get(1).sIpAddress);

		IConfigurationStorage.CUniqueNr nr1 = new IConfigurationStorage.CUniqueNr(), nr2 = new IConfigurationStorage.CUniqueNr();
		assertTrue(itf.IConfigurationStorageGetUniqueNr(nr1) && itf.IConfigurationStorageGetUniqueNr(nr2));
		// Two calls give the same number, so it is stable within the app.
		assertEquals(nr1.sNumber, nr2.sNumber);
		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		itf.IConfigurationStorageGetApplicationInfo(info);
		// Identity reported by the example application.
		assertEquals(IConfigurationStorage.ApplicationType.ScydoTest, info.eApplicationType);
		assertEquals("MobileVoip example", info.sApplicationDescription);
	}

	@Test
	public void countryListAndPrefixChecks() {
		List<ConfigurationControl.Country> list = app.mConfigurationControl.GetCountryList();
		assertTrue(list.size() > 100);
		// Sorted by Name, with equal names allowed.
		for (int i = 1; i < list.size(); i++)
			assertTrue(list.get(i - 1).Name.compareTo(list.get(i).Name) <= 0);
		assertEquals(528, app.mConfigurationControl.GetIsoCode("nl"));
		assertEquals("+31", app.mConfigurationControl.GetPrefix("nl"));
		assertTrue(app.mConfigurationControl.hasValidPrefix(USER, 528));
		// A +32 number does not match ISO code 528 but does match some country, while a number
		// without + matches none.
		assertFalse(app.mConfigurationControl.hasValidPrefix("+32470123456", 528));
		assertTrue(app.mConfigurationControl.hasAnyValidPrefix("+32470123456"));
		assertFalse(app.mConfigurationControl.hasAnyValidPrefix("0612345678"));
		// An unknown code gives null.
		assertNull(app.mConfigurationControl.GetCountry("zz"));
	}

	// ---- AppConnectivityControl ----

	@Test
	public void engineTransportOnLoopback() throws Exception {
		// Port 0 picks a free port; loopback only, with a backlog of 1.
		try (ServerSocket cListen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<String> cServed = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket cSocket = cListen.accept()) {
					InputStream cIn = cSocket.getInputStream();
					byte[] ab = new byte[5];
					// Loops because one read may return fewer bytes than asked.
					for (int iRead = 0; iRead < 5;)
						iRead += cIn.read(ab, iRead, 5 - iRead);
					OutputStream cOut = cSocket.getOutputStream();
					cOut.write("world!".getBytes(StandardCharsets.US_ASCII));
					cOut.flush();
					// The socket closes when this block ends, which the connection reports as
					// Closed below.
					return new String(ab, StandardCharsets.US_ASCII);
				}
			});
			// Engine calls are posted to its own thread; 31 is the connection reference that every
			// later call and result uses.
			Engine.post(() -> Engine.itfConnections.IConnectionsStartTcpConnection(31, "127.0.0.1", cListen.getLocalPort()));
			assertNotNull(ShadowConnections.awaitResult(31, "Connected", 10000));
			Engine.post(() -> Engine.itfConnections.IConnectionsSendData(31, "hello".getBytes(StandardCharsets.US_ASCII), 5));
			// The server got exactly the five bytes sent.
			assertEquals("hello", cServed.get(10, TimeUnit.SECONDS));
			// Waits up to 10 seconds for the six reply bytes on connection 31.
			assertEquals("world!", new String(ShadowConnections.awaitData(31, 6, 10000), StandardCharsets.US_ASCII));
			assertNotNull(ShadowConnections.awaitResult(31, "Closed", 10000));
		}
	}

	@Test
	public void networkChangeAsksTheEngineToReconnect() {
		signIn(USER, "secret");
		// Counts the user-state broadcasts so far, so only those the network change causes are
		// checked.
		int iLogons = extras("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", "solredor.MobileVoip.Value.CURRENT_USER_STATE").size();
		Intent wifi = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		wifi.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(wifi);
		d.settle();
		assertEquals(ConnectivityControl.EInternetConnectionType.Wifi, app.mConnectivityControl.GetInternetConnectionType());
		List<Integer> listStates = extras("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", "solredor.MobileVoip.Value.CURRENT_USER_STATE");
		// The change makes the engine log on again: LoggingOn, then LoggedOn.
		assertEquals(Arrays.asList(UserState.LoggingOn.getId(), UserState.LoggedOn.getId()), listStates.subList(iLogons, listStates.size()));
		// With wifi up, calls are not blocked.
		assertFalse(app.mCallControl.ShouldCallBeBlocked());

		// Wifi goes down and mobile data takes over.
		Intent failover = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		failover.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(failover);
		d.settle();
		assertEquals(ConnectivityControl.EInternetConnectionType.Mobile, app.mConnectivityControl.GetInternetConnectionType());

		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The no-connectivity extra, with no network info, leaves the type at None.
		lost.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		app.sendBroadcast(lost);
		d.settle();
		assertEquals(ConnectivityControl.EInternetConnectionType.None, app.mConnectivityControl.GetInternetConnectionType());
	}
}
