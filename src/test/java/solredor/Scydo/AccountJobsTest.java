/*
 * Walks the launcher's account flows through the app's real activities, with Engine holding
 * accounts, credit and verification codes. Each test resets Engine and gets an AppDriver with
 * mStopCovered set. The helpers click a view and settle, then return the activity in front, so
 * most checks read that activity or the toast and dialog shadows. signIn, statusTab, signedOut and
 * verifyScreen build the common starting states. Tests that make a second driver start the app
 * again over the stored account.
 */
package solredor.Scydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CLock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Engine;

/**
 * The account jobs from the launcher: welcome, sign in, new user with verification, status and
 * sign out, through the app's own screens with the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * USER_A is a Dutch number and USER_B a Belgian one. The screens build them from the country
	 * prefix plus the typed number.
	 */
	private static final String USER_A = "+31612345678";
	private static final String USER_B = "+32470123456";
	/**
	 * Start of the verify screen's info text when the code goes out by text message; BY_CALL is
	 * the text after a new code is requested.
	 */
	private static final String BY_SMS = "A code has been sent to your phone in a text message";
	private static final String BY_CALL = "Please wait while the phone number is called.";

	private AppDriver d;

	@Before
	public void setUp() {
		Engine.reset();
		d = driver();
	}

	private static AppDriver driver() {
		AppDriver driver = new AppDriver();
		// Set on every driver here, including the second one built partway through a test.
		driver.mStopCovered = true;
		return driver;
	}

	// ---- helpers ----

	private Activity click(Activity a, int iId) {
		// Clicks synchronously, then settles, so the returned activity is whatever is in front
		// afterwards.
		a.findViewById(iId).performClick();
		return d.settle();
	}

	private static void type(Activity a, int iId, String sText) {
		((TextView) a.findViewById(iId)).setText(sText);
	}

	private static String text(Activity a, int iId) {
		return ((TextView) a.findViewById(iId)).getText().toString();
	}

	private static boolean shown(Activity a, int iId) {
		return a.findViewById(iId).getVisibility() == View.VISIBLE;
	}

	/**
	 * Selects the spinner entry that is the same Country object PhoneValidation returns, compared
	 * by identity. If nothing matches, the selection is unchanged. settle lets the prefix label
	 * update.
	 */
	private void selectCountry(Activity a, int iSpinner, String sLetters) {
		Spinner spinner = (Spinner) a.findViewById(iSpinner);
		Country country = PhoneValidation.instance.GetCountry(sLetters);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i) == country)
				spinner.setSelection(i);
		d.settle();
	}

	/**
	 * Message of the most recent AlertDialog; it throws if no dialog was shown.
	 */
	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Six tabs: tabs 4 and 5 are always enabled, and the first four only when signed in. For
	 * example, with bServices false, tab 2 must be disabled and tab 4 enabled.
	 */
	private static void assertTabs(ScydoTabs tabs, boolean bServices) {
		for (int i = 0; i < 6; i++)
			assertEquals("tab " + i, bServices || i >= 4, tabs.getTabHost().getTabWidget().getChildTabViewAt(i).isEnabled());
	}

	/** Signs in from the Welcome screen with a number typed after the country's prefix. */
	private ScydoTabs signIn(String sLetters, String sNumber, String sPassword) {
		Activity s = click(d.start(), R.id.WelcomeButtonSignIn);
		selectCountry(s, R.id.SignInSpinnerCountry, sLetters);
		type(s, R.id.SignInEditTextPhoneNumber, sNumber);
		type(s, R.id.SignInEditTextPassword, sPassword);
		// The front activity is cast to ScydoTabs, so a failed sign-in shows up as a
		// ClassCastException.
		return (ScydoTabs) click(s, R.id.SignInButtonSignIn);
	}

	private StatusActivity statusTab() {
		ScydoTabs tabs = d.find(ScydoTabs.class);
		// Tab 4 is the status tab, which the tab host runs as a child activity.
		tabs.getTabHost().setCurrentTab(4);
		d.settle();
		return (StatusActivity) tabs.getCurrentActivity();
	}

	/** Signs in as USER_A, then signs out on the settings tab. */
	private StatusActivity signedOut() {
		signIn("NL", "612345678", "secret");
		StatusActivity status = statusTab();
		// Clicked while signed in, this button signs out; afterwards it reads "Sign in".
		click(status, R.id.StatusButtonSignOut);
		return status;
	}

	// ---- welcome ----

	@Test
	public void welcomeSignInWithNewCredentialsEnablesTheTabs() {
		// SIM country "nl" makes Netherlands the preselected country.
		shadowOf(d.app().getSystemService(TelephonyManager.class)).setSimCountryIso("nl");
		Activity welcome = d.start();
		ScydoTabs tabs = d.find(ScydoTabs.class);
		assertTabs(tabs, false);

		Activity s = click(welcome, R.id.WelcomeButtonSignIn);
		assertTrue(s instanceof SignInActivity);
		assertEquals("Netherlands", ((Spinner) s.findViewById(R.id.SignInSpinnerCountry)).getSelectedItem().toString());
		assertEquals("+31", text(s, R.id.SignInTextViewPrefix));
		// The leading 0 of the national number is dropped, so +31 plus 0612345678 gives USER_A.
		type(s, R.id.SignInEditTextPhoneNumber, "0612345678");
		type(s, R.id.SignInEditTextPassword, "secret");
		assertSame(tabs, click(s, R.id.SignInButtonSignIn));

		// The sign-in progress dialog was shown and is closed once the logon has finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		assertEquals(USER_A, Engine.signedIn());
		assertNull(d.find(WelcomeActivity.class));
		assertTabs(tabs, true);
		assertEquals("You can now use our services", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingWelcomeWhileSignedOutStopsTheApp() {
		// Backing out of sign-in returns to Welcome with a toast. A second back, with no account
		// signed in, finishes Welcome and stops the app.
		Activity welcome = click(d.start(), R.id.WelcomeButtonSignIn);
		assertSame(WelcomeActivity.class, d.back().getClass());
		assertEquals("Sign in was cancelled", ShadowToast.getTextOfLatestToast());

		d.back();
		assertTrue(welcome.isFinishing());
		assertNull(d.find(ScydoTabs.class));
		assertFalse(d.app().IsStarted());
	}

	@Test
	public void storedAccountSignsInByItselfAtTheNextStart() {
		ScydoTabs tabs = signIn("NL", "612345678", "secret");
		// Exiting signs out of the engine but keeps the stored account.
		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_exit);
		d.settle();
		assertNull(d.find(ScydoTabs.class));
		assertNull(Engine.signedIn());

		// A new driver stands for the next launch: the stored account goes straight to the tabs
		// without Welcome.
		d = driver();
		Activity front = d.start();
		assertTrue(front instanceof ScydoTabs);
		assertEquals(USER_A, Engine.signedIn());
		assertTabs((ScydoTabs) front, true);
	}

	// ---- sign in ----

	@Test
	public void signInChecksFieldsAndARefusedLogonOffersANewPassword() {
		StatusActivity status = signedOut();
		// After sign out, the same button opens SignInActivity.
		Activity s = click(status, R.id.StatusButtonSignOut);
		assertTrue(s instanceof SignInActivity);

		type(s, R.id.SignInEditTextPhoneNumber, "");
		click(s, R.id.SignInButtonSignIn);
		assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());
		type(s, R.id.SignInEditTextPhoneNumber, "612345678");
		// The password field is not filled in after sign out.
		assertEquals("", text(s, R.id.SignInEditTextPassword));
		click(s, R.id.SignInButtonSignIn);
		assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());

		assertFalse(shown(s, R.id.SignInForgotPassword));
		type(s, R.id.SignInEditTextPassword, "wrong");
		// A refused logon keeps the sign-in screen in front and shows the forgot-password link;
		// the status tab shows the failure too.
		assertSame(s, click(s, R.id.SignInButtonSignIn));
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		assertEquals("Sign in failed", text(status, R.id.StatusTextViewUserState));
		assertTrue(shown(s, R.id.SignInForgotPassword));

		click(s, R.id.SignInForgotPassword);
		assertTrue(alertMessage().endsWith("on " + USER_A + "?"));
		// The sent SMS text is checked through System.out. The stream is restored in finally so
		// later output still reaches the console if the click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sms, true));
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			d.settle();
		} finally {
			System.setOut(out);
		}
		assertTrue(sms.toString().contains("SMS to " + USER_A + ": your password is secret"));
		// The link hides again once the password has been sent.
		assertFalse(shown(s, R.id.SignInForgotPassword));

		type(s, R.id.SignInEditTextPassword, "secret");
		assertSame(d.find(ScydoTabs.class), click(s, R.id.SignInButtonSignIn));
		assertEquals("Signed in", text(status, R.id.StatusTextViewUserState));
	}

	@Test
	public void plusNumberWithoutASelectedCountryIsTakenAsTyped() {
		Activity welcome = d.start();
		welcome.findViewById(R.id.WelcomeButtonSignIn).performClick();
		// The intent Welcome asked to start, taken without running it.
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		// Not yet laid out: the country list has reported no selection.
		Activity s = Robolectric.buildActivity(SignInActivity.class, intent).create().start().resume().get();
		type(s, R.id.SignInEditTextPhoneNumber, USER_A);
		type(s, R.id.SignInEditTextPassword, "secret");
		click(s, R.id.SignInButtonSignIn);
		// Signing in from a screen the driver did not start still finishes that screen.
		assertEquals(USER_A, Engine.signedIn());
		assertTrue(s.isFinishing());
	}

	// ---- status ----

	@Test
	public void statusShowsTheAccountAndSignsOutAndInWithTheStoredAccount() {
		signIn("NL", "612345678", "secret");
		StatusActivity status = statusTab();
		assertEquals(USER_A, text(status, R.id.StatusTextViewAccount));
		assertEquals("Signed in", text(status, R.id.StatusTextViewUserState));
		assertEquals("Sign out", text(status, R.id.StatusButtonSignOut));
		assertFalse(shown(status, R.id.StatusButtonNewUser));
		// The internet state depends on the environment, so only a non-empty value is checked.
		assertFalse(text(status, R.id.StatusTextViewInternet).isEmpty());
		assertEquals("v.1.0", text(status, R.id.TextViewStatusVersion));

		click(status, R.id.StatusButtonSignOut);
		ScydoTabs tabs = d.find(ScydoTabs.class);
		assertNull(Engine.signedIn());
		assertEquals("Signed off", text(status, R.id.StatusTextViewUserState));
		assertEquals("Sign in", text(status, R.id.StatusButtonSignOut));
		assertTabs(tabs, false);
		// After sign out the status tab stays current, even though the first four tabs are
		// disabled.
		assertEquals(4, tabs.getTabHost().getCurrentTab());

		assertTrue(click(status, R.id.StatusButtonNewUser) instanceof NewUserActivity);
		d.back();
		assertEquals("Account creation was cancelled", ShadowToast.getTextOfLatestToast());

		// The new sign-in screen is prefilled with the stored number, split into the prefix and
		// the national part.
		Activity s = click(status, R.id.StatusButtonSignOut);
		assertTrue(s instanceof SignInActivity);
		assertEquals("+31", text(s, R.id.SignInTextViewPrefix));
		assertEquals("612345678", text(s, R.id.SignInEditTextPhoneNumber));
		assertSame(tabs, click(s, R.id.SignInButtonSignIn));
		assertEquals(USER_A, Engine.signedIn());
		assertEquals("Signed in", text(status, R.id.StatusTextViewUserState));
		assertTabs(tabs, true);
	}

	@Test
	public void tabsStartTheStoppedAppAgainWhenTheyComeBack() {
		StatusActivity status = signedOut();
		click(status, R.id.StatusButtonSignOut);
		// The app is stopped while the sign-in screen is in front. Going back to the tabs must
		// start it again.
		d.app().Stop();
		d.back();
		// Started again, the stored account signs in and the screens follow.
		assertTrue(d.app().IsStarted());
		assertEquals("Signed in", text(status, R.id.StatusTextViewUserState));
	}

	// ---- new user and verify ----

	@Test
	public void newUserPicksCountryCreatesAndVerifiesTheCode() {
		Activity n = click(d.start(), R.id.WelcomeButtonCreate);
		assertTrue(n instanceof NewUserActivity);
		Activity picker = click(n, R.id.NewUserButtonSelectCountryPrefix);
		assertTrue(picker instanceof CountryPicker);
		ListView list = (ListView) picker.findViewById(R.id.countryLV);
		// The position in the picker equals the index in GetCountryList. The click returns Belgium
		// to the new-user screen.
		int iBelgium = PhoneValidation.instance.GetCountryList().indexOf(PhoneValidation.instance.GetCountry("BE"));
		list.performItemClick(null, iBelgium, iBelgium);
		assertSame(n, d.settle());
		assertEquals("Belgium (+32)", text(n, R.id.NewUserButtonSelectCountryPrefix));
		assertEquals("+32", text(n, R.id.NewUserTextViewPrefix));

		// With the leading 0 dropped, +32 plus 0470123456 gives USER_B.
		type(n, R.id.NewUserEditTextPhoneNumber, "0470123456");
		type(n, R.id.NewUserEditTextPassword, "geheim");
		type(n, R.id.NewUserEditTextVerifyPassword, "geheim");
		Activity v = click(n, R.id.NewUserButtonCreateUser);
		assertTrue(v instanceof VerifyActivity);
		assertTrue(text(v, R.id.VerifyTextViewInfo).startsWith(BY_SMS));

		// Engine gives back the code it sent.
		type(v, R.id.VerifyEditTextCode, Engine.verificationCode());
		ScydoTabs tabs = (ScydoTabs) click(v, R.id.VerifyButtonVerify);
		// A successful verification closes the new-user and Welcome screens and signs the new
		// account in.
		assertNull(d.find(NewUserActivity.class));
		assertNull(d.find(WelcomeActivity.class));
		assertEquals(USER_B, Engine.signedIn());
		assertTabs(tabs, true);
	}

	@Test
	public void newUserChecksItsInputAndAnAccountInUse() {
		Engine.addUser(USER_A);
		Activity n = click(d.start(), R.id.WelcomeButtonCreate);
		selectCountry(n, R.id.NewUserSpinnerCountry, "NL");
		assertEquals("+31", text(n, R.id.NewUserTextViewPrefix));
		type(n, R.id.NewUserEditTextPhoneNumber, "612345678");

		// Each row holds a password, the verify password and the expected toast, and every case
		// keeps the screen in front. Three characters are too few; six are enough.
		String[][] aasChecks = {
			{ "", "", "Please enter a password" },
			{ "geheim", "geheime", "Password and verify password are different" },
			{ "abc", "abc", "Password too small" } };
		for (String[] as : aasChecks) {
			type(n, R.id.NewUserEditTextPassword, as[0]);
			type(n, R.id.NewUserEditTextVerifyPassword, as[1]);
			assertSame(n, click(n, R.id.NewUserButtonCreateUser));
			assertEquals(as[2], ShadowToast.getTextOfLatestToast());
		}

		type(n, R.id.NewUserEditTextPassword, "geheim");
		type(n, R.id.NewUserEditTextVerifyPassword, "geheim");
		// Engine already holds USER_A, so creation is refused with an alert and nobody is signed
		// in.
		assertSame(n, click(n, R.id.NewUserButtonCreateUser));
		assertEquals("Your phone number is already registered.", alertMessage());
		assertNull(Engine.signedIn());
	}

	/** A new Belgian account, created from the Welcome screen, on its verify screen. */
	private Activity verifyScreen() {
		Activity n = click(d.start(), R.id.WelcomeButtonCreate);
		selectCountry(n, R.id.NewUserSpinnerCountry, "BE");
		// Typed without the leading 0, this still gives USER_B.
		type(n, R.id.NewUserEditTextPhoneNumber, "470123456");
		type(n, R.id.NewUserEditTextPassword, "geheim");
		type(n, R.id.NewUserEditTextVerifyPassword, "geheim");
		return click(n, R.id.NewUserButtonCreateUser);
	}

	@Test
	public void verifyLeftWhileTheCodeIsCheckedClosesOnReturnOnceTheAccountIsCreated() {
		Activity v = verifyScreen();
		type(v, R.id.VerifyEditTextCode, Engine.verificationCode());
		// The engine answers only once the user has left the screen.
		CLock.getInstance().myLock();
		v.findViewById(R.id.VerifyButtonVerify).performClick();
		// d.away runs the unlock while the screen is left. On return the verify screen has closed
		// and the tabs are in front.
		assertTrue(d.away(() -> CLock.getInstance().myUnlock()) instanceof ScydoTabs);
		assertEquals(USER_B, Engine.signedIn());
	}

	@Test
	public void verifyShowsAWrongCodeAndTheNewCodeResults() {
		Activity v = verifyScreen();

		// Two digits fail the length check before the engine is asked.
		type(v, R.id.VerifyEditTextCode, "12");
		click(v, R.id.VerifyButtonVerify);
		assertEquals("Please enter a four digit verification code", ShadowToast.getTextOfLatestToast());
		String sCode = Engine.verificationCode();
		// A four-digit code that is sure to differ from the real one.
		type(v, R.id.VerifyEditTextCode, sCode.equals("0000") ? "1111" : "0000");
		assertSame(v, click(v, R.id.VerifyButtonVerify));
		assertEquals("Verification code was invalid. Please check and try again.", alertMessage());

		v.findViewById(R.id.VerifyButtonNewVerify).performClick();
		// The button is disabled while the request runs and enabled again after settle.
		assertFalse(v.findViewById(R.id.VerifyButtonNewVerify).isEnabled());
		d.settle();
		assertTrue(v.findViewById(R.id.VerifyButtonNewVerify).isEnabled());
		assertEquals("New verificationcode requested", ShadowToast.getTextOfLatestToast());
		// After the request, the info text says the new code comes by a phone call.
		assertTrue(text(v, R.id.VerifyTextViewInfo).startsWith(BY_CALL));

		// The service no longer holds the account being created: the request is refused.
		Engine.reset();
		click(v, R.id.VerifyButtonNewVerify);
		assertEquals("An error occured requesting new verification code. Please try again.", ShadowToast.getTextOfLatestToast());
		// A refused request also enables the button again and leaves the verify screen in front.
		assertTrue(v.findViewById(R.id.VerifyButtonNewVerify).isEnabled());
		assertSame(v, d.front());
	}
}
