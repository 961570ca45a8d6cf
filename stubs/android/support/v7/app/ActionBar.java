// Stand-in for the support library's v7 ActionBar: a wrapper handing the called members on to the platform's ActionBar.
package android.support.v7.app;

/**
 * The activity's action bar (the window's own, or the Toolbar set as action bar), through the
 * platform ActionBar.
 */
public class ActionBar
{
	private final android.app.ActionBar mActionBar;

	ActionBar(android.app.ActionBar actionBar)
	{
		mActionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
	{
		mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setTitle(CharSequence title)
	{
		mActionBar.setTitle(title);
	}

	public void setTitle(int resId)
	{
		mActionBar.setTitle(resId);
	}

	public void setSubtitle(CharSequence subtitle)
	{
		mActionBar.setSubtitle(subtitle);
	}

	public int getHeight()
	{
		return mActionBar.getHeight();
	}
}
