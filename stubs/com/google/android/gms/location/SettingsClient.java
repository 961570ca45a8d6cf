// Stand-in for play-services-location's SettingsClient: checks the platform LocationManager's providers.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Checks whether the device settings allow the requested location updates.
 */
public class SettingsClient
{
	private final Context context;

	SettingsClient(Context context)
	{
		this.context = context;
	}

	/**
	 * Succeeds when the provider of every request is enabled. A provider that is switched off fails
	 * with RESOLUTION_REQUIRED, resolved on the platform's location settings screen; a provider the
	 * device does not have fails with SETTINGS_CHANGE_UNAVAILABLE.
	 */
	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request)
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationRequest locationRequest : request.getLocationRequests())
		{
			String provider = locationRequest.getProvider();
			if (!locationManager.getAllProviders().contains(provider))
				return Tasks.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
						"This device has no " + provider + " location provider."));
			if (!locationManager.isProviderEnabled(provider))
				return Tasks.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
						"The " + provider + " location provider is off.",
						new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
		}
		boolean usable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(usable)));
	}
}
