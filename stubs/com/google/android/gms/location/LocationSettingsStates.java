// Stand-in for play-services-location's LocationSettingsStates: which location settings are usable.
package com.google.android.gms.location;

/**
 * Whether a location can be had with the current settings.
 */
public final class LocationSettingsStates
{
	private final boolean locationUsable;

	LocationSettingsStates(boolean locationUsable)
	{
		this.locationUsable = locationUsable;
	}

	/**
	 * True when the GPS or the network location provider is on.
	 */
	public boolean isLocationUsable()
	{
		return locationUsable;
	}
}
