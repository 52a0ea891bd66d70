/*
 * With nobody signed in, AppDriver.start() must end on WelcomeActivity, the open ScydoTabs must
 * hold six tabs, and the welcome screen must show both its create and sign-in buttons.
 */
package solredor.Scydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheTabsWithWelcomeInFrontWhileNobodyIsSignedIn() {
		AppDriver driver = new AppDriver();
		Activity front = driver.start();
		assertTrue(front instanceof WelcomeActivity);
		ScydoTabs tabs = driver.find(ScydoTabs.class);
		assertNotNull(tabs);
		assertEquals(6, tabs.getTabHost().getTabWidget().getTabCount());
		assertNotNull(front.findViewById(R.id.WelcomeButtonCreate));
		assertNotNull(front.findViewById(R.id.WelcomeButtonSignIn));
	}
}
