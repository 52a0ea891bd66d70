/*
 * Drives the app under Robolectric through its chat features, over an address book in which two of
 * three contacts are users, from sign-in through the Chat tab, the chat contacts and a
 * conversation, reading list rows back as "|"-joined visible texts. The later tests call the
 * engine's storage interface directly. ask() registers a request with Engine, lets the app's chat
 * database answer it by settling the driver, and returns the answer array, whose element 0 is
 * always the result code. store, update, stored and conversations build on ask and turn answers
 * into short strings that the tests compare. Tests that must see an in-between state hold CLock
 * while they act and check what is shown before myUnlock.
 */
package solredor.Scydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CLock;
import GarleLin.UtcDate;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToneGenerator;

import shared.Data.CAsyncContacts;
import shared.QuickAction.QuickActionResource;
import standin.Engine;

/**
 * The chat jobs from the start: the Chat tab, chat contacts, a conversation, the chat notification,
 * and the chat database answering the engine's storage requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * USER is the signed-in account and the owner of the stored messages. ANNA and BOB are
	 * registered as users in setUp; CARL is only in the address book.
	 */
	static final String USER = "+31612345678", ANNA = "+31611111111", BOB = "+31622222222", CARL = "+31633333333";
	/**
	 * Result codes as compared with element 0 of an answer. NOT_FOUND comes back for an unknown id
	 * in GetMessage. ERROR comes back for a duplicate insert, for an update naming an unknown id,
	 * and for deleting something twice.
	 */
	static final int OK = 0, NOT_FOUND = 1, ERROR = 2;
	/**
	 * Message states as written to MessageInfo.eStatus; stored() prints them as numbers, so "Fine,
	 * thanks" delivered reads "Fine, thanks:3".
	 */
	static final int FAILED = 0, SENDING = 1, DELIVERING = 2, DELIVERED = 3, READ = 4, UNREAD = 5;

	private AppDriver d;
	private ScydoApplication app;
	/**
	 * Taken once per test instance, so the minutes-ago times used by store() and the expected
	 * strings from date() are both counted from the same instant.
	 */
	private final long lNow = new UtcDate().getTime();

	@Before
	public void setUp() throws Exception {
		// Engine and the tone shadow are reset first so that users, requests and played tones from
		// earlier tests do not leak in; tone counts are asserted exactly later on.
		Engine.reset();
		ShadowToneGenerator.reset();
		// The phone's address book: Anna and Bob use the service, Carl does not.
		TestContacts.reset();
		TestContacts.add("Anna Adams", false, ANNA);
		TestContacts.add("Bob Brown", false, BOB);
		TestContacts.add("Carl Cook", false, CARL);
		Engine.addUser(ANNA);
		Engine.addUser(BOB);
		d = new AppDriver();
		d.start();
		app = d.app();
		// Contacts load asynchronously, and ContactsQuery returns null until they are in; the
		// names in the rows and the Chat contacts list depend on them.
		while (CAsyncContacts.Instance().ContactsQuery(null, app) == null)
			Thread.sleep(5);
	}

	/** Signs in as SignInActivity does and closes the Welcome screen. */
	private void signIn() {
		// The account is set directly rather than through the sign-in screen; settle lets the app
		// act on it before the Welcome check.
		app.SetChangedUserAccount(USER, "secret", 528);
		d.settle();
		// Welcome shows only on some starts, so back is pressed only when it is actually in front.
		if (d.front() instanceof WelcomeActivity)
			d.back();
	}

	/**
	 * Selects tab i and settles so that its child activity is resumed before callers read it; the
	 * tests use 0 for Chat and 3 for the dial pad.
	 */
	private ScydoTabs tab(int i) {
		ScydoTabs tabs = d.find(ScydoTabs.class);
		tabs.getTabHost().setCurrentTab(i);
		d.settle();
		return tabs;
	}

	private ConversationsActivity chatTab() {
		return (ConversationsActivity) tab(0).getCurrentActivity();
	}

	/** Chat tab, New, then the contact of that name. */
	private ChatNewActivity openChat(String sName) {
		chatTab().findViewById(R.id.ImageButtonConversationsNew).performClick();
		ListView lv = d.settle().findViewById(R.id.ListViewChatContactsList);
		// The position is looked up by the contact's name, so the tests do not depend on the order
		// of the list.
		lv.performItemClick(null, rows(lv).indexOf(sName), 0);
		return (ChatNewActivity) d.settle();
	}

	/** The visible texts of each row of the list, "|"-joined. */
	static List<String> rows(ListView lv) {
		List<String> list = new ArrayList<String>();
		// Builds every row through the adapter rather than from laid-out children, so rows that
		// would fall off screen are read too; substring(1) drops the leading "|" from texts().
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			list.add(texts(lv.getAdapter().getView(i, null, lv)).substring(1));
		return list;
	}

	/**
	 * Walks the views depth-first and skips hidden views together with their children; each
	 * visible TextView adds "|" plus its text, even when empty. A conversation row with a name and
	 * an empty date thus gives "|Carl Cook|", which rows() turns into "Carl Cook|".
	 */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return "|" + ((TextView) v).getText();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The message rows of a conversation: text, time and state. */
	static List<String> messages(ChatNewActivity chat) {
		List<String> list = new ArrayList<String>();
		ListView lv = chat.findViewById(R.id.ListViewChatNew);
		// Keeps only rows with two or more visible texts. The list also holds a single-text row at
		// position 0, so message k sits at list position k+1; longPress(lv, 1, ...) therefore
		// targets messages().get(0).
		for (String s : rows(lv))
			if (s.contains("|"))
				list.add(s);
		return list;
	}

	/** Long-presses row i and picks the quick action of that title. */
	private void longPress(ListView lv, int i, String sTitle) {
		// Calls the long-click listener directly with a freshly built row view instead of going
		// through touch handling; the quick actions then appear in the latest popup window.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, 0);
		ViewGroup tracks = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(QuickActionResource.id.tracks);
		// Every track whose title equals sTitle is clicked. With "" nothing matches, so the popup
		// is only opened for titles() to read.
		for (int j = 0; j < tracks.getChildCount(); j++)
			if (((TextView) tracks.getChildAt(j).findViewById(QuickActionResource.id.title)).getText().equals(sTitle))
				tracks.getChildAt(j).performClick();
		d.settle();
	}

	private String titles() {
		// Returns the popup's action titles in texts() form, leading "|" included, for example
		// "|Resend|Delete|Info".
		ViewGroup tracks = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(QuickActionResource.id.tracks);
		return texts(tracks);
	}

	// ---- the engine's storage requests, answered by the app's chat database ----

	private Object[] ask(IntConsumer cAsk) {
		// Engine.request hands out a reference and passes it to cAsk, which makes the storage
		// call. settle lets the database reply, and answer returns that reply, or null when none
		// was given.
		int iRef = Engine.request(cAsk);
		d.settle();
		return Engine.answer(iRef);
	}

	private int store(String sOwner, String sParty, long lId, boolean bOut, int iStatus, String sText, int iMinutesAgo) {
		// 60000L keeps the multiplication in long, so large minute counts cannot overflow an int.
		UtcDate t = new UtcDate(lNow - iMinutesAgo * 60000L);
		MessageInfo info = new MessageInfo();
		info.sOtherParty = sParty;
		info.i64UniqueReference = lId;
		info.bDirectionOutgoing = bOut;
		info.eStatus = iStatus;
		info.UTC_Year = t.GetYear();
		info.UTC_Month = t.GetMonth();
		info.UTC_Day = t.GetDay();
		info.UTC_Hour = t.GetHour();
		info.UTC_Minute = t.GetMinute();
		info.UTC_Second = t.GetSecond();
		MessageData data = new MessageData();
		data.sMessage = sText;
		// Element 0 of the insert answer is the boxed result code.
		return (Integer) ask(r -> Engine.itfStorage.IStorageInsertMessage(r, sOwner, info, data))[0];
	}

	private int store(String sParty, long lId, boolean bOut, int iStatus, String sText, int iMinutesAgo) {
		return store(USER, sParty, lId, bOut, iStatus, sText, iMinutesAgo);
	}

	private int update(int iStatus, long... alIds) {
		// All ids go in one request. The storage test shows that a single unknown id returns ERROR
		// and leaves every listed message unchanged.
		return (Integer) ask(r -> Engine.itfStorage.IStorageUpdateMessageStatus(r, USER, alIds, iStatus, new UtcDate(), 0, null))[0];
	}

	/** The stored messages of a conversation as "text:state", sorted. */
	private String stored(String sParty) {
		// The answer holds the code in [0], MessageInfo[] in [1] and MessageData[] in [2], in
		// matching order; a null [1] counts as no messages.
		Object[] ao = ask(r -> Engine.itfStorage.IStorageGetMessages(r, USER, sParty));
		assertEquals(OK, ao[0]);
		List<String> list = new ArrayList<String>();
		for (int i = 0; ao[1] != null && i < ((MessageInfo[]) ao[1]).length; i++)
			list.add(((MessageData[]) ao[2])[i].sMessage + ":" + ((MessageInfo[]) ao[1])[i].eStatus);
		// Sorting removes the database's order from the comparison; a conversation with no
		// messages gives "".
		list.sort(null);
		return String.join(" ", list);
	}

	/** The stored conversations as "party total/unread text year". */
	private List<String> conversations() {
		Object[] ao = ask(r -> Engine.itfStorage.IStorageGetAllConversations(r, USER));
		assertEquals(OK, ao[0]);
		List<String> list = new ArrayList<String>();
		for (int i = 0; ao[1] != null && i < ((Conversation[]) ao[1]).length; i++) {
			Conversation c = ((Conversation[]) ao[1])[i];
			// For example, Bob with one unread "Hi" gives BOB + " 1/1 Hi " + year. A conversation
			// whose only message is still sending has empty text and year 0, giving BOB + " 1/0
			// 0".
			list.add(c.sOtherParty + " " + c.iNumberOfMessages + "/" + c.iNumberOfUnreadMessages + " " + c.sLastMessageText + " " + c.UTC_Year);
		}
		return list;
	}

	private String date(int iMinutesAgo) {
		// Long date with medium time in the default locale, which is how the conversation rows are
		// expected to show the last message's time.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(lNow - iMinutesAgo * 60000L);
	}

	// ---- jobs ----

	@Test
	public void chatTabListsStoredConversationsNewestFirstAndSearches() {
		store(ANNA, 1, false, UNREAD, "Hello, how are you?", 120);
		store(ANNA, 2, true, DELIVERED, "Fine, thanks", 119);
		store(BOB, 3, false, UNREAD, "Lunch today?", 30);
		// Bob's newest message, 29 minutes ago, is newer than Anna's, 119 minutes ago, so Bob
		// comes before Anna.
		store(BOB, 4, false, UNREAD, "At noon, at the usual place near the station", 29);
		// A conversation whose only message is still sending has no time yet, and comes first.
		store(CARL, 5, true, SENDING, "pending", 10);
		signIn();
		ConversationsActivity conv = chatTab();
		ListView lv = conv.findViewById(R.id.ListViewConversations);
		// Bob's long text shows as its first 26 characters plus " ..."; the counts read "2|new
		// messages" for Bob and "1|new message" for Anna, whose outgoing reply is not unread.
		assertEquals(List.of("Carl Cook|", "Bob Brown|" + date(29) + "|At noon, at the usual plac ...|2|new messages",
				"Anna Adams|" + date(119) + "|Fine, thanks|1|new message"), rows(lv));

		View bar = conv.findViewById(R.id.LinearLayoutConversationsSearch);
		assertEquals(View.GONE, bar.getVisibility());
		// The search bar starts hidden, is opened from the menu item, and filters on "ann"
		// regardless of case.
		shadowOf(conv).clickMenuItem(R.id.menu_conversations_search);
		assertEquals(View.VISIBLE, bar.getVisibility());
		((TextView) conv.findViewById(R.id.EditTextConversationsSearch)).setText("ann");
		assertEquals(1, rows(lv).size());
		assertTrue(rows(lv).get(0).startsWith("Anna Adams|"));
		// Clearing hides the bar again and restores all three rows; the search key reopens it and
		// reports itself handled.
		conv.findViewById(R.id.ImageButtonConversationsClear).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(3, rows(lv).size());
		assertTrue(conv.onSearchRequested());
		assertEquals(View.VISIBLE, bar.getVisibility());

		lv.performItemClick(null, 0, 0);
		ChatNewActivity chat = (ChatNewActivity) d.settle();
		assertEquals("Carl Cook", ((TextView) chat.findViewById(R.id.chatTextViewName)).getText().toString());
		// Carl's only message has no time yet, so the conversation header shows an empty date.
		assertEquals("", ((TextView) chat.findViewById(R.id.chatTextViewDate)).getText().toString());
		assertTrue(messages(chat).get(0), messages(chat).get(0).matches(".+\\|pending\\|Sending"));
	}

	@Test
	public void deleteRemovesConversationFromListAndDatabase() {
		store(ANNA, 1, false, UNREAD, "Hello", 60);
		store(BOB, 2, false, UNREAD, "Hi", 30);
		signIn();
		ListView lv = chatTab().findViewById(R.id.ListViewConversations);
		// Row 1 is Anna's older conversation. Delete removes it from the list and from the
		// database, with Bob's counts left as they were.
		longPress(lv, 1, "Delete");
		assertEquals(1, rows(lv).size());
		assertTrue(rows(lv).get(0).startsWith("Bob Brown|"));
		assertEquals(List.of(BOB + " 1/1 Hi " + new UtcDate(lNow).GetYear()), conversations());
		assertEquals("", stored(ANNA));
	}

	@Test
	public void chatContactsListsUsersSearchesAndOpensChat() {
		signIn();
		chatTab().findViewById(R.id.ImageButtonConversationsNew).performClick();
		Activity contacts = d.settle();
		assertTrue(contacts instanceof ChatContactsActivity);
		ListView lv = contacts.findViewById(R.id.ListViewChatContactsList);
		// Only contacts registered as users are listed, so Carl is absent; the search "BO" matches
		// Bob regardless of case.
		assertEquals(List.of("Anna Adams", "Bob Brown"), rows(lv));
		shadowOf(contacts).clickMenuItem(R.id.menu_chatcontacts_search);
		((TextView) contacts.findViewById(R.id.EditTextChatContactsSearch)).setText("BO");
		assertEquals(List.of("Bob Brown"), rows(lv));
		lv.performItemClick(null, 0, 0);
		ChatNewActivity chat = (ChatNewActivity) d.settle();
		assertEquals("Bob Brown", ((TextView) chat.findViewById(R.id.chatTextViewName)).getText().toString());
		assertEquals(List.of(), messages(chat));
	}

	@Test
	public void chatContactsResumedWhileLoadingLeaveNoDialogUp() throws Exception {
		signIn();
		ConversationsActivity conv = chatTab();
		ChatContactsActivity contacts;
		// The phone's contacts load again; the screen goes off and on before they are in.
		CLock.getInstance().myLock();
		try {
			CAsyncContacts.Instance().Reload(app);
			conv.findViewById(R.id.ImageButtonConversationsNew).performClick();
			contacts = (ChatContactsActivity) d.settle();
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(contacts);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(contacts);
		} finally {
			CLock.getInstance().myUnlock();
		}
		while (CAsyncContacts.Instance().ContactsQuery(null, app) == null)
			Thread.sleep(5);
		d.settle();
		assertEquals(List.of("Anna Adams", "Bob Brown"), rows(contacts.findViewById(R.id.ListViewChatContactsList)));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void sendShowsSendingThenDeliveredThenReadAndClosesOnSignOut() {
		signIn();
		ChatNewActivity chat = openChat("Anna Adams");
		TextView edit = chat.findViewById(R.id.EditTextChatNew);
		// The mistake: an empty message is not sent.
		edit.setText("   ");
		chat.findViewById(R.id.ButtonSendChatNew).performClick();
		d.settle();
		assertEquals(List.of(), messages(chat));
		// A text of spaces only counts as empty: nothing is shown and nothing is stored.
		assertEquals("", stored(ANNA));

		edit.setText("See you at eight");
		// With the lock held, idling only the main looper shows the message as Sending; after
		// myUnlock, settle lets it reach Delivered and the edit field is cleared.
		CLock.getInstance().myLock();
		try {
			chat.findViewById(R.id.ButtonSendChatNew).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(messages(chat).get(0), messages(chat).get(0).matches(".+\\|See you at eight\\|Sending"));
		} finally {
			CLock.getInstance().myUnlock();
		}
		d.settle();
		assertEquals("", edit.getText().toString());
		assertTrue(messages(chat).get(0), messages(chat).get(0).matches(".+\\|See you at eight\\|Delivered at .+"));
		// Anna reading the message moves it to Read in the list and to READ in the database; the
		// header badge counts messages sent.
		Engine.peerRead(ANNA);
		d.settle();
		assertTrue(messages(chat).get(0), messages(chat).get(0).matches(".+\\|See you at eight\\|Read at .+"));
		assertEquals("See you at eight:" + READ, stored(ANNA));
		assertEquals("1", ((TextView) chat.findViewById(R.id.chatTextViewBadge)).getText().toString());
		// The header counts each message sent, as the database does.
		edit.setText("Or nine");
		chat.findViewById(R.id.ButtonSendChatNew).performClick();
		d.settle();
		// The stored strings sort alphabetically, so "Or nine", still DELIVERED, comes first; the
		// header switches to the plural "messages".
		assertEquals("Or nine:" + DELIVERED + " See you at eight:" + READ, stored(ANNA));
		assertEquals("2", ((TextView) chat.findViewById(R.id.chatTextViewBadge)).getText().toString());
		assertEquals("messages", ((TextView) chat.findViewById(R.id.chatTextViewTotalMessages)).getText().toString());

		// Signing out closes the open conversation.
		app.SignOut();
		d.settle();
		assertNull(d.find(ChatNewActivity.class));
	}

	@Test
	public void incomingMessageIsShownReadAndRaisesToneOrNotification() throws Exception {
		signIn();
		ChatNewActivity chat = openChat("Anna Adams");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message arriving in the open conversation is shown, stored as READ, raises no
		// notification and plays one tone.
		Engine.messageIn(ANNA, "Are you coming?");
		d.settle();
		assertEquals(1, messages(chat).size());
		assertTrue(messages(chat).get(0).startsWith("Are you coming?|"));
		assertEquals("Are you coming?:" + READ, stored(ANNA));
		assertNull(shadowOf(nm).getNotification(21));
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		// Bob writes while the Chat tab is in front: a tone, and he tops the list.
		d.back();
		d.back();
		ListView lv = chatTab().findViewById(R.id.ListViewConversations);
		Engine.messageIn(BOB, "Hi");
		d.settle();
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertTrue(rows(lv).get(0).matches("Bob Brown\\|.+\\|Hi\\|1\\|new message"));
		// ... and while the dial pad is in front: a notification, no tone.
		tab(3);
		Thread.sleep(1000); // the last message of a conversation is found by its time, to the second
		Engine.messageIn(BOB, "Call me");
		d.settle();
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertNotNull(shadowOf(nm).getNotification(21));
		assertEquals("Call me:" + UNREAD + " Hi:" + UNREAD, stored(BOB));
		// Both of Bob's messages are counted as unread while the dial pad is in front.
		assertTrue(conversations().get(1).startsWith(BOB + " 2/2 Call me "));
	}

	@Test
	public void notificationOpensConversationOnChatTab() {
		signIn();
		tab(3);
		Engine.messageIn(BOB, "Call me");
		d.settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(21);
		// The notification's content intent carries the conversation-update action; starting it
		// leaves exactly the first screen, the tabs and the chat, with the Chat tab selected.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("solredor.Scydo.ConversationUpdate", intent.getAction());
		ScydoTabs tabs = d.find(ScydoTabs.class);
		d.start(intent);
		ChatNewActivity chat = d.find(ChatNewActivity.class);
		assertEquals(List.of(d.screens().get(0), tabs, chat), d.screens());
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals("Bob Brown", ((TextView) chat.findViewById(R.id.chatTextViewName)).getText().toString());
		assertTrue(messages(chat).get(0).startsWith("Call me|"));
		// Opening the conversation marks the message read and cancels the notification; back
		// returns to the tabs, and the exit menu closes every screen.
		assertEquals("Call me:" + READ, stored(BOB));
		assertNull(shadowOf(nm).getNotification(21));
		assertSame(tabs, d.back());
		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_exit);
		d.settle();
		assertEquals(List.of(), d.screens());
	}

	@Test
	public void longPressOffersResendForFailedDeleteAndInfo() {
		signIn();
		// Carl is no user of the service (yet): the message fails.
		app.ViewConversationUpdate(CARL, false);
		ChatNewActivity chat = (ChatNewActivity) d.settle();
		((TextView) chat.findViewById(R.id.EditTextChatNew)).setText("Try this app");
		chat.findViewById(R.id.ButtonSendChatNew).performClick();
		d.settle();
		assertTrue(messages(chat).get(0), messages(chat).get(0).matches(".+\\|Try this app\\|Failed User not found"));
		ListView lv = chat.findViewById(R.id.ListViewChatNew);
		longPress(lv, 1, "Info");
		assertEquals("|Resend|Delete|Info", titles());
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		String sInfo = shadowOf(info).getMessage().toString();
		// The Info dialog spells out direction and state, and it ends with the error text.
		assertTrue(sInfo, sInfo.contains("Direction: outgoing\nState: Failed\n") && sInfo.endsWith("Error: User not found"));

		Engine.addUser(CARL);
		// Once Carl is registered, Resend adds a second, delivered copy and keeps the failed one
		// at row 1. The Delete that follows removes that failed row, so only the delivered copy
		// stays stored.
		longPress(lv, 1, "Resend");
		assertEquals(2, messages(chat).size());
		assertTrue(messages(chat).get(1), messages(chat).get(1).matches(".+\\|Try this app\\|Delivered at .+"));
		assertEquals("2", ((TextView) chat.findViewById(R.id.chatTextViewBadge)).getText().toString());
		longPress(lv, 1, "Delete");
		assertEquals(1, messages(chat).size());
		assertEquals("Try this app:" + DELIVERED, stored(CARL));
		// A delivered message offers no Resend.
		longPress(lv, 1, "");
		assertEquals("|Delete|Info", titles());
	}

	// ---- the chat database ----

	@Test
	public void storageInsertsGetsAndCountsOnFirstUse() {
		// The first insert creates the ChatDbs database file.
		assertEquals(OK, store(ANNA, 11, false, UNREAD, "one", 3));
		assertTrue(app.getDatabasePath("ChatDbs").exists());
		assertEquals(OK, store(ANNA, 12, true, DELIVERED, "two", 2));
		assertEquals(OK, store(BOB, 13, false, UNREAD, "three", 1));
		// A message for Anna under another owner is stored but appears in none of USER's lists; it
		// is counted in the unread total of 3, together with "one" and "three".
		assertEquals(OK, store("+31699999999", ANNA, 14, false, UNREAD, "other owner", 1));
		// Reusing id 11 fails even though the text differs.
		assertEquals(ERROR, store(ANNA, 11, false, UNREAD, "same id", 1));

		// A single-message answer holds one MessageInfo in [1] and one MessageData in [2], not
		// arrays.
		Object[] ao = ask(r -> Engine.itfStorage.IStorageGetMessage(r, USER, 12));
		assertEquals(OK, ao[0]);
		assertEquals("two", ((MessageData) ao[2]).sMessage);
		assertTrue(((MessageInfo) ao[1]).bDirectionOutgoing);
		assertEquals(NOT_FOUND, ask(r -> Engine.itfStorage.IStorageGetMessage(r, USER, 99))[0]);
		assertEquals("one:" + UNREAD + " two:" + DELIVERED, stored(ANNA));
		int iYear = new UtcDate(lNow).GetYear();
		// Anna's conversation has 2 messages with 1 unread, and its last text is "two", stored 2
		// minutes ago against 3 for "one".
		assertEquals(List.of(ANNA + " 2/1 two " + iYear, BOB + " 1/1 three " + iYear), conversations());
		// The unread count covers every owner's conversations, as its query is written.
		assertEquals(List.of(OK, 3), List.of(ask(r -> Engine.itfStorage.IStorageGetUnreadMessageCount(r, USER))));

		// A cancelled request gets no answer; the next one does.
		CLock.getInstance().myLock();
		try {
			Engine.itfStorage.IStorageGetAllConversations(-7, USER);
			Engine.itfStorage.IStorageCancel(-7);
		} finally {
			CLock.getInstance().myUnlock();
		}
		assertEquals(2, conversations().size());
		assertNull(Engine.answer(-7));
	}

	@Test
	public void storageStatusFollowsTheStateRules() {
		store(ANNA, 21, true, SENDING, "out", 5);
		store(ANNA, 22, false, UNREAD, "in", 4);
		// A message still sending has no time: the conversation has no date.
		store(BOB, 23, true, SENDING, "pending", 3);
		// Bob's only message is still sending, so his conversation has 1 message, 0 unread, empty
		// text and year 0.
		assertEquals(BOB + " 1/0  0", conversations().get(1));
		assertEquals(OK, update(DELIVERING, 21));
		assertEquals(OK, update(DELIVERED, 21));
		// Not allowed: Delivered back to Sending; the state stays.
		assertEquals(OK, update(SENDING, 21));
		assertEquals("in:" + UNREAD + " out:" + DELIVERED, stored(ANNA));
		// One unknown id fails the whole update.
		assertEquals(ERROR, update(READ, 21, 99));
		assertEquals("in:" + UNREAD + " out:" + DELIVERED, stored(ANNA));
		assertEquals(OK, update(READ, 21, 22));
		assertEquals("in:" + READ + " out:" + READ, stored(ANNA));
		// update() passes the current time. After the READ update, "out" is the last text although
		// "in" was stored a minute later.
		assertEquals(ANNA + " 2/0 out " + new UtcDate().GetYear(), conversations().get(0));
		// Once failed, Bob's pending message gets a date and shows as the last text; a later move
		// back to SENDING is answered OK.
		assertEquals(OK, update(FAILED, 23));
		assertEquals(BOB + " 1/0 pending " + new UtcDate().GetYear(), conversations().get(1));
		assertEquals(OK, update(SENDING, 23));
	}

	@Test
	public void storageDeletesMessagesAndConversations() {
		store(ANNA, 31, false, UNREAD, "first", 5);
		store(ANNA, 32, true, DELIVERED, "second", 4);
		store(BOB, 33, false, UNREAD, "bob", 3);
		int iYear = new UtcDate(lNow).GetYear();
		// Deleting a message recounts its conversation; deleting it again gives ERROR.
		assertEquals(OK, ask(r -> Engine.itfStorage.IStorageDeleteMessage(r, USER, 32))[0]);
		assertEquals(ANNA + " 1/1 first " + iYear, conversations().get(0));
		assertEquals(ERROR, ask(r -> Engine.itfStorage.IStorageDeleteMessage(r, USER, 32))[0]);
		// Deleting Anna's last message removes her conversation altogether.
		assertEquals(OK, ask(r -> Engine.itfStorage.IStorageDeleteMessage(r, USER, 31))[0]);
		assertEquals(List.of(BOB + " 1/1 bob " + iYear), conversations());
		// Deleting a conversation removes its messages, and a second delete of the same party
		// gives ERROR.
		assertEquals(OK, ask(r -> Engine.itfStorage.IStorageDeleteConversation(r, USER, BOB))[0]);
		assertEquals(List.of(), conversations());
		assertEquals("", stored(BOB));
		assertEquals(ERROR, ask(r -> Engine.itfStorage.IStorageDeleteConversation(r, USER, BOB))[0]);
	}

	@Test
	public void storageAnswersAfterAQuickStopAndStart() {
		// The app stops and starts again while the database still answers a request.
		CLock.getInstance().myLock();
		try {
			Engine.itfStorage.IStorageGetAllConversations(-8, USER);
			app.Stop();
			app.Start();
		} finally {
			CLock.getInstance().myUnlock();
		}
		d.settle();
		assertEquals(OK, store(ANNA, 41, false, UNREAD, "after", 1));
		assertEquals("after:" + UNREAD, stored(ANNA));
	}
}
