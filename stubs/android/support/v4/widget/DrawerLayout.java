// Stand-in for the support library's DrawerLayout: a FrameLayout whose start/end child is a drawer that is shown or hidden at once, without animation.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Holds the content and a drawer: the child whose layout_gravity is start or end (left or right).
 * A closed drawer is GONE; an open one is VISIBLE and brought in front of the content. Opening and
 * closing are immediate and tell the listeners.
 */
public class DrawerLayout extends FrameLayout
{
	/**
	 * Told when a drawer opens or closes.
	 */
	public interface DrawerListener
	{
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	private final ArrayList<DrawerListener> mListeners = new ArrayList<>();

	public DrawerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Drawers start closed.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		for (int i = 0; i < getChildCount(); i++)
		{
			if (getSide(getChildAt(i)) != 0)
				getChildAt(i).setVisibility(GONE);
		}
	}

	public void addDrawerListener(DrawerListener listener)
	{
		mListeners.add(listener);
	}

	public boolean isDrawerOpen(int gravity)
	{
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == VISIBLE;
	}

	public void openDrawer(int gravity)
	{
		View drawer = findDrawer(gravity);
		// With no drawer on that side this and closeDrawer throw NullPointerException; the support
		// library throws IllegalArgumentException.
		if (drawer.getVisibility() == VISIBLE)
			return;

		drawer.setVisibility(VISIBLE);
		drawer.bringToFront();

		for (DrawerListener listener : mListeners)
			listener.onDrawerOpened(drawer);
	}

	public void closeDrawer(int gravity)
	{
		View drawer = findDrawer(gravity);
		if (drawer.getVisibility() != VISIBLE)
			return;

		drawer.setVisibility(GONE);

		for (DrawerListener listener : mListeners)
			listener.onDrawerClosed(drawer);
	}

	/**
	 * The child laid against the side (start/end resolved to left/right) that the gravity names.
	 */
	private View findDrawer(int gravity)
	{
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;

		for (int i = 0; i < getChildCount(); i++)
		{
			if (getSide(getChildAt(i)) == side)
				return getChildAt(i);
		}

		return null;
	}

	/**
	 * Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for the content.
	 */
	private int getSide(View child)
	{
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY)
			return 0;

		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
	}
}
