// Stand-in for the support library's ResourcesCompat: the themed drawable lookup, handed on to the platform.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resource helpers of the support library, done by the platform's own calls.
 */
public class ResourcesCompat
{
	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme)
	{
		return res.getDrawable(id, theme);
	}
}
