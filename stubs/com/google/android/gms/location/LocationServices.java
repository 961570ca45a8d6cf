// Stand-in for play-services-location's LocationServices: the entry points to the location stand-ins, which hand the
// work on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Entry points to location updates and location settings.
 */
public final class LocationServices
{
	public static final Api<Void> API = new Api<Void>();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices()
	{
	}

	public static SettingsClient getSettingsClient(Context context)
	{
		return new SettingsClient(context);
	}
}
