/*
 * Builds one popup window from QuickActionResource layouts at construction, then fills its row of
 * entries through addActionItem. Each show measures the content and places the popup centred on
 * the anchor, clamped to the screen. It picks the side with more room, points the matching arrow
 * at the anchor's centre, and chooses the grow animation from where that centre lies. The same
 * window and entries are reused for every show.
 */
package shared.QuickAction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup of action items in a row, shown above or below the anchor view with an arrow pointing
 * at it. The resource ids come from QuickActionResource.
 */
public class QuickAction
{
	/**
	 * Animation choices for setAnimStyle; ANIM_AUTO picks one of the other three from the anchor
	 * position at each show, and any other value gets the plain up or down style.
	 */
	public static final int ANIM_GROW_FROM_LEFT	= 1;
	public static final int ANIM_GROW_FROM_RIGHT	= 2;
	public static final int ANIM_GROW_FROM_CENTER	= 3;
	public static final int ANIM_AUTO				= 4;

	private View m_Anchor;
	private Context m_Context;
	private LayoutInflater m_Inflater;
	private PopupWindow m_Window;
	private View m_Root;
	private ImageView m_ArrowUp;
	private ImageView m_ArrowDown;
	private ViewGroup m_Tracks;
	/**
	 * The default, so an unset style adapts to where the anchor is.
	 */
	private int m_iAnimStyle = ANIM_AUTO;

