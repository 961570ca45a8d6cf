// Stand-in for play-services-location's FusedLocationProviderApi, handed on to the platform: each request registers an
// android.location.LocationListener with the LocationManager (on the main looper) and forwards its fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates through the platform LocationManager.
 */
public class FusedLocationProviderApi
{
	/** The platform listener registered for each caller's listener. */
	private final Map<LocationListener, android.location.LocationListener> registered =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi()
	{
	}

	/**
	 * Asks the platform provider of the request for fixes at the request's interval and passes them
	 * to listener, until removeLocationUpdates or until the request's number of updates is reached.
	 * A listener already registered is replaced.
	 */
	public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
			final LocationListener listener)
	{
		// This works whether or not the client is connected; the real API throws
		// IllegalStateException when it is not.
		removeLocationUpdates(client, listener);
		android.location.LocationListener platformListener = new android.location.LocationListener()
		{
			private int count = 0;

			@Override
			public void onLocationChanged(Location location)
			{
				count++;
				if (count >= request.getNumUpdates())
					removeLocationUpdates(client, listener);
				listener.onLocationChanged(location);
			}
		};
		registered.put(listener, platformListener);
		getLocationManager(client).requestLocationUpdates(request.getProvider(), request.getInterval(), 0,
				platformListener, client.getContext().getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
	{
		android.location.LocationListener platformListener = registered.remove(listener);
		if (platformListener != null)
			getLocationManager(client).removeUpdates(platformListener);
	}

	private static LocationManager getLocationManager(GoogleApiClient client)
	{
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
