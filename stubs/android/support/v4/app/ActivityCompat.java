// Stand-in for the support library's ActivityCompat: the two permission helpers, handed on to the platform.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Permission helpers of the support library, done by the platform's own calls.
 */
public class ActivityCompat
{
	/**
	 * Whether this process holds the permission: PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	/**
	 * Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		// Platform call only; the support library also answers on devices below API 23.
		activity.requestPermissions(permissions, requestCode);
	}
}
