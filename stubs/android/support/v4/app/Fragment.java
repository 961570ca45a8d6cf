// Stand-in for the support library's Fragment: a piece of an activity's screen, driven by its FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A part of a FragmentActivity's screen with its own lifecycle, view and options menu. The
 * FragmentManager attaches it, calls the lifecycle methods below in the platform's order and puts
 * its view into the container. The lifecycle methods do nothing here; subclasses override them.
 */
public class Fragment
{
	/** The host while attached, null before attaching and after onDestroy. */
	FragmentActivity mActivity;
	/** Lifecycle state, one of the FragmentManager state constants. */
	int mState = FragmentManager.INITIALIZING;
	/** Whether the fragment is in its container (not removed, nor only on the back stack). */
	boolean mAdded;
	int mContainerId;
	ViewGroup mContainer;
	View mView;
	boolean mHasMenu;
	private Bundle mArguments;

	public final FragmentActivity getActivity()
	{
		return mActivity;
	}

	public Context getContext()
	{
		return mActivity;
	}

	public final Resources getResources()
	{
		// Detached, this throws NullPointerException; the support library throws
		// IllegalStateException.
		return mActivity.getResources();
	}

	public final String getString(int resId)
	{
		return getResources().getString(resId);
	}

	public final Bundle getArguments()
	{
		return mArguments;
	}

	public void setArguments(Bundle args)
	{
		mArguments = args;
	}

	/**
	 * Whether the host asks this fragment for its options menu items.
	 */
	public void setHasOptionsMenu(boolean hasMenu)
	{
		// Only sets the flag; the support library also rebuilds the host's menu when added.
		mHasMenu = hasMenu;
	}

	public final boolean isAdded()
	{
		return mActivity != null && mAdded;
	}

	/**
	 * Starts an activity through the host; its result comes back to this fragment's
	 * onActivityResult with the same request code (which must fit in 16 bits).
	 */
	public void startActivityForResult(Intent intent, int requestCode)
	{
		mActivity.startActivityFromFragment(this, intent, requestCode);
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	}

	public void onResume()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
