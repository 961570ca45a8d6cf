// Stand-in for play-services-location's LocationSettingsRequest: the location requests whose settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The location requests that SettingsClient checks the device settings against.
 */
public final class LocationSettingsRequest
{
	private final List<LocationRequest> requests;

	private LocationSettingsRequest(List<LocationRequest> requests)
	{
		this.requests = requests;
	}

	List<LocationRequest> getLocationRequests()
	{
		return requests;
	}

	public static final class Builder
	{
		private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

		public Builder addLocationRequest(LocationRequest request)
		{
			requests.add(request);
			return this;
		}

		/**
		 * Accepted for the caller's sake: it only changes the buttons of the real resolution
		 * dialog, and the stand-in's resolution is the platform settings screen.
		 */
		public Builder setAlwaysShow(boolean show)
		{
			return this;
		}

		public LocationSettingsRequest build()
		{
			return new LocationSettingsRequest(requests);
		}
	}
}
