// Stand-in for play-services-location's LocationListener: receives fixes from FusedLocationProviderApi.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location fixes.
 */
public interface LocationListener
{
	void onLocationChanged(Location location);
}
