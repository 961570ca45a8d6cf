// Stand-in for play-services-base's ResolvableApiException: a failure the user can fix on a screen that the
// resolution intent opens (here a platform settings screen).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * A failure that comes with an intent for the screen that resolves it.
 */
public class ResolvableApiException extends ApiException
{
	private final Intent resolution;

	public ResolvableApiException(int statusCode, String message, Intent resolution)
	{
		super(statusCode, message);
		this.resolution = resolution;
	}

	/**
	 * Opens the resolution screen; its result reaches the activity under requestCode. The
	 * SendIntentException of the real signature is kept because callers catch it.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		// This never throws SendIntentException, unlike the real call, which starts a pending
		// intent.
		activity.startActivityForResult(resolution, requestCode);
	}
}
