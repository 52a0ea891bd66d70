/*
 * Robolectric shadows that take effect only where a test's config lists them: the empty ones
 * replace the default TabHost, TabSpec, TabActivity and ActivityGroup shadows so the framework's
 * real tab code runs. The LocalActivityManager shadow builds each tab's activity with Robolectric,
 * keeps its controller by tab id and drives the children's lifecycle from the parent's calls.
 */
package solredor.Scydo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabHost shadows keep the tabs in a list and build no tab views or tab
 * activities; these shadows let the framework's real tab code run, and start each tab's activity
 * with Robolectric as a child of the tab activity.
 */
public class RealTabs {
	/**
	 * With no methods of its own every call reaches the real TabHost, while the view group shadow
	 * behaviour is kept.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class RealLocalActivityManager {
		private Activity mParent;
		/**
		 * Insertion order is kept, so children are torn down in the order they were created.
		 */
		private final Map<String, ActivityController<? extends Activity>> mChildren = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String mCurrent;

		@Implementation
		protected void __constructor__(Activity parent, boolean bSingleMode) {
			mParent = parent;
		}

		@Implementation
		protected Window startActivity(String sId, Intent intent) {
			// Switching tabs pauses the previous child; showing the same id again only resumes it.
			if (mCurrent != null && !mCurrent.equals(sId))
				mChildren.get(mCurrent).pause();
			ActivityController<? extends Activity> c = mChildren.get(sId);
			if (c == null) {
				try {
					// The class comes from the intent's component, so tab intents must name an
					// explicit activity class.
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				// Setting these fields before create makes the child an embedded child of the tab
				// activity, so its getParent returns that activity.
				ReflectionHelpers.setField(c.get(), "mParent", mParent);
				ReflectionHelpers.setField(c.get(), "mEmbeddedID", sId);
				mChildren.put(sId, c);
				// The first show runs the child's full start up to resumed; later shows only
				// resume it.
				c.create().start().postCreate(null).resume();
			} else
				c.resume();
			mCurrent = sId;
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent == null ? null : mChildren.get(mCurrent).get();
		}

		@Implementation
		protected Activity getActivity(String sId) {
			return mChildren.containsKey(sId) ? mChildren.get(sId).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			if (mCurrent != null)
				mChildren.get(mCurrent).resume();
		}

		@Implementation
		protected void dispatchPause(boolean bFinishing) {
			// A child that is already finishing is not paused again.
			if (mCurrent != null && !mChildren.get(mCurrent).get().isFinishing())
				mChildren.get(mCurrent).pause();
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean bFinishing) {
			// Each child is paused, stopped and destroyed; clearing the map means a later
			// startActivity builds it anew.
			for (ActivityController<? extends Activity> c : mChildren.values())
				c.pause().stop().destroy();
			mChildren.clear();
			mCurrent = null;
		}
	}
}
