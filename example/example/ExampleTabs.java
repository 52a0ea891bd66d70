/*
 * Builds a tab screen whose tabs show only their own name, then lets the library's TabControl
 * state drive it. That state chooses the tab shown at creation and which tabs are enabled.
 * setCurrentTab and enableTabs treat an ETab id as a tab position.
 */
package example;

import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import shared.MobileVoip.MobileApplicationTabActivity;
import shared.MobileVoip.TabControl;

/**
 * The caller's tab screen: one tab per TabControl.ETab, in id order.
 */
public class ExampleTabs extends MobileApplicationTabActivity
{
	/**
	 * The order fixes each tab's position, and that position is the id the library's tab state
	 * uses.
	 */
	private static final String[] TABS = { "Favorites", "Contacts", "Numpad", "Settings", "Web" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		buildTabs();
		// buildTabs runs first so that the tab chosen here already exists.
		restoreTabState(mApplication.mTabControl.GetTabState().currentTab.getId());
	}

	@Override
	protected void buildTabs()
	{
		TabHost tabHost = getTabHost();
		for (final String sTab : TABS)
		{
			tabHost.addTab(tabHost.newTabSpec(sTab).setIndicator(sTab).setContent(new TabHost.TabContentFactory()
			{
				public View createTabContent(String sTag)
				{
					// sTag is the spec tag, which buildTabs set to the tab's name.
					TextView text = new TextView(ExampleTabs.this);
					text.setText(sTag);
					return text;
				}
			}));
		}
	}

	@Override
	protected void restoreTabState(int iCurrentTab, TabControl.TabState state)
	{
		// The flags follow the order of TABS, so flag i enables the tab at position i.
		enableTabs(new boolean[] { state.FavoritesEnabled, state.ContactsEnabled, state.NumpadEnabled, state.SettingsEnabled, state.WebEnabled });
		getTabHost().setCurrentTab(iCurrentTab);
	}

	@Override
	protected void setCurrentTab(TabControl.ETab eTab)
	{
		getTabHost().setCurrentTab(eTab.getId());
	}

	@Override
	protected void enableTabs(boolean[] abEnabled)
	{
		// The loop runs over abEnabled, not over the tabs, so the array must not be longer than
		// the number of tabs built.
		for (int i = 0; i < abEnabled.length; i++)
			getTabWidget().getChildTabViewAt(i).setEnabled(abEnabled[i]);
	}
}
