// Stand-in for play-services-location's LocationRequest: the rate, accuracy and count of the fixes wanted. The
// accuracy picks the platform provider that serves the request (see FusedLocationProviderApi).
package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * What kind of location updates to ask for.
 */
public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000;
	private int numUpdates = Integer.MAX_VALUE;

	private LocationRequest()
	{
	}

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis)
	{
		this.interval = millis;
		return this;
	}

	/**
	 * Accepted for the caller's sake: the platform never sends fixes faster than the interval, so a
	 * fastest interval below it always holds.
	 */
	public LocationRequest setFastestInterval(long millis)
	{
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates)
	{
		// Zero or less is accepted here; the real request throws IllegalArgumentException.
		this.numUpdates = numUpdates;
		return this;
	}

	long getInterval()
	{
		return interval;
	}

	int getNumUpdates()
	{
		return numUpdates;
	}

	/**
	 * The platform provider for this request: GPS for high accuracy, the network provider otherwise.
	 */
	String getProvider()
	{
		return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
