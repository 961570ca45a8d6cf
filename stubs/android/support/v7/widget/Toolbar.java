// Stand-in for the support library's v7 Toolbar: the platform's Toolbar under the support name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform Toolbar, so that it can be the activity's action bar through setActionBar.
 */
public class Toolbar extends android.widget.Toolbar
{
	/**
	 * The platform Toolbar needs API 21; the support one does not.
	 */
	public Toolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
