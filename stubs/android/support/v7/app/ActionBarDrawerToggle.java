// Stand-in for the support library's ActionBarDrawerToggle: a drawer icon on the Toolbar whose click opens or closes the drawer (no animated arrow).
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Ties the Toolbar's navigation button to the start drawer: while the drawer indicator is
 * enabled the button shows a drawer icon (a platform placeholder) and a click toggles the drawer;
 * disabled, it shows the theme's up arrow.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener
{
	private final Activity mActivity;
	private final DrawerLayout mDrawerLayout;
	private final Toolbar mToolbar;
	private final int mOpenDrawerContentDescRes;
	private final int mCloseDrawerContentDescRes;
	private boolean mDrawerIndicatorEnabled = true;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
	{
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		mToolbar = toolbar;
		mOpenDrawerContentDescRes = openDrawerContentDescRes;
		mCloseDrawerContentDescRes = closeDrawerContentDescRes;

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With the indicator off a click does nothing here; the real toggle hands it to
				// its toolbar navigation click listener.
				if (!mDrawerIndicatorEnabled)
					return;

				if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
					mDrawerLayout.closeDrawer(GravityCompat.START);
				else
					mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
	}

	/**
	 * Shows the drawer icon, described as "open" or "close" after the drawer's state, while the
	 * indicator is enabled.
	 */
	public void syncState()
	{
		if (!mDrawerIndicatorEnabled)
			return;

		boolean open = mDrawerLayout.isDrawerOpen(GravityCompat.START);
		// This is a fixed platform icon, not the real toggle's animated arrow.
		mToolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
		mToolbar.setNavigationContentDescription(open ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
	}

	public void setDrawerIndicatorEnabled(boolean enable)
	{
		mDrawerIndicatorEnabled = enable;

		if (enable)
		{
			syncState();
		}
		else
		{
			mToolbar.setNavigationIcon(getThemeUpIndicator(mActivity));
		}
	}

	/**
	 * The theme's up arrow (android:homeAsUpIndicator).
	 */
	static Drawable getThemeUpIndicator(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator });
		Drawable upIndicator = a.getDrawable(0);
		a.recycle();
		return upIndicator;
	}

	@Override
	public void onDrawerOpened(View drawerView)
	{
		syncState();
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
		syncState();
	}
}
