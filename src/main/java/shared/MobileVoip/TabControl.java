/*
 * Declares the tab set and the operations a tab host offers: saving a Bundle per Activity class,
 * menu and icon ids, enabling tabs and switching between them. TabState is a snapshot of the
 * current tab plus each tab's enabled flag. ETab maps tabs to stable int ids for storage or
 * broadcast extras under the two keys below.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.os.Bundle;

public interface TabControl
{
	static String VALUE_CURRENT_TAB = "finarae.MobileVoip.Value.CURRENT_TAB";
	static String BROADCASTID_TABS_STATE = "finarae.MobileVoip.Value.TABS_STATE";
	
	enum ETab
	{
		Favorites(0),
		Contacts(1),
		Numpad(2),
		Settings(3),
		Web(4),
		
		Unknown(5);
		
	    private final int id;
	    
	    ETab(int id) {this.id = id;}
	    public int getId() { return id; }
	    /**
	     * Only ids 0 to 4 parse; any other id throws InvalidParameterException, including 5, so
	     * parse never returns Unknown.
	     */
	    public static ETab parse(int id) 
	    {
	    	ETab result;
	    	switch(id)
	    	{
	    		case 0: result = Favorites; break;
	    		case 1: result = Contacts; break;
	    		case 2: result = Numpad; break;
	    		case 3: result = Settings; break;
	    		case 4: result = Web; break;
	    		default: throw new java.security.InvalidParameterException();	    			
	    	}
	    	return result;
	    }
	}
	
	public class TabState
	{
		public ETab currentTab;
		public boolean FavoritesEnabled;
		public boolean ContactsEnabled;
		public boolean NumpadEnabled;
		public boolean SettingsEnabled;
		public boolean WebEnabled;

		public TabState(ETab current, boolean FavoritesEnabled, boolean ContactsEnabled, boolean NumpadEnabled, boolean SettingsEnabled, boolean WebEnabled)
		{
			currentTab = current;
			this.FavoritesEnabled = FavoritesEnabled;
			this.ContactsEnabled = ContactsEnabled;
			this.NumpadEnabled = NumpadEnabled;
			this.SettingsEnabled = SettingsEnabled;
			this.WebEnabled = WebEnabled;
		}

		/**
		 * Copies field by field, so the copy can be changed without affecting the source state.
		 */
		public TabState(TabState cpy)
		{
			this.currentTab = cpy.currentTab;
			this.FavoritesEnabled = cpy.FavoritesEnabled;
			this.ContactsEnabled = cpy.ContactsEnabled;
			this.NumpadEnabled = cpy.NumpadEnabled;
			this.SettingsEnabled = cpy.SettingsEnabled;
			this.WebEnabled = cpy.WebEnabled;
		}
		
		/**
		 * Lists the current tab followed by each tab's enabled flag, in declaration order.
		 */
		public String toString()
		{
			return String.format("currentTab=%s, FavoritesEnabled=%s, ContactsEnabled=%s, NumpadEnabled=%s, SettingsEnabled=%s, WebEnabled=%s",
					this.currentTab,
					Boolean.toString(this.FavoritesEnabled),
					Boolean.toString(this.ContactsEnabled),
					Boolean.toString(this.NumpadEnabled),
					Boolean.toString(this.SettingsEnabled),
					Boolean.toString(this.WebEnabled));
					
		}
	}
	
	public void ClearBundle(Class<? extends Activity> cl);
	public Bundle GetBundle(Class<? extends Activity> cl);
	public void SaveBundle(Class<? extends Activity> cl, Bundle saveBundle);
	public String GetAppName();
	public TabState GetTabState();
	public int GetExitMenuOptionId();
	public int GetSettingsMenuOptionId();
	public int GetIconId();
	public int GetNumpadMenuId();
	public void DisableAllServiceTabs();
	public void EnableAllTabs();
	public Class<?> GetShortCutActivity();
	/**
	 * The boolean reports whether the switch happened.
	 */
	public boolean TryToSwitchToTab(ETab tab);
	public boolean TryToSwitchToDailer();
}
