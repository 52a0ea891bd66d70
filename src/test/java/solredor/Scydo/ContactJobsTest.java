/*
 * Drives the app's contact features from launch: the Contacts tab over the address book set up by
 * TestContacts, contact details with their quick-action popups, favorites, uploads of contact
 * numbers to Engine, invitations by SMS and e-mail, and the web tab. Helpers read a ListView by
 * measuring and laying it out and joining the visible texts of each laid-out child. They find
 * views by their shown text, climbing to a clickable parent before clicking. until() polls with
 * settle because contacts and uploads arrive asynchronously, and tests that start a VoIP call end
 * it with hangUp.
 */
package solredor.Scydo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Engine;

/**
 * Contacts, contact details, favorites, the contact list upload, invitations and the web tab, each
 * from the app's start over the phone's contacts (TestContacts) with the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
	private static final String USER = "+31612345678";
	private static final String ANNA = "+31611111111";
	/**
	 * ANNA is registered with Engine in setUp; BERT is not, so he is offered invitations.
	 */
	private static final String BERT = "+31622222222";

	private AppDriver d;

	@Before
	public void setUp() throws Exception {
		Engine.reset();
		TestContacts.reset();
		// Anna uses the service and has her number twice, in two spellings.
		long lAnna = TestContacts.add("Anna", true, ANNA, "06 1111 1111");
		TestContacts.setEmail(lAnna, "anna@example.org");
		// A small PNG photo is stored for Anna so that her details show a bitmap avatar.
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		TestContacts.setPhoto(lAnna, out.toByteArray());
		// Bert's e-mail address pre-fills the e-mail invitation form.
		TestContacts.setEmail(TestContacts.add("Bert", false, BERT), "bert@example.org");
		TestContacts.add("Carla", true, "0633333333");
		Engine.addUser(ANNA);
		// The app is not started here; each test chooses whether to sign in first.
		d = new AppDriver();
	}

	/** Signs in as SignInActivity does, then starts the app like the launcher. */
	private ScydoTabs startSignedIn() {
		// Setting the account before d.start() makes the launch skip the sign-in flow; awaitIdle
		// lets Engine finish handling it first.
		d.app().SetChangedUserAccount(USER, "secret", 528);
		Engine.awaitIdle();
		d.start();
		return d.find(ScydoTabs.class);
	}

	/** Ends the VoIP call in progress, so its media threads do not run on into other tests. */
	private void hangUp() {
		Engine.peerHangUp();
		d.settle();
		assertFalse(d.front() instanceof CallActivity);
	}

	/**
	 * Up to 500 rounds of 10 ms, settling the app each round, so the condition has about 5 s to
	 * become true before the final assert fails.
	 */
	private void until(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(10);
			d.settle();
		}
		assertTrue("waited 5 s", cond.getAsBoolean());
	}

	/**
	 * The tests use index 2 for Contacts and 5 for the web tab.
	 */
	private Activity tab(ScydoTabs tabs, int i) {
		tabs.getTabHost().setCurrentTab(i);
		d.settle();
		return tabs.getCurrentActivity();
	}

	/**
	 * Unlike the chat tests' helper, only TextViews are checked for visibility, and the children
	 * of a hidden group are still read.
	 */
	private static List<String> texts(View v, List<String> list) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			list.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), list);
		return list;
	}

	private static List<String> rows(ListView lv) {
		// The list is measured and laid out at 480x800 so its children exist; only rows that fit
		// into that size are read.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			list.add(String.join(" ", texts(lv.getChildAt(i), new ArrayList<String>())));
		return list;
	}

	/** Clicks the row whose text starts with sText. */
	private void clickRow(ListView lv, String sText) {
		List<String> list = rows(lv);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).startsWith(sText)) {
				// The laid-out child is passed as the clicked view, and i is used as both position
				// and id.
				lv.performItemClick(lv.getChildAt(i), i, i);
				d.settle();
				return;
			}
		throw new AssertionError(sText + " not in " + list);
	}

	/**
	 * Depth-first search for the first TextView whose text equals sText exactly; null when none
	 * matches.
	 */
	private static View withText(View v, String sText) {
		if (v instanceof TextView && sText.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), sText);
				if (found != null)
					return found;
			}
		return null;
	}

	private View popup() {
		return shadowOf(d.app()).getLatestPopupWindow().getContentView();
	}

	/** Clicks the view showing sText (or the clickable view holding it) and settles. */
	private void click(View root, String sText) {
		View v = withText(root, sText);
		// Climbs from the matched text to its nearest clickable ancestor, as in rows where the
		// label itself takes no clicks.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		d.settle();
	}

	private void click(Activity a, String sText) {
		click(a.getWindow().getDecorView(), sText);
	}

	/** Clicks the quick action with the title given in the popup shown last. */
	private void quickAction(String sTitle) {
		click(popup(), sTitle);
	}

	private ContactsActivity contacts(ScydoTabs tabs) throws InterruptedException {
		ContactsActivity a = (ContactsActivity) tab(tabs, 2);
		// The contacts load asynchronously, so the test waits for a first row before using the
		// list.
		until(() -> rows(list(a)).size() > 0);
		return a;
	}

	private static ListView list(Activity a) {
		// Favorites, details and the contacts tab each keep their list under a different id.
		return (ListView) a.findViewById(a instanceof FavoritesActivity ? R.id.ListViewFavoritesList
				: a instanceof ContactDetailsActivity ? R.id.ListViewPhoneList : R.id.ListViewContactsList);
	}

	private ContactDetailsActivity details(ScydoTabs tabs, String sName) throws InterruptedException {
		clickRow(list(contacts(tabs)), sName);
		return (ContactDetailsActivity) d.front();
	}

	/** The intents started for activities outside the app (browser), oldest first. */
	private List<Intent> outside() {
		List<Intent> list = new ArrayList<Intent>();
		Intent i;
		// Drains every started intent and keeps only those without a component, meaning activities
		// outside the app. Inserting each at index 0 reverses the order in which the shadow hands
		// them back.
		while ((i = shadowOf(d.app()).getNextStartedActivity()) != null)
			if (i.getComponent() == null)
				list.add(0, i);
		return list;
	}

	@Test
	public void contactsTabListsThePhonesContactsFiltersUsersAndOpensDetails() throws Exception {
		ScydoTabs tabs = startSignedIn();
		ContactsActivity a = contacts(tabs);
		assertEquals(Arrays.asList("Anna", "Bert", "Carla"), rows(list(a)));
		// Anna is a user of the service: her row has the service's icon.
		assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.contact_row_backicon).getVisibility());
		assertEquals(View.INVISIBLE, list(a).getChildAt(1).findViewById(R.id.contact_row_backicon).getVisibility());

		// The filter is saved as the setting read back by getSettingScydoOnly.
		CheckBox only = (CheckBox) a.findViewById(R.id.checkBoxContactsOnlyScydo);
		only.performClick();
		d.settle();
		assertEquals(Arrays.asList("Anna"), rows(list(a)));
		assertTrue(d.app().getSettingScydoOnly());

		clickRow(list(a), "Anna");
		ContactDetailsActivity details = (ContactDetailsActivity) d.front();
		assertEquals("Anna", ((TextView) details.findViewById(R.id.ContactDetailsTextViewName)).getText());
		assertTrue(((ImageView) details.findViewById(R.id.ContactDetailsImageViewAvator)).getDrawable() instanceof BitmapDrawable);
		// Both spellings of Anna's number are one user's number: one row, cleaned.
		assertEquals(Arrays.asList(ANNA), rows(list(details)));

		// Back to the list; unticking the box clears the setting and shows all three contacts
		// again.
		d.back();
		only.performClick();
		d.settle();
		assertFalse(d.app().getSettingScydoOnly());
		assertEquals(3, rows(list(a)).size());
	}

	@Test
	public void contactsLoadBehindAProgressDialogWhenTheTabAsksFirst() throws Exception {
		// Without an account, the launch shows Welcome; the tab is opened before the contacts are
		// in, behind a progress dialog that is closed once they arrive.
		assertTrue(d.start() instanceof WelcomeActivity);
		ContactsActivity a = contacts(d.find(ScydoTabs.class));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading. Please wait...", shadowOf(dialog).getMessage());
		assertFalse(dialog.isShowing());
		assertEquals(3, rows(list(a)).size());
	}

	@Test
	public void detailsFreeCallOfAUserOpensTheCallScreen() throws Exception {
		ContactDetailsActivity details = details(startSignedIn(), "Anna");
		clickRow(list(details), ANNA);
		// A registered number gets these three actions; a non-user gets Invite and Voip call.
		assertEquals(Arrays.asList("Free call", "Chat", "Voip call"), texts(popup(), new ArrayList<String>()));
		quickAction("Free call");
		assertTrue(d.front() instanceof CallActivity);
		assertEquals(ANNA, d.front().getIntent().getStringExtra("phonenumber"));
	}

	@Test
	public void detailsChatOpensTheConversationAndVoipCallCallsOut() throws Exception {
		ScydoTabs tabs = startSignedIn();
		// Credit is set before the VoIP call is placed from details.
		Engine.setCredit(USER, 500);
		clickRow(list(details(tabs, "Anna")), ANNA);
		quickAction("Chat");
		assertTrue(d.front() instanceof ChatNewActivity);
		assertEquals(ANNA, d.front().getIntent().getStringExtra("scydocontactnumber"));
		d.back();

		// Others are offered an invitation and a VoIP call only.
		clickRow(list(details(tabs, "Bert")), BERT);
		assertEquals(Arrays.asList("Invite", "Voip call"), texts(popup(), new ArrayList<String>()));
		quickAction("Voip call");
		assertTrue(d.front() instanceof CallActivity);
		assertEquals(BERT, d.front().getIntent().getStringExtra("phonenumber"));		hangUp();
	}

	@Test
	public void favoritesListTheStarredContactsWithTheSameDetails() throws Exception {
		startSignedIn();
		Engine.setCredit(USER, 500);
		// Favorites are opened by their own intent action and list only starred contacts.
		FavoritesActivity fav = (FavoritesActivity) d.start(new Intent("solredor.Scydo.FAVORITES"));
		until(() -> rows(list(fav)).size() > 0);
		assertEquals(Arrays.asList("Anna", "Carla"), rows(list(fav)));

		// Back from the details starts nothing.
		clickRow(list(fav), "Carla");
		assertEquals(Arrays.asList("0633333333"), rows(list(d.front())));
		// Back from details returns to the favorites screen itself, with no new activity started.
		assertEquals(fav, d.back());

		clickRow(list(fav), "Carla");
		clickRow(list(d.front()), "0633333333");
		quickAction("Voip call");
		assertTrue(d.front() instanceof CallActivity);
		assertEquals("0633333333", d.front().getIntent().getStringExtra("phonenumber"));		hangUp();
	}

	@Test
	public void contactListGoesUpAfterSignInAndOnChangesAtMostOnceAMinute() throws Exception {
		startSignedIn();
		// The first upload after sign-in holds every number in address-book order, with both
		// spellings of Anna's number kept as entered.
		until(() -> Engine.contactNumbers().length == 4);
		assertArrayEquals(new String[] { ANNA, "06 1111 1111", BERT, "0633333333" }, Engine.contactNumbers());

		TestContacts.add("Dirk", false, "+31644444444");
		TestContacts.changed();
		until(() -> Engine.contactNumbers().length == 5);

		// A second change within the minute goes up when the minute is over.
		TestContacts.add("Eva", false, "+31655555555");
		TestContacts.changed();
		Thread.sleep(300);
		d.settle();
		assertEquals(5, Engine.contactNumbers().length);
		d.advance(60 * 1000);
		until(() -> Engine.contactNumbers().length == 6);
	}

	@Test
	public void inviteSendsAnSmsPerNumberOrAnEmailAfterCheckingTheAddress() throws Exception {
		clickRow(list(details(startSignedIn(), "Bert")), BERT);
		quickAction("Invite");
		InviteActivity invite = (InviteActivity) d.front();
		click(invite, "Invite by e-mail");
		InviteEMailActivity mail = (InviteEMailActivity) d.front();
		EditText address = (EditText) mail.findViewById(R.id.InviteEMailMailAddress);
		assertEquals("bert@example.org", address.getText().toString());
		((EditText) mail.findViewById(R.id.InviteEMailName)).setText("Me");
		// An address without "@" is refused with a toast, and the form stays open.
		address.setText("bert.example.org");
		mail.findViewById(R.id.InviteEMailSendEMailButton).performClick();
		d.settle();
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		assertEquals(mail, d.front());
		address.setText("bert@example.org");
		mail.findViewById(R.id.InviteEMailSendEMailButton).performClick();
		d.settle();
		// The recorded invitation holds the type, the address and the sender's name; afterwards
		// the invite screen is back in front.
		assertEquals(Arrays.asList("invitationTypeEmail bert@example.org Me"), Engine.invitations());
		assertEquals(invite, d.front());
		assertEquals("Thank you for sending an invitation!", ShadowToast.getTextOfLatestToast());

		// Exactly one toast is expected from the SMS invitation, which names USER as the sender
		// and returns to the details screen.
		int iToasts = ShadowToast.shownToastCount();
		click(invite, "Sms: " + BERT);
		assertEquals("invitationTypeSms " + BERT + " " + USER, Engine.invitations().get(1));
		assertTrue(d.front() instanceof ContactDetailsActivity);
		assertEquals(iToasts + 1, ShadowToast.shownToastCount());
		assertEquals("Thank you for sending an invitation!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmailInvitationWithoutNameOrCancelledSendsNothing() throws Exception {
		clickRow(list(details(startSignedIn(), "Bert")), BERT);
		quickAction("Invite");
		click(d.front(), "Invite by e-mail");
		// A missing name is refused; leaving the form with back reports the invitation cancelled
		// and records nothing.
		d.front().findViewById(R.id.InviteEMailSendEMailButton).performClick();
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		d.back();
		assertTrue(d.front() instanceof InviteActivity);
		assertEquals("Invitation was cancelled.", ShadowToast.getTextOfLatestToast());
		assertTrue(Engine.invitations().isEmpty());
	}

	@Test
	public void webTabOpensTheSiteTheSharesAndInvitesAnybody() throws Exception {
		ScydoTabs tabs = startSignedIn();
		Activity web = tab(tabs, 5);
		// Drains intents started earlier, so only those from this tab's clicks are checked.
		outside();
		web.findViewById(R.id.WebLinearLayoutScydoSite).performClick();
		d.settle();
		// The four share buttons each start an outside intent after the site link.
		for (int id : new int[] { R.id.WebImageViewFacebook, R.id.WebImageViewTwitter, R.id.WebImageViewMySpace, R.id.WebImageViewDigg })
			web.findViewById(id).performClick();
		List<Intent> started = outside();
		assertEquals("http://127.0.0.1:8080/account?user=" + USER, started.get(0).getDataString());
		List<String> hosts = new ArrayList<String>();
		for (Intent i : started)
			hosts.add(i.getAction().equals(Intent.ACTION_VIEW) ? i.getData().getHost() : i.getAction());
		assertEquals(Arrays.asList("127.0.0.1", "www.facebook.com", "www.twitter.com", "www.myspace.com", "digg.com"), hosts);

		click(web, "Invite a friend");
		InviteAnybodyActivity anybody = (InviteAnybodyActivity) d.front();
		click(anybody, "Invite by SMS");
		EditText number = (EditText) anybody.findViewById(R.id.InviteAnybodyPhonenumber);
		// A number without a leading "+" is refused; the international form is accepted and sent
		// with USER as the sender.
		number.setText("0655555555");
		click(anybody, "Send SMS");
		assertEquals("Please enter a valid phone number in international format starting with +", ShadowToast.getTextOfLatestToast());
		number.setText("+31655555555");
		click(anybody, "Send SMS");
		assertEquals(Arrays.asList("invitationTypeSms +31655555555 " + USER), Engine.invitations());
		assertEquals("Thank you for sending an invitation!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmailFromTheWebTabCancelledIsReportedCancelled() throws Exception {
		Activity web = tab(startSignedIn(), 5);
		click(web, "Invite a friend");
		click(d.front(), "Invite by e-mail");
		assertTrue(d.front() instanceof InviteEMailActivity);
		d.back();
		// The web screen may come back as the tabs' current child or directly in front, so both
		// cases are accepted.
		assertEquals(web, d.front() instanceof ScydoTabs ? ((ScydoTabs) d.front()).getCurrentActivity() : d.front());
		assertEquals("Invitation was cancelled.", ShadowToast.getTextOfLatestToast());
		assertTrue(Engine.invitations().isEmpty());
	}
}
