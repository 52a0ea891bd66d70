/*
 * Plain holder of an entry's title, icon and click listener, read by QuickAction.addActionItem.
 */
package shared.QuickAction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction: title, icon and click listener. An item may be added to many
 * popups; the listener is read when the entry is clicked.
 */
public class ActionItem
{
	private String m_sTitle;
	private Drawable m_Icon;
	private View.OnClickListener m_itfClickListener;

	public ActionItem()
	{
	}

	/**
	 * Title and icon are copied into the entry's view when the item is added, so later changes do
	 * not reach popups already built.
	 */
	public void setTitle(String sTitle)
	{
		m_sTitle = sTitle;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

	public void setIcon(Drawable icon)
	{
		m_Icon = icon;
	}

	public Drawable getIcon()
	{
		return m_Icon;
	}

	public void setOnClickListener(View.OnClickListener itfClickListener)
	{
		m_itfClickListener = itfClickListener;
	}

	public View.OnClickListener getOnClickListener()
	{
		return m_itfClickListener;
	}
}
