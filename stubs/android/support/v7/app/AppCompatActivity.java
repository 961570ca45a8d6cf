// Stand-in for the support library's AppCompatActivity: a FragmentActivity whose support action bar is the platform's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

/**
 * A FragmentActivity with the support action bar calls, done by the platform's action bar: the
 * window's own (from the theme) or a Toolbar set with setSupportActionBar.
 */
public class AppCompatActivity extends FragmentActivity
{
	/**
	 * The action bar, or null when the theme has none and no Toolbar was set.
	 */
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar actionBar = getActionBar();
		// This makes a new wrapper on each call; the support library returns one ActionBar object.
		return actionBar != null ? new ActionBar(actionBar) : null;
	}

	/**
	 * Makes the Toolbar the action bar; the theme must then have no action bar of its own. The
	 * platform's Toolbar action bar has no up arrow, so it gets the theme's, as in the support
	 * library.
	 */
	public void setSupportActionBar(Toolbar toolbar)
	{
		setActionBar(toolbar);
		getActionBar().setHomeAsUpIndicator(ActionBarDrawerToggle.getThemeUpIndicator(this));
	}

	/**
	 * Up from the action bar's home item; here the platform's navigation to the parent activity
	 * (false when the manifest names none).
	 */
	public boolean onSupportNavigateUp()
	{
		return super.onNavigateUp();
	}

	@Override
	public boolean onNavigateUp()
	{
		return onSupportNavigateUp();
	}
}
