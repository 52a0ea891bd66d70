/*
 * Runs the app's call features end to end through AppDriver, with Engine, ShadowMedia and
 * TestContacts acting as the far side. Each test starts the app, signs in, and then works the dial
 * pad, call screens, incoming-call screen and history list by clicks. It checks what the app
 * shows, broadcasts, writes to the call log and toasts. setUp resets the Engine and the contacts
 * and installs an in-memory call log before every test, and each helper under driving ends with
 * settle, so assertions see the screens after every started and finished activity has been
 * handled.
 */
package solredor.Scydo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import standin.Engine;
import standin.ShadowMedia;

/** The call jobs from the start: dial pad, VoIP-out, P2P, incoming, call screens, history. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	/**
	 * The signed-in user, a peer who calls in or is added as a user, and two numbers dialled as
	 * outgoing calls.
	 */
	static final String USER = "+31612345678", PEER = "+31611223344", SHOP = "+31201234567", TAXI = "+31101234567";
	/**
	 * A new driver for each test, so the screen stack and the outside intents start empty.
	 */
	AppDriver d;
	ScydoApplication app;

	/** The phone's call log for the tests, over an in-memory SQLite table. */
	public static class TestCallLog extends ContentProvider {
		SQLiteDatabase m_db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so each provider setup starts with an
			// empty call log.
			m_db = SQLiteDatabase.create(null);
			m_db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT, numberlabel TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] asProjection, String sSelection, String[] asArgs, String sOrder) {
			// Grouping and having are not supported; projection, selection, arguments and order
			// pass straight through from the caller.
			return m_db.query("calls", asProjection, sSelection, asArgs, null, null, sOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the caller's uri; SQLiteDatabase.insert gives -1 when
			// the insert fails.
			return Uri.withAppendedPath(uri, Long.toString(m_db.insert("calls", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] as) {
			// Deletes and updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] as) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Engine and the contacts are reached through static calls, so they are reset before
		// anything uses them.
		Engine.reset();
		TestContacts.reset();
		// Registered under the system call log authority, so the app's call log reads and writes
		// land in the in-memory table.
		Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
		d = new AppDriver();
		app = d.app();
	}

	// ---- driving ----

	void signIn() {
		// Sets the account directly rather than typing into the sign-in screen; after settling, a
		// welcome screen that appears is closed with back.
		app.SetChangedUserAccount(USER, "secret", 528);
		d.settle();
		if (d.front() instanceof WelcomeActivity)
			d.back();
	}

	ScydoTabs tabs() {
		return d.find(ScydoTabs.class);
	}

	/**
	 * Switches through the TabHost, then settles so the tab's activity is created and resumed
	 * before it is returned.
	 */
	Activity tab(int i) {
		tabs().getTabHost().setCurrentTab(i);
		d.settle();
		return tabs().getCurrentActivity();
	}

	void click(Activity a, int iId) {
		a.findViewById(iId).performClick();
		d.settle();
	}

	String text(Activity a, int iId) {
		return ((TextView) a.findViewById(iId)).getText().toString();
	}

	static final int[] PAD = { R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton4,
			R.id.imagebutton5, R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9 };

	/** Keys pressed on a pad; '+' is a long press on 0. */
	void press(Activity pad, String sKeys) {
		// c - '0' indexes PAD, so '5' gives index 5. Any character other than a digit, '*', '#' or
		// '+' falls outside 0 to 9 and throws ArrayIndexOutOfBoundsException.
		for (char c : sKeys.toCharArray()) {
			if (c == '+')
				pad.findViewById(R.id.imagebutton0).performLongClick();
			else
				pad.findViewById(c == '*' ? R.id.imagebuttonstar : c == '#' ? R.id.imagebuttonpound : PAD[c - '0']).performClick();
		}
		// One settle after all the keys, so their combined effect is what gets checked.
		d.settle();
	}

	/** Dials from the dial pad tab and presses Call. */
	Activity dial(String sNumber) {
		// A long press on delete clears any number left from before, so only the new number is
		// entered.
		Activity pad = tab(3);
		pad.findViewById(R.id.imagebuttondelete).performLongClick();
		press(pad, sNumber);
		click(pad, R.id.imagebuttoncall);
		// Whatever is in front after settling: the call screen when a call started, otherwise the
		// tabs.
		return d.front();
	}

	/** The app's broadcasts of one action. */
	List<Intent> sent(String sAction) {
		List<Intent> list = new ArrayList<Intent>();
		// Every broadcast the application has sent since the test began, in the order sent.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (sAction.equals(i.getAction()))
				list.add(i);
		return list;
	}

	List<Integer> callStates() {
		List<Integer> list = new ArrayList<Integer>();
		// -1 marks a state broadcast that carries no state extra.
		for (Intent i : sent("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE"))
			list.add(i.getIntExtra("solredor.Scydo.Value.CURRENT_CALLSTATE", -1));
		return list;
	}

	/** The call log, newest first: "number type duration label". */
	List<String> callLog() {
		List<String> list = new ArrayList<String>();
		// Newest first, with _id breaking ties between calls logged in the same millisecond.
		try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC, _id DESC")) {
			while (c.moveToNext())
				list.add(c.getString(c.getColumnIndex("number")) + " " + c.getInt(c.getColumnIndex("type")) + " "
						+ c.getLong(c.getColumnIndex("duration")) + " " + c.getString(c.getColumnIndex("numberlabel")));
		}
		return list;
	}

	List<String> events() {
		List<String> list = new ArrayList<String>();
		// Only each event's Info text is kept, so tests match on that text alone.
		for (EventDbs.Event e : EventDbs.instance.GetEvents(100))
			list.add(e.Info);
		return list;
	}

	/** Lets the app's worker threads (media, call log, event log) run for a while. */
	void waitFor(java.util.function.BooleanSupplier cond) {
		// Polls up to 300 times, 10 ms apart with a settle each time, which gives background
		// threads about three seconds; the final assertTrue fails the test if the condition never
		// held.
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			d.settle();
		}
		assertTrue(cond.getAsBoolean());
	}

	String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- jobs ----

	@Test
	public void dialPadTab() {
		d.start();
		signIn();
		Activity pad = tab(3);
		assertEquals("Balance: EUR 0.00", text(pad, R.id.balanceinfo));
		// A long press on 0 enters '+', so the number shows exactly the keys typed.
		press(pad, "12*#0+");
		assertEquals("12*#0+", text(pad, R.id.number));
		// A short press on delete removes only the last character, while the long press below
		// clears everything.
		click(pad, R.id.imagebuttondelete);
		assertEquals("12*#0", text(pad, R.id.number));
		pad.findViewById(R.id.imagebuttondelete).performLongClick();
		assertEquals("", text(pad, R.id.number));

		// A mistake: Call with no number entered starts nothing.
		click(pad, R.id.imagebuttoncall);
		assertTrue(callStates().isEmpty());
		assertSame(tabs(), d.front());

		// Credit is given in cents: 250 shows as EUR 2.50.
		Engine.setCredit(USER, 250);
		d.settle();
		assertEquals("Balance: EUR 2.50", text(pad, R.id.balanceinfo));

		// Long press on "+" then on delete opens the event log with the app's events.
		pad.findViewById(R.id.imagebuttonplus).performLongClick();
		pad.findViewById(R.id.imagebuttondelete).performLongClick();
		d.settle();
		assertTrue(d.front() instanceof EventLog);
		ListView lv = ((EventLog) d.front()).getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			shown.add(((EventDbs.Event) lv.getAdapter().getItem(i)).Info);
		assertTrue(shown.toString(), shown.contains("User state: LoggedOn"));
		assertEquals("", text(pad, R.id.number));
	}

	@Test
	public void voipOutWithoutCreditOffersToBuyCredit() {
		d.start();
		signIn();
		Activity call = dial(SHOP);
		assertTrue(call instanceof CallActivity);
		assertEquals(SHOP, text(call, R.id.textviewtelephonenumber));
		// No credit was set, so the call is refused and its screen already shows Ended when dial
		// returns.
		assertEquals("Ended", text(call, R.id.textviewcallstate));
		List<Intent> states = sent("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE");
		assertEquals(7, states.get(states.size() - 1).getIntExtra("solredor.Scydo.Value.CURRENT_END_CAUSE", -1));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Your credit is insufficient", shadowOf(dialog).getTitle().toString());
		// The positive button closes the call screen and starts a web view intent that no app
		// activity resolves, so it lands in mOutside.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
		assertNull(d.find(CallActivity.class));
		Intent web = d.mOutside.get(d.mOutside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8080/account?user=" + USER, web.getDataString());
		// A refused call leaves no row in the call log.
		assertTrue(callLog().isEmpty());
	}

	@Test
	public void voipOutWithCredit() throws Exception {
		d.start();
		signIn();
		// With 500 cents of credit the call connects, unlike the test above.
		Engine.setCredit(USER, 500);
		// Frame counts are read before dialling, so the media check below counts only this call's
		// frames.
		int iFramesIn = ShadowMedia.framesIn(), iFramesOut = ShadowMedia.framesOut();
		// A proximity sensor that reads 8 cm far and 3 cm near.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(8);
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);
		Activity call = dial(SHOP);
		// Three state changes are broadcast, in order, before the screen reads Connected.
		assertEquals(List.of(1, 2, 3), callStates());
		assertEquals("Connected", text(call, R.id.textviewcallstate));
		assertEquals("€0.06 / minute (Connection fee: €0.10)", text(call, R.id.textviewCallingCharge));
		// Both real time and looper time pass, so the shown duration is at least one second; the
		// pattern allows 1 to 9 seconds for a slow run.
		Thread.sleep(1100);
		d.advance(1000);
		assertTrue(text(call, R.id.textviewduration).matches("0:00:0[1-9]"));
		// Far then near leaves the call frame hidden, and the next far reading shows it again.
		for (float f : new float[] { 8, 3 })
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { f }).build());
		assertEquals(View.INVISIBLE, call.findViewById(R.id.call_frame).getVisibility());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 8 }).build());
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_frame).getVisibility());

		// The call notification brings back this call's screen, not an incoming one.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		// getSavedIntent gives the intent the PendingIntent would start, so its call type can be
		// checked without firing it.
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ScydoApplication.ECallType.VoIPOut.getId(), reopen.getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", -1));

		// Media: the microphone's frames go through the engine's loop-back to the speaker.
		waitFor(() -> ShadowMedia.framesIn() > iFramesIn + 5 && ShadowMedia.framesOut() > iFramesOut + 5);

		// The microphone button toggles mute, as seen through ShadowMedia.
		click(call, R.id.imagebuttonmicrophone);
		assertTrue(ShadowMedia.muted());
		click(call, R.id.imagebuttonmicrophone);
		assertFalse(ShadowMedia.muted());
		click(call, R.id.imagebuttonspeaker);
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// The duration is noted before the in-call pad opens, to show afterwards that the timer
		// kept running while the pad was in front.
		String sDuration = text(call, R.id.textviewduration);
		click(call, R.id.imagebuttondialer);
		Activity keys = d.front();
		assertTrue(keys instanceof CallNumpadActivity);
		press(keys, "12#");
		// The keys pressed on the in-call pad reach the Engine as tones, in order.
		assertEquals("12#", Engine.dtmf());
		click(keys, R.id.imagebuttonreturn);
		assertSame(call, d.front());
		assertEquals(ScydoApplication.ECallState.Connected, app.getCurrentCallState());
		// Back from the pad, the duration runs on.
		Thread.sleep(1000);
		d.advance(1000);
		assertNotEquals(sDuration, text(call, R.id.textviewduration));

		click(call, R.id.imagebuttondisconnect);
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.ECallState.Idle, app.getCurrentCallState());
		List<String> log = callLog();
		assertEquals(1, log.size());
		// The leading backslash escapes the '+' of the number so the pattern matches it literally;
		// the row must have type 2, 2 to 9 seconds, and a label of Scydo: plus six digits.
		assertTrue(log.get(0), log.get(0).matches("\\" + SHOP + " 2 [2-9] Scydo:1[0-9]{5}"));
		// After hang-up the microphone stops: within 200 ms at most one more frame is allowed, for
		// one that was already under way.
		int iAfter = ShadowMedia.framesIn();
		Thread.sleep(200);
		assertTrue(ShadowMedia.framesIn() <= iAfter + 1);
	}

	@Test
	public void callScreensRefuseASecondCallAndCloseOnStopOrSignOut() {
		d.start();
		signIn();
		Engine.setCredit(USER, 500);
		Activity call = dial(SHOP);
		// A second call while this one is connected is refused.
		dial(TAXI);
		assertEquals("You can not start a new call when there is already a call active.", lastToast());
		assertSame(call, d.front());
		click(call, R.id.imagebuttondialer);
		// Stop is pressed on the in-call pad, not on the call screen, and it still ends the whole
		// call.
		click(d.front(), R.id.imagebuttonstop);
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.ECallState.Idle, app.getCurrentCallState());

		// Signed out while a call comes in: both call screens close.
		Engine.callIn(PEER);
		d.settle();
		assertTrue(d.front() instanceof IncomingCallActivity);
		// Signing out while the incoming screen is up must close both call screens and return the
		// P2P state to idle.
		app.SignOut();
		d.settle();
		assertNull(d.find(IncomingCallActivity.class));
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.EP2PState.idle, app.getP2PState());
	}

	@Test
	public void p2pCallToAUserFromACallIntent() {
		d.start();
		signIn();
		Engine.addUser(PEER);
		ScydoTabs tabs = d.find(ScydoTabs.class);
		// An explicit intent to ScydoTabs with a tel uri, as a dialer's call action would send;
		// pushing it reaches the tabs instance that is already open.
		Activity call = d.start(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", PEER, null)).setClass(app, ScydoTabs.class));
		assertTrue(call instanceof CallActivity);
		// The running tab screen took the intent.
		assertEquals(List.of(d.screens().get(0), tabs, call), d.screens());
		assertEquals("Ringing", text(call, R.id.textviewcallstate));
		Engine.peerAnswer();
		d.settle();
		assertEquals("Connected", text(call, R.id.textviewcallstate));
		click(call, R.id.imagebuttondisconnect);
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.EP2PState.idle, app.getP2PState());
		// Unlike the VoIP call above, the P2P call is logged with the plain label Scydo and no
		// digits after it.
		assertEquals(List.of(PEER + " 2 0 Scydo"), callLog());

		// A number that is not a user: the session error.
		app.StartCallSession(SHOP, "");
		d.settle();
		assertEquals("User not found", lastToast());
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.EP2PState.idle, app.getP2PState());
	}

	@Test
	public void incomingCallAccepted() {
		// The contacts store the number in national form, with and without a space, yet the
		// caller's international number matches both.
		TestContacts.add("Alice Peer", false, "0611223344");
		// The same number is also stored in a second contact: both still name the caller.
		TestContacts.add("Alice Work", false, "06 11223344");
		d.start();
		signIn();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// In vibrate mode the incoming call must make the vibrator run, and accepting the call
		// stops it.
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		Engine.callIn(PEER);
		d.settle();
		Activity incoming = d.front();
		assertTrue(incoming instanceof IncomingCallActivity);
		// The call screen is already open under the incoming screen, so accepting only has to
		// bring it to the front.
		CallActivity call = d.find(CallActivity.class);
		assertEquals(ScydoApplication.ECallType.P2PIncoming.getId(), incoming.getIntent().getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", -1));
		// Of the two matching contacts, the first one's name is shown.
		assertEquals("Alice Peer", text(incoming, R.id.IncomingCallName));
		assertTrue(shadowOf(vibrator).isVibrating());
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

		click(incoming, R.id.IncomingCallButtonAccept);
		assertSame(call, d.front());
		assertEquals("Connected", text(call, R.id.textviewcallstate));
		assertFalse(shadowOf(vibrator).isVibrating());

		// The peer hanging up closes the call screen, and the accepted incoming call is logged
		// with type 1.
		Engine.peerHangUp();
		d.settle();
		assertNull(d.find(CallActivity.class));
		assertEquals(List.of(PEER + " 1 0 Scydo"), callLog());
	}

	@Test
	public void incomingCallRejectedMissedOrRefusedBusy() {
		d.start();
		signIn();
		Engine.callIn(PEER);
		d.settle();
		click(d.front(), R.id.IncomingCallButtonReject);
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.EP2PState.idle, app.getP2PState());

		// A call the peer drops before it is answered is logged the same way as the rejected one,
		// giving two identical type 3 rows.
		Engine.callIn(PEER);
		d.settle();
		assertTrue(d.front() instanceof IncomingCallActivity);
		Engine.peerHangUp();
		d.settle();
		assertNull(d.find(CallActivity.class));
		assertEquals(List.of(PEER + " 3 0 Scydo", PEER + " 3 0 Scydo"), callLog());

		// With the phone's own line off-hook, the app refuses the next incoming call as busy and
		// opens no screen.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Engine.callIn(PEER);
		d.settle();
		assertNull(d.find(CallActivity.class));
		assertEquals(ScydoApplication.EP2PState.idle, app.getP2PState());
		// The busy event is awaited because it is written in the background; the call log keeps
		// its two rows, so the refusal adds no row.
		waitFor(() -> events().contains("EndSession because Busy"));
		assertEquals(2, callLog().size());
		// Rejecting sent no end after the reject.
		List<Integer> p2pEvents = new ArrayList<Integer>();
		for (Intent i : sent("solredor.Scydo.BroadCastId.P2P"))
			p2pEvents.add(i.getIntExtra("solredor.Scydo.Value.P2P_EVENT_TYPE", -1));
		assertTrue(p2pEvents.contains(ScydoApplication.EP2PEvent.reject.getId()));
		assertFalse(p2pEvents.contains(ScydoApplication.EP2PEvent.end.getId()));
	}

	@Test
	public void callIntentBeforeSignInCallsAfterSignInAndCallButtonShowsTheDialPad() {
		// A call intent that arrives before sign-in shows the welcome screen and places no call;
		// signIn then places it.
		d.start(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + SHOP)).setClass(app, ScydoTabs.class));
		assertTrue(d.front() instanceof WelcomeActivity);
		assertNull(d.find(CallActivity.class));
		signIn();
		CallActivity call = d.find(CallActivity.class);
		assertEquals(SHOP, text(call, R.id.textviewtelephonenumber));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button of the dialog that the call raised closes the call screen once
		// settled.
		d.settle();
		assertNull(d.find(CallActivity.class));

		// Tab 1 is selected first, so reaching the dial pad below is caused by CALL_BUTTON and not
		// by the pad already being in front.
		tab(1);
		d.start(new Intent("android.intent.action.CALL_BUTTON").setClass(app, ScydoTabs.class));
		assertTrue(tabs().getCurrentActivity() instanceof NumpadActivity);
	}

	@Test
	public void historyListsTheCallsWithQuickActions() throws Exception {
		// Two contacts hold the shop's number in different notations; the history names the first
		// one.
		TestContacts.add("Corner Shop", false, "020 1234567");
		TestContacts.add("Shop Desk", false, "020-1234567");
		TestContacts.add("Alice Peer", false, "0611223344");
		d.start();
		signIn();
		Engine.setCredit(USER, 500);
		Activity call = dial(SHOP);
		// Real time passes before hang-up, so the call has a duration and charge to list.
		Thread.sleep(1100);
		click(call, R.id.imagebuttondisconnect);
		Engine.callIn(PEER);
		d.settle();
		Engine.peerHangUp();
		d.settle();

		Activity history = tab(1);
		ListView lv = (ListView) history.findViewById(R.id.ListViewHistory);
		// The history fills in the background, so the adapter is awaited until both calls are
		// listed.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// populateItems lays out the rows so that getChildAt returns them; row 0 is the newest
		// call, the peer's.
		shadowOf(lv).populateItems();
		View peerRow = lv.getChildAt(0), shopRow = lv.getChildAt(1);
		// The engine sends no caller name: the caller and the number called are named from the contacts.
		assertEquals("Alice Peer", ((TextView) peerRow.findViewById(R.id.history_row_name)).getText().toString());
		assertEquals("Corner Shop", ((TextView) shopRow.findViewById(R.id.history_row_name)).getText().toString());
		assertEquals(SHOP, ((TextView) shopRow.findViewById(R.id.history_row_number)).getText().toString());
		// The charge starts with the connection fee of 0.10, and any further digits may follow.
		assertTrue(((TextView) shopRow.findViewById(R.id.history_row_duration)).getText().toString().matches(" [2-9] secs €0\\.10[0-9]*"));
		assertEquals("0 mins ago", ((TextView) shopRow.findViewById(R.id.history_row_ago)).getText().toString());

		// Position 1 is the shop's row.
		lv.performItemClick(shopRow, 1, 1);
		// A number that is not a user offers only Invite and Voip call.
		assertEquals(List.of("Invite", "Voip call"), quickActions());
		quickAction("Voip call");
		call = d.front();
		assertTrue(call instanceof CallActivity);
		assertEquals(SHOP, text(call, R.id.textviewtelephonenumber));
		click(call, R.id.imagebuttondisconnect);
		assertEquals(SHOP, text(tab(3), R.id.number));

		// The new call is listed first; the peer's row opens the actions for a user.
		ListView lv2 = (ListView) tab(1).findViewById(R.id.ListViewHistory);
		waitFor(() -> lv2.getAdapter().getCount() == 3);
		shadowOf(lv2).populateItems();
		assertEquals(SHOP, ((TextView) lv2.getChildAt(0).findViewById(R.id.history_row_number)).getText().toString());
		lv2.performItemClick(lv2.getChildAt(1), 1, 1);
		assertEquals(List.of("Free call", "Chat", "Voip call"), quickActions());
		quickAction("Free call");
		call = d.front();
		// Free call rings until the peer answers, as in the P2P test above.
		assertEquals("Ringing", text(call, R.id.textviewcallstate));
		Engine.peerAnswer();
		d.settle();
		assertEquals("Connected", text(call, R.id.textviewcallstate));
		click(call, R.id.imagebuttondisconnect);
		assertNull(d.find(CallActivity.class));
	}

	/**
	 * Collects every TextView with text, depth first in layout order; quickActions reports titles
	 * in that same order.
	 */
	List<TextView> titles(View v, List<TextView> list) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			list.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				titles(((ViewGroup) v).getChildAt(i), list);
		return list;
	}

	List<String> quickActions() {
		List<String> list = new ArrayList<String>();
		// The application's latest popup is taken as the quick action menu, and the test fails if
		// it is not showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		for (TextView tv : titles(popup.getContentView(), new ArrayList<TextView>()))
			list.add(tv.getText().toString());
		return list;
	}

	void quickAction(String sTitle) {
		// Each matching title climbs to its nearest clickable ancestor, because the row rather
		// than the text may hold the click listener. Every match is clicked, followed by a single
		// settle.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		for (TextView tv : titles(popup.getContentView(), new ArrayList<TextView>()))
			if (tv.getText().toString().equals(sTitle)) {
				View v = tv;
				while (!v.isClickable())
					v = (View) v.getParent();
				v.performClick();
			}
		d.settle();
	}
}
