package solredor.Scydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.UserAccount.IUserAccount.UserState;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import standin.Engine;

/**
 * Sign-in and billed calls through the app's own ScydoApplication, answered by the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStandInTest {
	private static final String USER = "+31612345678";
	private static final int NETHERLANDS = 528;

	private ScydoApplication app;

	@Before
	public void setUp() {
		Engine.reset();
		app = (ScydoApplication) RuntimeEnvironment.getApplication();
		new AppDriver().start();
	}

	private void settle() {
		for (int i = 0; i < 10; i++) {
			Engine.awaitIdle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int lastLogonError() {
		List<Intent> list = shadowOf(app).getBroadcastIntents();
		for (int i = list.size() - 1; i >= 0; i--)
			if ("solredor.Scydo.BroadCastId.CURRENT_USER_STATE".equals(list.get(i).getAction()))
				return list.get(i).getIntExtra("solredor.Scydo.Value.VCCB_ERROR_NUMBER", -1);
		return -1;
	}

	private void signIn(String sPassword) {
		app.SetChangedUserAccount(USER, sPassword, NETHERLANDS);
		settle();
	}

	@Test
	public void signInThenStoredAfterRestart() {
		assertTrue(app.getCurrentUserState() != UserState.LoggedOn);
		signIn("secret");
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());
		assertEquals(USER, app.getCurrentAccountInfo().sUserName);
		assertEquals(NETHERLANDS, app.getCurrentAccountInfo().mPhoneNumber.mCountry);
		assertEquals("612345678", app.getCurrentAccountInfo().mPhoneNumber.mPhoneNumberWithoutPrefix);

		app.Stop();
		settle();
		assertNull(Engine.signedIn());
		app.Start();
		settle();
		assertEquals(UserState.LoggedOn, app.getCurrentUserState());
		assertEquals(USER, Engine.signedIn());
	}

	@Test
	public void refusedPassword() {
		signIn("secret");
		app.SignOut();
		settle();
		assertEquals(UserState.LoggedOff, app.getCurrentUserState());

		signIn("wrong");
		assertEquals(UserState.LoggedOnFailed, app.getCurrentUserState());
		assertEquals(2201, lastLogonError());
	}

	@Test
	public void callWithoutCreditEndsNoBalance() {
		signIn("secret");
		app.StartCall("+31201234567");
		settle();
		assertEquals(ScydoApplication.ECallState.Ended, app.getCurrentCallState());
		assertEquals(7, app.GetEndCause());
	}

	@Test
	public void callWithCreditIsChargedByDuration() throws Exception {
		signIn("secret");
		Engine.setCredit(USER, 500);
		settle();
		assertEquals("Balance: EUR 5.00", app.getUserBalanceInformation());

		app.StartCall("+31201234567");
		settle();
		assertEquals(ScydoApplication.ECallState.Connected, app.getCurrentCallState());
		assertEquals("€0.06 / minute (Connection fee: €0.10)", app.getCurrentCharge());

		Thread.sleep(1500);
		app.StopCall();
		settle();
		assertEquals(ScydoApplication.ECallState.Idle, app.getCurrentCallState());

		// 0.10 EUR setup plus 0.06 EUR a minute, by the started second, in 1/1,000,000 EUR.
		ContentValues values = null;
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
			if (CallLog.Calls.CONTENT_URI.equals(s.getUri()))
				values = s.getContentValues();
		long lSeconds = values.getAsLong(CallLog.Calls.DURATION);
		assertTrue(lSeconds >= 2 && lSeconds <= 3);
		long lCharge = 100000 + 1000 * lSeconds;
		assertEquals("Scydo:" + lCharge, values.getAsString(CallLog.Calls.CACHED_NUMBER_LABEL));
		assertEquals((5000000 - lCharge) / 10000, Engine.credit(USER));
		assertEquals(String.format("Balance: EUR 4.%02d", Engine.credit(USER) - 400), app.getUserBalanceInformation());
	}
}