	/**
	 * All views are built here once; show only measures, positions and displays them, so the
	 * anchor must stay valid for later shows.
	 */
	public QuickAction(View anchor)
	{
		m_Anchor = anchor;
		m_Context = anchor.getContext();
		m_Inflater = LayoutInflater.from(m_Context);

		// No parent: the popup window becomes the root's parent when shown.
		m_Root = m_Inflater.inflate(QuickActionResource.layout.quickaction, null);
		m_ArrowUp = (ImageView) m_Root.findViewById(QuickActionResource.id.arrow_up);
		m_ArrowDown = (ImageView) m_Root.findViewById(QuickActionResource.id.arrow_down);
		m_Tracks = (ViewGroup) m_Root.findViewById(QuickActionResource.id.tracks);

		// Focusable with a background, so a touch outside or the back key dismisses it
		m_Window = new PopupWindow(m_Root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		m_Window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_Window.setOutsideTouchable(true);
	}

	/**
	 * The entry view is inflated with m_Tracks as parent but not attached, so it gets the
	 * container's layout params; addView at the end attaches it, and entries appear in the order
	 * they are added.
	 */
	public void addActionItem(ActionItem item)
	{
		// A new view per popup, since the same item is added to many popups
		View itemView = m_Inflater.inflate(QuickActionResource.layout.action_item, m_Tracks, false);
		((ImageView) itemView.findViewById(QuickActionResource.id.icon)).setImageDrawable(item.getIcon());
		((TextView) itemView.findViewById(QuickActionResource.id.title)).setText(item.getTitle());

		// Final copy for the anonymous listener.
		final ActionItem fItem = item;
		itemView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Read now: callers may set the listener after adding the item
				View.OnClickListener itfListener = fItem.getOnClickListener();
				if (itfListener != null)
					itfListener.onClick(v);
			}
		});
		itemView.setClickable(true);
		itemView.setFocusable(true);
		m_Tracks.addView(itemView);
	}

	/**
	 * Read at the next show, not applied to a popup already showing.
	 */
	public void setAnimStyle(int iAnimStyle)
	{
		m_iAnimStyle = iAnimStyle;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener itfListener)
	{
		m_Window.setOnDismissListener(itfListener);
	}

	public void show()
	{
		int[] aiLocation = new int[2];
		m_Anchor.getLocationOnScreen(aiLocation);
		// Anchor bounds in screen pixels, e.g. left 900 and width 200 give centerX 1000.
		Rect anchorRect = new Rect(aiLocation[0], aiLocation[1], aiLocation[0] + m_Anchor.getWidth(), aiLocation[1] + m_Anchor.getHeight());

		int iScreenWidth = m_Context.getResources().getDisplayMetrics().widthPixels;
		int iScreenHeight = m_Context.getResources().getDisplayMetrics().heightPixels;

		// Width at most the screen and height unbounded, so getMeasuredWidth and getMeasuredHeight
		// give the content's natural size and the arrows get measured widths too.
		m_Root.measure(View.MeasureSpec.makeMeasureSpec(iScreenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int iRootWidth = m_Root.getMeasuredWidth();
		int iRootHeight = m_Root.getMeasuredHeight();

		// Centre on the anchor, then clamp to the screen: with screen 1080, popup 400 and centre
		// 1000, the centred value is 800, limited to 1080 - 400 = 680. Measuring at most the
		// screen width keeps that upper bound at zero or more.
		int iX = Math.max(0, Math.min(anchorRect.centerX() - iRootWidth / 2, iScreenWidth - iRootWidth));

		// Above the anchor when there is more room above than below
		boolean bOnTop = anchorRect.top > iScreenHeight - anchorRect.bottom;
		// Example: anchor top 1500 and bottom 1600 on a 1920-high screen leave 1500 above against
		// 320 below, so the popup ends just above the anchor, at 1500 minus its height.
		int iY = bOnTop ? anchorRect.top - iRootHeight : anchorRect.bottom;

		// Arrow centre relative to the popup's left edge: 1000 - 680 = 320 in the example.
		int iArrowX = anchorRect.centerX() - iX;
		ImageView arrowShown = bOnTop ? m_ArrowDown : m_ArrowUp;
		ImageView arrowHidden = bOnTop ? m_ArrowUp : m_ArrowDown;
		ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrowShown.getLayoutParams();
		// Subtracting half the arrow width centres the arrow image on that point.
		arrowParams.leftMargin = iArrowX - arrowShown.getMeasuredWidth() / 2;
		arrowShown.setLayoutParams(arrowParams);
		arrowShown.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden arrow's space, so the height measured above
		// stays right.
		arrowHidden.setVisibility(View.INVISIBLE);

		// iArrowX + iX is the anchor's centre on screen again, 1000 in the example; the style is
		// set before showAtLocation because a window animation style takes effect when the popup
		// is next shown.
		setAnimationStyle(iScreenWidth, iArrowX + iX, bOnTop);

		m_Tracks.startAnimation(AnimationUtils.loadAnimation(m_Context, QuickActionResource.anim.rail));
		// Coordinates computed above, given as the window's top left on screen.
		m_Window.showAtLocation(m_Anchor, Gravity.NO_GRAVITY, iX, iY);
	}

	public void dismiss()
	{
		// No effect when the popup is not showing
		m_Window.dismiss();
	}

	/**
	 * With ANIM_AUTO the arrow's screen x picks the style. On a 1080-wide screen, 270 or less
	 * grows from the left and 810 or more from the right, so 1000 gives ANIM_GROW_FROM_RIGHT.
	 * bOnTop picks the PopUp style for a popup above the anchor and PopDown for one below.
	 */
	private void setAnimationStyle(int iScreenWidth, int iArrowScreenX, boolean bOnTop)
	{
		int iAnimStyle = m_iAnimStyle;
		if (iAnimStyle == ANIM_AUTO)
		{
			if (iArrowScreenX <= iScreenWidth / 4)
				iAnimStyle = ANIM_GROW_FROM_LEFT;
			else if (iArrowScreenX >= iScreenWidth * 3 / 4)
				iAnimStyle = ANIM_GROW_FROM_RIGHT;
			else
				iAnimStyle = ANIM_GROW_FROM_CENTER;
		}

		switch (iAnimStyle)
		{
			case ANIM_GROW_FROM_LEFT:
				m_Window.setAnimationStyle(bOnTop ? QuickActionResource.style.Animations_PopUpMenu_Left : QuickActionResource.style.Animations_PopDownMenu_Left);
				break;
			case ANIM_GROW_FROM_RIGHT:
				m_Window.setAnimationStyle(bOnTop ? QuickActionResource.style.Animations_PopUpMenu_Right : QuickActionResource.style.Animations_PopDownMenu_Right);
				break;
			case ANIM_GROW_FROM_CENTER:
				m_Window.setAnimationStyle(bOnTop ? QuickActionResource.style.Animations_PopUpMenu_Center : QuickActionResource.style.Animations_PopDownMenu_Center);
				break;
			// Any unknown style value falls here.
			default:
				m_Window.setAnimationStyle(bOnTop ? QuickActionResource.style.Animations_PopUpMenu : QuickActionResource.style.Animations_PopDownMenu);
				break;
		}
	}
}
