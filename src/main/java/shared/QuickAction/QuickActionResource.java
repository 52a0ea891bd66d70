/*
 * Static slots for resource ids, grouped like R's nested classes, that QuickAction reads each time
 * it inflates, animates or styles the popup. Each is 0 until the application assigns it, so
 * assignment must come before the first QuickAction is built.
 */
package shared.QuickAction;

/**
 * Resource ids the quick action popup uses. Shared code has no R of its own, so the application
 * fills these from its R at start up.
 */
public class QuickActionResource
{
	public static class anim
	{
		public static int rail;
	}

	public static class id
	{
		public static int arrow_down;
		public static int arrow_up;
		public static int icon;
		public static int title;
		public static int tracks;
	}

	public static class layout
	{
		public static int action_item;
		public static int quickaction;
	}

	public static class style
	{
		public static int Animations_PopDownMenu;
		public static int Animations_PopDownMenu_Center;
		public static int Animations_PopDownMenu_Left;
		public static int Animations_PopDownMenu_Right;
		public static int Animations_PopUpMenu;
		public static int Animations_PopUpMenu_Center;
		public static int Animations_PopUpMenu_Left;
		public static int Animations_PopUpMenu_Right;
	}
}
