/*
 * Drives the example app's call, tone, media, contacts and event-log paths end to end under
 * Robolectric, with Engine playing the server side. Each test starts from a reset Engine and
 * TestContacts holding Anna and Bob, opens ExampleTabs through AppDriver and signs USER in. Tests
 * act through the app's controls or through Engine, call d.settle() so the app can react, then
 * check the call state, the tones played, the ExampleCallActivity intent, the call notification
 * and the rows the app inserted into the system call log. tearDown stops the app so nothing one
 * test started runs into the next.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CLock;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToneGenerator;

import example.ExampleApplication;
import example.ExampleCallActivity;
import example.ExampleTabs;
import solredor.Scydo.AppDriver;
import solredor.Scydo.R;
import solredor.Scydo.TestContacts;
import standin.Engine;

/**
 * The library's call, tone, media, contacts and event-log jobs, through the example app (example/)
 * and the engine stand-in, with the user signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleCallTest {
	/**
	 * USER is the signed-in account and PEER the number in Anna's contact. PHONE must resolve to
	 * Bob, whose number is stored as "020-1234567".
	 */
	static final String USER = "+31612345678", PEER = "+31687654321", PHONE = "+31201234567";

	private ExampleApplication app;
	private AppDriver d;
	private ExampleTabs tabs;

	@Before
	public void setUp() {
		// Both resets run before the tabs start, so the app loads only these two contacts.
		// contactsAndNumberToName expects exactly two numbers to reach the engine.
		Engine.reset();
		TestContacts.reset();
		TestContacts.add("Anna", false, PEER);
		TestContacts.add("Bob", false, "020-1234567");
		app = (ExampleApplication) RuntimeEnvironment.getApplication();
		d = new AppDriver();
		tabs = (ExampleTabs) d.start(new Intent(app, ExampleTabs.class));
		// Stores USER's account and password after the tabs exist; settle lets the app act on it
		// before any test body runs.
		app.mUserControl.SetChangedUserAccount(USER, "secret");
		d.settle();
	}

	@After
	public void tearDown() {
		app.Stop();
	}

	/**
	 * Collects the values of every insert the app made into CallLog.Calls, in insert order;
	 * inserts to other URIs are skipped. The list is empty if no call was logged.
	 */
	private List<ContentValues> callLog() {
		List<ContentValues> list = new ArrayList<ContentValues>();
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
			if (CallLog.Calls.CONTENT_URI.equals(s.getUri()))
				list.add(s.getContentValues());
		return list;
	}

	/**
	 * Newest call-log row. It throws IndexOutOfBoundsException when nothing was logged, so use it
	 * only after a call has connected or ended.
	 */
	private ContentValues lastCall() {
		List<ContentValues> list = callLog();
		return list.get(list.size() - 1);
	}

	/**
	 * Finds the open call screen and checks the call type and number in its launching intent. The
	 * default -1 makes a missing type extra fail the check. If no screen is open, d.find gives
	 * null and the getIntent call throws.
	 */
	private ExampleCallActivity callScreen(CallControl.ECallType eType, String sNumber) {
		ExampleCallActivity call = d.find(ExampleCallActivity.class);
		assertEquals(eType.getId(), call.getIntent().getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", -1));
		assertEquals(sNumber, call.getIntent().getStringExtra("phonenumber"));
		return call;
	}

	/**
	 * Type of the most recently played tone from ShadowToneGenerator's record; it fails if nothing
	 * played.
	 */
	private static int lastTone() {
		List<ShadowToneGenerator.Tone> list = ShadowToneGenerator.getPlayedTones();
		return list.get(list.size() - 1).type();
	}

	/**
	 * The app's call notification is the one posted under id 2; this returns null once it is
	 * cancelled.
	 */
	private Object callNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	// ---- AppCallControl with AppToneControl ----

	@Test
	public void voipOutWithoutThenWithCredit() {
		// With no credit set, the call ends at once with the no-balance cause, plays that cause's
		// tone and never opens a call screen.
		app.mCallControl.StartCall(PHONE);
		d.settle();
		assertEquals(CallControl.ECallState.Ended, app.mCallControl.GetCallState());
		assertTrue(app.mCallControl.IsEndCauseNoBalance());
		assertEquals(32, lastTone());
		assertNull(d.find(ExampleCallActivity.class));

		Engine.setCredit(USER, 500);
		// A number that cannot be routed ends unconnected, with nothing charged or logged.
		app.mCallControl.StartCall("");
		d.settle();
		assertEquals(CallControl.ECallState.Ended, app.mCallControl.GetCallState());
		assertFalse(app.mCallControl.IsEndCauseNoBalance());
		assertEquals(500, Engine.credit(USER));
		assertTrue(callLog().isEmpty());
		app.mCallControl.StartCall(PHONE);
		d.settle();
		assertEquals(CallControl.ECallState.Connected, app.mCallControl.GetCallState());
		ExampleCallActivity call = callScreen(CallControl.ECallType.VoIPOut, PHONE);
		assertNotNull(callNotification());
		assertEquals("\u20AC0.06 / minute (Connection fee: \u20AC0.10)", app.mCallControl.getCurrentCharge());
		// Leaving the numpad from the tabs menu must not stop the app while the call runs.
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_numpad_exit));
		assertTrue(app.IsStarted());

		// Each digit reaches the engine on its own and in order; settle delivers both before the
		// check.
		app.mCallControl.SendDTMF("1");
		app.mCallControl.SendDTMF("#");
		d.settle();
		assertEquals("1#", Engine.dtmf());

		// A user hang-up leaves the state at Idle, not Ended as after a peer hang-up. The screen
		// finishes and the notification is removed.
		app.mCallControl.StopCall();
		d.settle();
		assertEquals(CallControl.ECallState.Idle, app.mCallControl.GetCallState());
		assertTrue(call.isFinishing());
		assertNull(callNotification());
		// Written once the engine's total charge came: 0.10 EUR setup plus 0.06 EUR a minute.
		ContentValues v = lastCall();
		// Exactly one row, so neither of the unconnected attempts above was logged.
		assertEquals(1, callLog().size());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) v.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(PHONE, v.getAsString(CallLog.Calls.NUMBER));
		long lSeconds = v.getAsLong(CallLog.Calls.DURATION);
		// The label carries the charge. For example, a 3-second call gives 100000 + 3000, so the
		// label is "MobileVoip:103000".
		assertEquals("MobileVoip:" + (100000 + 1000 * lSeconds), v.getAsString(CallLog.Calls.CACHED_NUMBER_LABEL));
	}

	@Test
	public void p2pCallFromTheDialIntent() {
		// PEER must be a known user for the P2P call to ring.
		Engine.addUser(PEER);
		// The engine answers only after the session has started, as over a network.
		CLock.getInstance().myLock();
		// The intent carries the national form 0687654321. callScreen below expects PEER, so the
		// app rewrites it to the +31 form.
		tabs.onNewIntent(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:0687654321")));
		CLock.getInstance().myUnlock();
		d.settle();
		assertEquals(CallControl.EP2PState.ringing, app.mCallControl.GetP2PState());
		assertEquals(35, lastTone());
		ExampleCallActivity call = callScreen(CallControl.ECallType.P2POutgoing, PEER);

		// Connecting logs the outgoing call at once, before the call ends.
		Engine.peerAnswer();
		d.settle();
		assertEquals(CallControl.EP2PState.connected, app.mCallControl.GetP2PState());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) lastCall().getAsInteger(CallLog.Calls.TYPE));
		assertEquals(PEER, lastCall().getAsString(CallLog.Calls.NUMBER));

		app.mCallControl.EndSession("");
		d.settle();
		assertEquals(CallControl.EP2PState.idle, app.mCallControl.GetP2PState());
		assertTrue(call.isFinishing());

		// A tab screen that a call intent launches places the call, to the number with its '+'.
		Engine.setCredit(USER, 500);
		// The check follows d.start directly: the call is already connected by the time the tab
		// screen has started.
		d.start(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + PHONE)).setClass(app, ExampleTabs.class));
		assertEquals(CallControl.ECallState.Connected, app.mCallControl.GetCallState());
		callScreen(CallControl.ECallType.VoIPOut, PHONE);
		// Hung up so that tearDown stops an app with no call running.
		app.mCallControl.StopCall();
		d.settle();
	}

	@Test
	public void incomingAcceptedThenRejected() {
		// Engine.callIn has PEER call USER. The call screen's intent names the caller "Anonymous",
		// although Anna's contact holds that number.
		Engine.callIn(PEER);
		d.settle();
		assertEquals(CallControl.EP2PState.incomming, app.mCallControl.GetP2PState());
		assertEquals("Anonymous", callScreen(CallControl.ECallType.P2PIncoming, PEER).getIntent().getStringExtra("name"));
		app.mCallControl.AcceptSession("");
		d.settle();
		assertEquals(CallControl.EP2PState.connected, app.mCallControl.GetP2PState());
		Engine.peerHangUp();
		d.settle();
		assertEquals(CallControl.EP2PState.idle, app.mCallControl.GetP2PState());
		assertNull(d.find(ExampleCallActivity.class));
		// An accepted call that the peer ended is logged as incoming.
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) lastCall().getAsInteger(CallLog.Calls.TYPE));

		Engine.callIn(PEER);
		d.settle();
		// Rejecting the second incoming call logs it as missed, with the caller's number.
		app.mCallControl.RejectSession("");
		d.settle();
		assertEquals(CallControl.EP2PState.idle, app.mCallControl.GetP2PState());
		assertNull(d.find(ExampleCallActivity.class));
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) lastCall().getAsInteger(CallLog.Calls.TYPE));
		assertEquals(PEER, lastCall().getAsString(CallLog.Calls.NUMBER));
	}

	@Test
	public void phoneOffHookEndsTheVoipCallAndRefusesCallers() {
		Engine.setCredit(USER, 500);
		app.mCallControl.StartCall(PHONE);
		d.settle();
		assertEquals(CallControl.ECallState.Connected, app.mCallControl.GetCallState());
		// The phone going off hook ends the running VoIP call; the credit drop shows the time it
		// ran was charged.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		d.settle();
		assertEquals(CallControl.ECallState.Idle, app.mCallControl.GetCallState());
		assertTrue(Engine.credit(USER) < 500);

		// While the phone stays off hook, an incoming P2P call is refused: the state stays idle
		// and no screen opens.
		Engine.callIn(PEER);
		d.settle();
		assertEquals(CallControl.EP2PState.idle, app.mCallControl.GetP2PState());
		assertNull(d.find(ExampleCallActivity.class));
	}

	// ---- AppMediaControl ----

	@Test
	public void microphoneAndSpeakerFollowTheCall() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from normal mode makes the switch to in-call mode the app's doing.
		am.setMode(AudioManager.MODE_NORMAL);
		Engine.setCredit(USER, 500);
		app.mCallControl.StartCall(PHONE);
		d.settle();
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());

		// The toggles act on AudioManager at once, with no settle. The second speaker toggle turns
		// off both the system flag and the app's own setting.
		app.mMediaControl.ToggleSpeakerPhone();
		app.mMediaControl.ToggleMicrophoneMute();
		assertTrue(am.isSpeakerphoneOn());
		assertTrue(app.mMediaControl.GetAudioSettings().bMicrophoneMuted);
		app.mMediaControl.ToggleSpeakerPhone();
		assertTrue(!am.isSpeakerphoneOn() && !app.mMediaControl.GetAudioSettings().bSpeakerPhone);

		Engine.peerHangUp();
		d.settle();
		// A peer hang-up leaves Ended, and the audio mode returns to normal.
		assertEquals(CallControl.ECallState.Ended, app.mCallControl.GetCallState());
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
	}

	// ---- AppContactsControl with ContactResolver ----

	private ContactsControl.Match[] resolve(String sNumber) throws Exception {
		// Turns the callback API into a blocking call. The 10-second timeout fails the test with
		// TimeoutException if the callback never fires.
		CompletableFuture<ContactsControl.Match[]> future = new CompletableFuture<ContactsControl.Match[]>();
		app.mContactsControl.ResolveContactAsync((r, matches) -> future.complete(matches), sNumber);
		return future.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void contactsAndNumberToName() throws Exception {
		// The contacts reach the engine once the library's contacts load ends.
		for (long lEnd = System.currentTimeMillis() + 10000; Engine.contactNumbers().length == 0 && System.currentTimeMillis() < lEnd;)
			Thread.sleep(10);
		assertEquals(2, Engine.contactNumbers().length);
		ArrayList<String> listNames = new ArrayList<String>(), listNumbers = new ArrayList<String>();
		// With a null argument the query covers all contacts, fills both lists and returns their
		// count.
		assertEquals(2, app.mContactsControl.ContactsQuery(null).getContactData(listNames, listNumbers));
		assertTrue(listNames.contains("Anna") && listNumbers.contains(PEER));

		// 0031 is the international prefix written as digits; it resolves like +31.
		assertEquals("Anna", resolve("0031687654321")[0].Name);
		assertEquals("Bob", resolve(PHONE)[0].Name);
		// Two contacts that share the number both match.
		TestContacts.add("Carl", false, "020 123 4567");
		// Carl is added after the load and still matches, so resolution reads the current
		// contacts. The spaces and dashes in the stored numbers do not stop the match.
		assertEquals(2, resolve(PHONE).length);
	}

	// ---- EventDbs and EventLog ----

	@Test
	public void eventLogShowsStoredAndNewEvents() throws Exception {
		// One deadline is shared by all three waits in this test.
		long lEnd = System.currentTimeMillis() + 10000;
		// Waits until the app's logon event is stored, so the log screen opened next has a stored
		// event to show.
		while (!String.valueOf(infos(EventDbs.instance.GetEvents(100))).contains("User state: LoggedOn") && System.currentTimeMillis() < lEnd)
			Thread.sleep(10);
		ActivityController<EventLog> c = Robolectric.buildActivity(EventLog.class).setup();
		ListAdapter adapter = c.get().getListAdapter();
		assertTrue(infos(adapter).contains("User state: LoggedOn"));

		EventDbs.instance.Add(EventDbs.EventType.P2P, "marker");
		// New events go to the top of the list. Idling the main looper lets the adapter take the
		// update.
		while (!((EventDbs.Event) adapter.getItem(0)).Info.equals("marker") && System.currentTimeMillis() < lEnd) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The type column shows the enum constant's name.
		TextView type = (TextView) adapter.getView(0, null, c.get().getListView()).findViewById(R.id.event_type);
		assertEquals("P2P", type.getText().toString());
		c.pause().stop().destroy();

		// A log that cannot be read opens empty and still takes new events.
		app.deleteDatabase("scydoDbs");
		c = Robolectric.buildActivity(EventLog.class).setup();
		ListAdapter empty = c.get().getListAdapter();
		assertEquals(0, empty.getCount());
		EventDbs.instance.Add(EventDbs.EventType.P2P, "after");
		while (empty.getCount() == 0 && System.currentTimeMillis() < lEnd) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("after", ((EventDbs.Event) empty.getItem(0)).Info);
		c.pause().stop().destroy();
	}

	/**
	 * Info strings in list order, used in the polling condition.
	 */
	private static List<String> infos(List<EventDbs.Event> list) {
		List<String> listInfos = new ArrayList<String>();
		for (EventDbs.Event e : list)
			listInfos.add(e.Info);
		return listInfos;
	}

	/**
	 * Info strings of the adapter's items, in position order.
	 */
	private static List<String> infos(ListAdapter adapter) {
		List<String> listInfos = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			listInfos.add(((EventDbs.Event) adapter.getItem(i)).Info);
		return listInfos;
	}
}
