// Stand-in for the support library's FragmentActivity: an Activity that hosts support Fragments.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An activity hosting support Fragments: it hands its lifecycle, options menu, Back key and
 * activity results on to them through its FragmentManager.
 */
public class FragmentActivity extends Activity
{
	private final FragmentManager mFragments = new FragmentManager(this);
	/** The fragment waiting for each result, by the index carried in the request code's upper bits. */
	private final SparseArray<Fragment> mPendingResults = new SparseArray<>();
	private int mNextRequestIndex;

	public FragmentManager getSupportFragmentManager()
	{
		return mFragments;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mFragments.dispatchState(FragmentManager.ACTIVITY_CREATED);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mFragments.execPendingActions();
		mFragments.dispatchState(FragmentManager.STARTED);
	}

	/**
	 * Fragments are resumed once the activity's own onResume is done.
	 */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		mFragments.execPendingActions();
		mFragments.dispatchState(FragmentManager.RESUMED);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mFragments.dispatchState(FragmentManager.STARTED);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mFragments.dispatchState(FragmentManager.ACTIVITY_CREATED);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mFragments.dispatchState(FragmentManager.INITIALIZING);
	}

	/**
	 * Back undoes the last back stack transaction; with none, the activity handles it.
	 */
	@Override
	public void onBackPressed()
	{
		if (!mFragments.popBackStackImmediate())
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean show = super.onCreateOptionsMenu(menu);
		for (Fragment fragment : mFragments.mAdded)
		{
			if (fragment.mHasMenu)
			{
				show = true;
				fragment.onCreateOptionsMenu(menu, getMenuInflater());
			}
		}
		return show;
	}

	/**
	 * The fragments with a menu are asked in turn when the activity does not handle the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (super.onOptionsItemSelected(item))
			return true;

		for (Fragment fragment : mFragments.mAdded)
		{
			if (fragment.mHasMenu && fragment.onOptionsItemSelected(item))
				return true;
		}
		return false;
	}

	/**
	 * A request from a fragment carries (index + 1) in the upper 16 bits of the request code: its
	 * result goes to that fragment with the fragment's own request code; any other result is the
	 * activity's.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		int requestIndex = requestCode >> 16;
		if (requestIndex == 0)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		Fragment fragment = mPendingResults.get(requestIndex - 1);
		mPendingResults.remove(requestIndex - 1);
		if (fragment != null)
			fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
	}

	void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
	{
		int requestIndex = mNextRequestIndex++;
		mPendingResults.put(requestIndex, fragment);
		// Request code bits above 16 are dropped silently; the support library throws
		// IllegalArgumentException.
		startActivityForResult(intent, ((requestIndex + 1) << 16) + (requestCode & 0xffff));
	}
}
