/*
 * Drives the app's activities under Robolectric the way a device's task stack would. push resolves
 * an intent to an activity class, builds and sets up its controller, and records which activity
 * asked and with what request code. settle then loops: it lets the Engine and the main looper go
 * idle, opens the intents the screens started, and pops the screens that finished. mStack is the
 * shared state, bottom first, and pop hands each result to its requester through onActivityResult
 * before resuming the screen below. Intents that no app activity resolves collect in mOutside, and
 * describe and snapshot render a screen as text or as a PNG.
 */
package solredor.Scydo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.Engine;

/**
 * Runs the app under Robolectric as a user starts it: launches ScydoEntry, starts each activity
 * that the app starts, hands results back to the activity that asked, and keeps the screen stack.
 */
public class AppDriver {
	/**
	 * One stack entry: the controller that drives the activity's lifecycle, the activity that
	 * asked for it (null when launched directly), its request code (-1 when no result is wanted),
	 * and whether push stopped it because it was covered.
	 */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity requester;
		int iRequestCode;
		boolean bStopped;
	}

	/**
	 * Bottom to top, so the last entry is the screen in front. Only push adds entries and only pop
	 * removes them.
	 */
	private final List<Screen> mStack = new ArrayList<Screen>();

	/** Intents the app started for other apps (browser, SMS, e-mail), oldest first. */
	public final List<Intent> mOutside = new ArrayList<Intent>();

	/** When set, a screen that another covers is stopped, and started again when it comes back in front, as on a device. */
	public boolean mStopCovered;

	/** Launches the app from its launcher activity and follows to the screen in front. */
	public Activity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), ScydoEntry.class));
	}

	/**
	 * Pushed with no requester and request code -1, so pop never delivers a result for the
	 * launched screen; settle then follows whatever that screen starts.
	 */
	public Activity start(Intent intent) {
		push(intent, null, -1);
		return settle();
	}

	/**
	 * The cast holds only while the test application is a ScydoApplication.
	 */
	public ScydoApplication app() {
		return (ScydoApplication) RuntimeEnvironment.getApplication();
	}

	/** The screen in front. */
	public Activity front() {
		// Null when nothing is open.
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	/** The screens from the bottom up. */
	public List<Activity> screens() {
		List<Activity> list = new ArrayList<Activity>();
		for (Screen s : mStack)
			list.add(s.controller.get());
		return list;
	}

	/** The open screen of the given class, or null. */
	public <T extends Activity> T find(Class<T> cls) {
		// Searches from the top, so with two open screens of one class the upper one is returned.
		for (int i = mStack.size() - 1; i >= 0; i--)
			if (cls.isInstance(mStack.get(i).controller.get()))
				return cls.cast(mStack.get(i).controller.get());
		return null;
	}

	/**
	 * Lets the engine stand-in and the main looper run until neither has work left, starting the
	 * activities that were started and closing those that finished.
	 */
	public Activity settle() {
		// At most 200 rounds, so screens that keep starting one another cannot hang the test;
		// after the last round it returns whatever is in front.
		for (int iRound = 0; iRound < 200; iRound++) {
			Engine.awaitIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// A screen started from inside a tab is credited to the tab's current child activity,
			// not to the TabActivity that hosts it, so its result reaches the child.
			Activity requester = front();
			if (requester instanceof TabActivity && ((TabActivity) requester).getCurrentActivity() != null)
				requester = ((TabActivity) requester).getCurrentActivity();
			// Opening runs before the finishing scan, so a screen that starts another and finishes
			// in the same round gets its new screen pushed first and is popped after.
			boolean bChanged = open(started(), requester);
			// Walks from the top down, so removing index i does not shift the entries still to be
			// checked.
			for (int i = mStack.size() - 1; i >= 0; i--) {
				Screen s = mStack.get(i);
				if (s.controller.get().isFinishing()) {
					pop(i);
					bChanged = true;
				}
			}
			// The stand-in first: once it is idle, only this thread gives it work.
			if (!bChanged && Engine.isIdle() && shadowOf(Looper.getMainLooper()).isIdle())
				break;
		}
		return front();
	}

	/** Lets the given time pass on the main looper (timers, delayed posts), then settles. */
	public Activity advance(long lMillis) {
		// idleFor moves the looper's clock forward and runs every post and timer that falls due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
		return settle();
	}

	/** The user leaves the app from the screen in front (home key); the app runs on until it comes back. */
	public Activity away(Runnable whileAway) {
		// The controller is taken before whileAway runs, so the screen that was in front when the
		// user left is the one restarted and resumed.
		ActivityController<? extends Activity> controller = mStack.get(mStack.size() - 1).controller;
		controller.pause().stop();
		whileAway.run();
		// Settles while the screen is stopped, so what the app does in the background completes
		// before it comes back to the front.
		settle();
		controller.restart().resume();
		return settle();
	}

	/** Presses back on the screen in front. */
	public Activity back() {
		// When onBackPressed finishes the screen, settle pops it and delivers its result to
		// whoever asked.
		front().onBackPressed();
		return settle();
	}

	/**
	 * Maps an intent to an app activity class, taking the explicit component first and the package
	 * manager's match second. It returns null when nothing matches or the class is missing or is
	 * not an Activity, and that null is how open tells outside intents apart.
	 */
	private Class<? extends Activity> resolve(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null)
			cn = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		if (cn == null)
			return null;
		try {
			Class<?> cls = Class.forName(cn.getClassName());
			return Activity.class.isAssignableFrom(cls) ? cls.asSubclass(Activity.class) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Adds a screen for the intent on top. For a singleTask activity that is already open, it
	 * instead clears the screens above it and delivers the intent with pause, newIntent and
	 * resume.
	 */
	private void push(Intent intent, Activity requester, int iRequestCode) {
		Class<? extends Activity> cls = resolve(intent);
		int iOpen = openSingleTask(cls);
		if (iOpen >= 0) {
			// As on a device: what stands above an open singleTask activity closes, then it gets the intent.
			while (mStack.size() > iOpen + 1)
				pop(iOpen + 1);
			ActivityController<? extends Activity> controller = mStack.get(iOpen).controller;
			controller.pause();
			controller.newIntent(intent);
			controller.resume();
			return;
		}
		// The covered screen is always paused but stopped only under mStopCovered; bStopped
		// records the stop so that pop restarts it before resuming it.
		if (!mStack.isEmpty()) {
			Screen top = mStack.get(mStack.size() - 1);
			top.controller.pause();
			if (mStopCovered && !top.bStopped) {
				top.controller.stop();
				top.bStopped = true;
			}
		}
		Screen s = new Screen();
		// setup drives create, start, postCreate, resume and visible, so the new screen is resumed
		// and in front when push returns.
		s.controller = Robolectric.buildActivity(cls, intent).setup();
		s.requester = requester;
		s.iRequestCode = iRequestCode;
		mStack.add(s);
		// What an activity starts while it is created is asked for by that activity itself.
		open(started(), s.controller.get());
	}

	/** Where the open screen of the class stands when the manifest launches it singleTask, else -1. */
	private int openSingleTask(Class<? extends Activity> cls) {
		// Only a manifest launch mode of LAUNCH_SINGLE_TASK counts; a class with no manifest entry
		// is treated as a normal launch.
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0);
			if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK)
				return -1;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		// Matches the exact class, bottom up, and skips a finishing instance, so a screen about to
		// be popped is never reused.
		for (int i = 0; i < mStack.size(); i++)
			if (mStack.get(i).controller.get().getClass() == cls && !mStack.get(i).controller.get().isFinishing())
				return i;
		return -1;
	}

	/** The activities started since the last call, oldest first (Robolectric hands out the newest first). */
	private List<ShadowActivity.IntentForResult> started() {
		// Each item is inserted at index 0, which turns the newest-first queue into oldest first:
		// a queue handing out A (newer) then B (older) yields [B, A].
		List<ShadowActivity.IntentForResult> list = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult next;
		// The queue is read through the bottom screen's shadow, and nothing is read while the
		// stack is empty.
		while (!mStack.isEmpty() && (next = shadowOf(mStack.get(0).controller.get()).getNextStartedActivityForResult()) != null)
			list.add(0, next);
		return list;
	}

	/** Opens the app's own activities of the list, keeps the others as outside intents; true when any opened. */
	private boolean open(List<ShadowActivity.IntentForResult> list, Activity requester) {
		// Every own intent is pushed with the same requester, so several screens started in one
		// round stack in the order they were started, the last one on top.
		boolean bOpened = false;
		for (ShadowActivity.IntentForResult a : list) {
			if (resolve(a.intent) != null) {
				push(a.intent, requester, a.requestCode);
				bOpened = true;
			} else
				mOutside.add(a.intent);
		}
		return bOpened;
	}

	/**
	 * Removes screen i and ends its lifecycle. Only when it was on top is the screen below brought
	 * back, in device order: restart if it was stopped, then the result, then resume.
	 */
	private void pop(int i) {
		Screen s = mStack.remove(i);
		Activity a = s.controller.get();
		// After the removal, i equals the new size exactly when the removed entry was last; for
		// example, with size 3, removing index 2 leaves size 2.
		boolean bTop = i == mStack.size();
		// A covered screen was already paused by push, so only the top one needs pausing here.
		if (bTop && !s.bStopped)
			s.controller.pause();
		// As on a device: the screen below starts again, gets the result, then resumes.
		Screen top = bTop && !mStack.isEmpty() ? mStack.get(mStack.size() - 1) : null;
		if (top != null && top.bStopped) {
			top.controller.restart();
			top.bStopped = false;
		}
		// A result is delivered only for launches that asked for one (request code >= 0), using
		// whatever result code and data the finished activity set.
		if (s.requester != null && s.iRequestCode >= 0) {
			try {
				// onActivityResult is protected, so it is invoked by reflection. An exception it
				// throws arrives wrapped, so the cause is rethrown inside a RuntimeException and
				// the test shows the app's own error.
				Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				m.setAccessible(true);
				m.invoke(s.requester, s.iRequestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
			}
		}
		if (top != null)
			top.controller.resume();
		// stop is skipped when push already stopped the screen, so no lifecycle step runs twice.
		if (!s.bStopped)
			s.controller.stop();
		s.controller.destroy();
	}

	/** Prints the views of the screen (id name, class, text, enabled). */
	public static String describe(Activity a) {
		// Starts from the decor view, so the window's own frame views are walked as well.
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append('\n');
		describe(a.getWindow().getDecorView(), "  ", true, sb);
		return sb.toString();
	}

	/**
	 * An invisible or gone view is dropped together with its whole subtree. A view gets its own
	 * line when it has an id or is a leaf, while an unnamed group adds no line.
	 */
	private static void describe(View v, String sIndent, boolean bParentEnabled, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String sId = "";
		if (v.getId() != View.NO_ID) {
			try {
				// Lookup fails for an id that is not a resource entry; the id is then printed in
				// hex after '#'.
				sId = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				sId = "#" + Integer.toHexString(v.getId());
			}
		}
		boolean bLeaf = !(v instanceof ViewGroup);
		if (!sId.isEmpty() || bLeaf) {
			sb.append(sIndent).append(sId.isEmpty() ? "-" : sId).append(' ').append(v.getClass().getSimpleName());
			if (v instanceof TextView)
				sb.append(" \"").append(((TextView) v).getText()).append('"');
			// Reads disabled when any ancestor is disabled, since bParentEnabled carries the
			// combined enabled flags down the tree.
			sb.append(bParentEnabled && v.isEnabled() ? " enabled" : " disabled").append('\n');
		}
		// Children indent two more spaces only under a named group. A named layout at two spaces
		// puts its children at four, while an unnamed group keeps them at its own level.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), sIndent + (bLeaf || sId.isEmpty() ? "" : "  "), bParentEnabled && v.isEnabled(), sb);
	}

	/** Draws the screen into target/NAME.png (needs native graphics). */
	public static File snapshot(Activity a, String sName) throws Exception {
		View decor = a.getWindow().getDecorView();
		// A fixed 480 by 800 pixels, measured EXACTLY, so every snapshot has the same size
		// whatever screen the test configures.
		int iWidth = 480, iHeight = 800;
		decor.measure(View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, iWidth, iHeight);
		Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", sName + ".png");
		// Creates target when it is missing; the path is relative to the working directory.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
