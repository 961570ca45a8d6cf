// Stand-in for play-services-location's LocationSettingsResponse: the result of a successful settings check.
package com.google.android.gms.location;

/**
 * The states found by a settings check.
 */
public class LocationSettingsResponse
{
	private final LocationSettingsStates states;

	LocationSettingsResponse(LocationSettingsStates states)
	{
		this.states = states;
	}

	public LocationSettingsStates getLocationSettingsStates()
	{
		return states;
	}
}
