/*
 * Hands the library's MobileApplication base the values it needs in one Init call from init: the
 * tab and call screen classes, the notification, event row and numpad menu resources, and the app
 * name and icon. The library builds its controls from these.
 */
package example;

import shared.MobileVoip.MobileApplication;
import solredor.Scydo.R;

/**
 * The caller's MobileApplication: hands the library the app's own resources; the library builds
 * the controls and answers the engine.
 */
public class ExampleApplication extends MobileApplication
{
	/**
	 * Runs once, when the library calls it; every id passed here must exist in this app's R.
	 */
	@Override
	protected void init()
	{
		// The app's menus have no settings item, so no settings option id.
		Init(267, ApplicationType.ScydoTest, Platform.platformAndroid, "MobileVoip example", "Example",
				ExampleTabs.class, ExampleCallActivity.class,
				R.drawable.sym_action_call, R.layout.custom_notification, R.drawable.ic_dial_phone_number_green,
				R.id.custom_content_text, R.id.custom_content_image,
				R.layout.eventrow, R.id.event_when, R.id.event_type, R.id.event_info, R.id.event_row,
				R.menu.numpad_menu, 0, R.id.menu_numpad_exit,
				R.string.app_name, R.drawable.icon,
				ExampleTabs.class);
	}
}
