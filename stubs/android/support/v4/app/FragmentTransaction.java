// Stand-in for the support library's FragmentTransaction: one replace of a container's fragment, optionally on the back stack.
package android.support.v4.app;

import java.util.ArrayList;

/**
 * Replaces the fragment in a container. commit() hands it to the FragmentManager, which runs it
 * on the main thread soon after (as the support library does), or at once when the activity
 * starts, resumes or handles Back.
 */
public class FragmentTransaction implements Runnable
{
	/** Transition kind; kept for the callers, as no transition is animated here. */
	public static final int TRANSIT_FRAGMENT_OPEN = 0x1001;

	private final FragmentManager mManager;
	int mContainerId;
	Fragment mFragment;
	boolean mAddToBackStack;
	/** The fragments this transaction took out of the container, brought back when it is popped. */
	final ArrayList<Fragment> mRemoved = new ArrayList<>();

	FragmentTransaction(FragmentManager manager)
	{
		mManager = manager;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment)
	{
		mContainerId = containerViewId;
		mFragment = fragment;
		return this;
	}

	public FragmentTransaction setTransition(int transit)
	{
		// The transition is ignored; the support library animates it.
		return this;
	}

	/**
	 * Keeps the transaction on the back stack, so that popping it restores the replaced fragment.
	 */
	public FragmentTransaction addToBackStack(String name)
	{
		mAddToBackStack = true;
		return this;
	}

	/**
	 * Schedules the transaction.
	 */
	public void commit()
	{
		mManager.enqueue(this);
	}

	public void commitAllowingStateLoss()
	{
		commit();
	}

	/**
	 * Runs the transaction (called by the FragmentManager).
	 */
	@Override
	public void run()
	{
		mManager.replace(this);
	}
}
