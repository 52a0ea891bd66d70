/*
 * Keeps the enabled flags and current selection for five app tabs and broadcasts every change so
 * screens can redraw. One TabState, guarded by mTabSync, is shared by tab switching,
 * enable/disable and setTabState, and each change ends in broadcastTabState. GetTabState hands out
 * a new TabState built from the guarded one. Separately, a map from Activity class to saved
 * Bundle, locked on the map itself, lets screens store and restore their state. The remaining
 * getters return menu, icon, name and entry-activity values fixed at construction.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class AppTabControl implements TabControl 
{
    /**
     * Lock for every read and write of mTabState. The bundle map uses its own lock instead.
     */
    private Object mTabSync = new Object();
    /**
     * Initial state has Settings as the current tab.
     */
    private TabState mTabState = new TabState(ETab.Settings, false, false, false, true, true);
    /**
     * Keyed by Activity class, so each screen class has at most one saved Bundle, and saving again
     * replaces the earlier one.
     */
    private HashMap<Class<? extends android.app.Activity>, Bundle> mScydoTabBundles = new HashMap<Class<? extends android.app.Activity>, Bundle>();
    
    private Context mContext;
    private int mNumpadMenuId;
    private int mSettingMenuOptionId;
    private int mExitMenuOptionId;
    private Class<?> mEntryActivity;
    private int mIconId;
    private int mAppNameId;
    
    /**
     * Ids are stored as given. Only the app-name id is resolved, and that happens later, in
     * GetAppName.
     */
    public AppTabControl( Context applicationContext, int numpadMenuId, int settingMenuOptionId,
            int exitMenuOptionId, int appNameId, Class<?> entryActivity, int iconId )
    {
        mContext = applicationContext;
        mNumpadMenuId = numpadMenuId;
        mSettingMenuOptionId = settingMenuOptionId;
        mExitMenuOptionId = exitMenuOptionId;
        mAppNameId = appNameId;
        mEntryActivity = entryActivity;
        mIconId = iconId;
    }
    @Override
    public void DisableAllServiceTabs()
    {
        disableAllServiceTabs();
    }

    @Override
    public void EnableAllTabs()
    {
        enableAllTabs();
    }

    @Override
    public boolean TryToSwitchToTab( ETab tab )
    {
        // The check and the set happen under the lock, so a concurrent disable cannot land between
        // seeing a tab enabled and selecting it.
        synchronized (mTabSync)
        {
            // Each case selects its tab only if that tab's flag is on. A disabled tab, or a value
            // no case matches, leaves the state untouched, broadcasts nothing and returns false.
            switch (tab)
            {
                case Favorites:
                    if ( mTabState.FavoritesEnabled )
                    {
                        setCurrentTab( ETab.Favorites );
                        return true;
                    }
                    break;

                case Contacts:
                    if ( mTabState.ContactsEnabled )
                    {
                        setCurrentTab( ETab.Contacts );
                        return true;
                    }
                    break;

                case Numpad:
                    if ( mTabState.NumpadEnabled )
                    {
                        setCurrentTab( ETab.Numpad );
                        return true;
                    }
                    break;

                case Settings:
                    if ( mTabState.SettingsEnabled )
                    {
                        setCurrentTab( ETab.Settings );
                        return true;
                    }
                    break;

                case Web:
                    if ( mTabState.WebEnabled )
                    {
                        setCurrentTab( ETab.Web );
                        return true;
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    /**
     * The caller must hold mTabSync. This changes the shared state in place and then broadcasts
     * it.
     */
    private void setCurrentTab( ETab tab )
    {
        mTabState.currentTab = tab;
        broadcastTabState( mTabState );
    }
    @Override
    public boolean TryToSwitchToDailer()
    {
        // The dialer is the Numpad tab, so this returns false while the service tabs are disabled.
        return TryToSwitchToTab( ETab.Numpad );
    }

    @Override
    public synchronized TabState GetTabState()
    {
        synchronized (mTabSync)
        {
            return new TabState( mTabState );
        }
    }

    /**
     * Takes both this object's monitor and mTabSync, while the other mutators take only mTabSync.
     * The passed instance becomes the live state, so later enable/disable calls modify that same
     * object.
     */
    public synchronized void setTabState( TabState tabState )
    {
        synchronized (mTabSync)
        {
            mTabState = tabState;
            broadcastTabState( mTabState );
        }
    }

    private void broadcastTabState( TabState tabState )
    {
        Intent iIntent = new Intent( "finarae.MobileVoip.Value.TABS_STATE" );

        iIntent.putExtra( "finarae.MobileVoip.Value.CURRENT_TAB", tabState.currentTab.getId() );

        // Indexed by each tab's getId(), so the ids must be distinct and within 0..4. An id of 5
        // would throw ArrayIndexOutOfBoundsException, and two tabs sharing an id would overwrite
        // one flag.
        boolean bTabsState[] = new boolean[5];
        bTabsState[ETab.Contacts.getId()] = tabState.ContactsEnabled;
        bTabsState[ETab.Favorites.getId()] = tabState.FavoritesEnabled;
        bTabsState[ETab.Numpad.getId()] = tabState.NumpadEnabled;
        bTabsState[ETab.Settings.getId()] = tabState.SettingsEnabled;
        bTabsState[ETab.Web.getId()] = tabState.WebEnabled;

        iIntent.putExtra( "finarae.MobileVoip.Value.TABS_STATE", bTabsState );

        Debug.Trace( this,
                "broadcastTabState - tabState=%s, intent=%s", tabState, iIntent );

        mContext.sendBroadcast( iIntent );
    }

    public void enableAllTabs()
    {
        synchronized (mTabSync)
        {
            Debug.Trace(this, "enableAllTabs");

            // Acts only when at least one tab is off, so a repeated call sends no duplicate
            // broadcast. When it acts, it also moves the selection to Numpad.
            if ( mTabState.ContactsEnabled == false || mTabState.FavoritesEnabled == false
                    || mTabState.NumpadEnabled == false || mTabState.SettingsEnabled == false
                    || mTabState.WebEnabled == false )
            {
                mTabState.currentTab = ETab.Numpad;
                mTabState.ContactsEnabled = true;
                mTabState.FavoritesEnabled = true;
                mTabState.NumpadEnabled = true;
                mTabState.SettingsEnabled = true;
                mTabState.WebEnabled = true;

                broadcastTabState( mTabState );
            }
        }//synchronized ( mTabSync )

    }// public void enableAllTabs()

    public void disableAllServiceTabs()
    {
        synchronized (mTabSync)
        {
            Debug.Trace(this, "disableAllServiceTabs");

            // Only the three service tabs are checked. If they are already all off, nothing
            // changes even when Settings or Web is off. Otherwise Settings becomes current, and
            // Settings and Web are forced on.
            if ( mTabState.ContactsEnabled == true || mTabState.FavoritesEnabled == true
                    || mTabState.NumpadEnabled == true )
            {
                mTabState.currentTab = ETab.Settings;
                mTabState.ContactsEnabled = false;
                mTabState.FavoritesEnabled = false;
                mTabState.NumpadEnabled = false;
                mTabState.SettingsEnabled = true;
                mTabState.WebEnabled = true;

                broadcastTabState( mTabState );
            }

        }// synchronized ( mTabSync )

    }// public void disableAllServiceTabs()
    @Override
    public void SaveBundle( Class<? extends Activity> activityClass, Bundle bundle )
    {
        // Bundles are locked on the map itself, independent of mTabSync, so bundle calls never
        // wait on tab changes.
        synchronized (mScydoTabBundles)
        {
            mScydoTabBundles.put( activityClass, bundle );
        }
    }

    @Override
    public Bundle GetBundle( Class<? extends Activity> activityClass )
    {
        synchronized (mScydoTabBundles)
        {
            // Returns null for a class that was never saved or has been cleared.
            return mScydoTabBundles.get( activityClass );
        }
    }

    @Override
    public void ClearBundle( Class<? extends Activity> activityClass )
    {
        synchronized (mScydoTabBundles)
        {
            mScydoTabBundles.remove( activityClass );
        }
    }
    @Override
    public int GetNumpadMenuId()
    {
        return mNumpadMenuId;
    }

    @Override
    public int GetSettingsMenuOptionId()
    {
        return mSettingMenuOptionId;
    }

    @Override
    public int GetExitMenuOptionId()
    {
        return mExitMenuOptionId;
    }
    
    @Override
    public int GetIconId()
    {
        return mIconId;
    }

    @Override
    public String GetAppName()
    {
        // The name is looked up in resources on each call.
        return mContext.getString( mAppNameId );
    }

    @Override
    public Class<?> GetShortCutActivity()
    {
        return mEntryActivity;
    }
}//Class: AppTabControl
