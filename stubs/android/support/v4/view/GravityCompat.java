// Stand-in for the support library's GravityCompat: the START constant of the platform's Gravity.
package android.support.v4.view;

import android.view.Gravity;

/**
 * Gravity constants of the support library.
 */
public class GravityCompat
{
	public static final int START = Gravity.START;
}
