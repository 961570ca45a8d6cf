// Stand-in for play-services-base's Api: names a service that a GoogleApiClient is built for.
package com.google.android.gms.common.api;

/**
 * A service API, such as LocationServices.API.
 */
public final class Api<O>
{
}
