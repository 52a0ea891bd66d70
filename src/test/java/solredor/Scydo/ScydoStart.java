/*
 * Starts the app through AppDriver, prints the views of every screen AppDriver.screens() reports,
 * then draws the front activity; the printed path is whatever snapshot returns.
 */
package solredor.Scydo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches ScydoEntry with the manifest's application, follows to the screen in
 * front, prints the views of each open screen and draws the front one into target/start.png.
 * Run it with: mvn -q test -Dtest=ScydoStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScydoStart {
	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		Activity front = driver.start();
		for (Activity a : driver.screens())
			System.out.print(AppDriver.describe(a));
		System.out.println("front: " + front.getClass().getSimpleName() + ", drawn into "
				+ AppDriver.snapshot(front, "start"));
	}
}
