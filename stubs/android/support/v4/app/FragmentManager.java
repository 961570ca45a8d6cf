// Stand-in for the support library's FragmentManager: runs transactions and the back stack of a FragmentActivity and moves its fragments through their lifecycle.
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps the fragments of one FragmentActivity. Committed transactions and pops wait in a queue
 * that runs on the main looper (posted, as the support library does) or at once when the
 * activity starts, resumes or handles Back. Fragments follow the activity's state: an added
 * fragment is brought up to it, a replaced one on the back stack keeps its instance but loses its
 * view, any other removed fragment is destroyed.
 */
public class FragmentManager
{
	/**
	 * Told after the back stack has changed.
	 */
	public interface OnBackStackChangedListener
	{
		void onBackStackChanged();
	}

	static final int INITIALIZING = 0;
	static final int CREATED = 1;
	static final int ACTIVITY_CREATED = 2;
	static final int STARTED = 3;
	static final int RESUMED = 4;

	private final FragmentActivity mActivity;
	/** Fragments in their containers, in the order they were added. */
	final ArrayList<Fragment> mAdded = new ArrayList<>();
	private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
	private final ArrayList<Runnable> mPending = new ArrayList<>();
	private final ArrayList<OnBackStackChangedListener> mListeners = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mExecPending = new Runnable()
	{
		@Override
		public void run()
		{
			execPendingActions();
		}
	};
	private final Runnable mPop = new Runnable()
	{
		@Override
		public void run()
		{
			pop();
		}
	};
	private int mState = INITIALIZING;

	FragmentManager(FragmentActivity activity)
	{
		mActivity = activity;
	}

	public FragmentTransaction beginTransaction()
	{
		return new FragmentTransaction(this);
	}

	public void addOnBackStackChangedListener(OnBackStackChangedListener listener)
	{
		mListeners.add(listener);
	}

	public int getBackStackEntryCount()
	{
		return mBackStack.size();
	}

	/**
	 * Schedules undoing the last back stack transaction; nothing happens if the stack is empty then.
	 */
	public void popBackStack()
	{
		enqueue(mPop);
	}

	/**
	 * Runs what is queued, then pops at once; false if there was nothing to pop.
	 */
	boolean popBackStackImmediate()
	{
		execPendingActions();
		if (mBackStack.isEmpty())
			return false;

		pop();
		mActivity.invalidateOptionsMenu();
		return true;
	}

	void enqueue(Runnable action)
	{
		mPending.add(action);
		if (mPending.size() == 1)
			mHandler.post(mExecPending);
	}

	/**
	 * Runs the queued transactions and pops in order, then has the options menu rebuilt.
	 */
	void execPendingActions()
	{
		if (mPending.isEmpty())
			return;

		while (!mPending.isEmpty())
			mPending.remove(0).run();

		mActivity.invalidateOptionsMenu();
	}

	/**
	 * Takes the fragments out of the transaction's container (kept on the back stack if the
	 * transaction goes there, else destroyed) and adds the transaction's fragment.
	 */
	void replace(FragmentTransaction transaction)
	{
		for (Fragment fragment : new ArrayList<>(mAdded))
		{
			if (fragment.mContainerId == transaction.mContainerId)
			{
				remove(fragment, transaction.mAddToBackStack ? CREATED : INITIALIZING);
				transaction.mRemoved.add(fragment);
			}
		}

		transaction.mFragment.mContainerId = transaction.mContainerId;
		add(transaction.mFragment);

		if (transaction.mAddToBackStack)
		{
			mBackStack.add(transaction);
			reportBackStackChanged();
		}
	}

	/**
	 * Undoes the last back stack transaction: destroys its fragment and brings back, with a new
	 * view, the fragments it replaced.
	 */
	private void pop()
	{
		if (mBackStack.isEmpty())
			return;

		FragmentTransaction transaction = mBackStack.remove(mBackStack.size() - 1);
		remove(transaction.mFragment, INITIALIZING);

		for (Fragment fragment : transaction.mRemoved)
			add(fragment);

		reportBackStackChanged();
	}

	private void add(Fragment fragment)
	{
		mAdded.add(fragment);
		fragment.mAdded = true;
		moveToState(fragment, mState);
	}

	private void remove(Fragment fragment, int state)
	{
		mAdded.remove(fragment);
		fragment.mAdded = false;
		moveToState(fragment, state);
	}

	private void reportBackStackChanged()
	{
		for (OnBackStackChangedListener listener : new ArrayList<>(mListeners))
			listener.onBackStackChanged();
	}

	/**
	 * Follows the activity's lifecycle state: every added fragment is moved to it; on destroy the
	 * fragments kept on the back stack are destroyed too.
	 */
	void dispatchState(int state)
	{
		mState = state;

		for (Fragment fragment : new ArrayList<>(mAdded))
			moveToState(fragment, state);

		if (state == INITIALIZING)
		{
			for (FragmentTransaction transaction : mBackStack)
			{
				for (Fragment fragment : transaction.mRemoved)
					moveToState(fragment, INITIALIZING);
			}
		}
	}

	/**
	 * Calls the fragment's lifecycle methods, step by step, from its state up or down to the given
	 * one. Going up from nothing it is attached, created, given its view in its container, then
	 * started and resumed; going down it is paused, stopped, loses its view, and is destroyed and
	 * detached.
	 */
	private void moveToState(Fragment f, int state)
	{
		if (f.mState == INITIALIZING && state > INITIALIZING)
		{
			f.mActivity = mActivity;
			// The saved state is always null here; the support library hands back the state saved
			// before recreation.
			f.onCreate(null);
			f.mState = CREATED;
		}
		if (f.mState == CREATED && state > CREATED)
		{
			// A missing container gives NullPointerException at addView; the support library
			// throws IllegalArgumentException.
			f.mContainer = (ViewGroup) mActivity.findViewById(f.mContainerId);
			f.mView = f.onCreateView(mActivity.getLayoutInflater(), f.mContainer, null);
			if (f.mView != null)
			{
				f.mContainer.addView(f.mView);
				f.onViewCreated(f.mView, null);
			}
			f.mState = ACTIVITY_CREATED;
		}
		if (f.mState == ACTIVITY_CREATED && state > ACTIVITY_CREATED)
		{
			// No onStart callback, unlike the support library.
			f.mState = STARTED;
		}
		if (f.mState == STARTED && state > STARTED)
		{
			f.onResume();
			f.mState = RESUMED;
		}

		if (f.mState == RESUMED && state < RESUMED)
		{
			// No onPause callback, unlike the support library.
			f.mState = STARTED;
		}
		if (f.mState == STARTED && state < STARTED)
		{
			f.onStop();
			f.mState = ACTIVITY_CREATED;
		}
		if (f.mState == ACTIVITY_CREATED && state < ACTIVITY_CREATED)
		{
			if (f.mView != null)
				f.mContainer.removeView(f.mView);
			f.mView = null;
			f.mContainer = null;
			f.mState = CREATED;
		}
		if (f.mState == CREATED && state < CREATED)
		{
			f.onDestroy();
			f.mActivity = null;
			f.mState = INITIALIZING;
		}
	}
}
