// Stand-in for play-services-location's LocationSettingsStatusCodes: the status codes of a failed settings check.
package com.google.android.gms.location;

/**
 * Status codes of ApiException from SettingsClient.checkLocationSettings.
 */
public final class LocationSettingsStatusCodes
{
	/** The settings can be fixed by the user on a resolution screen. */
	public static final int RESOLUTION_REQUIRED = 6;
	/** The settings cannot be fixed on this device. */
	public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

	private LocationSettingsStatusCodes()
	{
	}
}
