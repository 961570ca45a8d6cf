// Stand-in for play-services-drive's DriveClient: the drive's service client. The local drive of the stand-in has no
// service to sync with, so it has no calls.
package com.google.android.gms.drive;

/**
 * The client of the drive service.
 */
public class DriveClient
{
	DriveClient()
	{
	}
}
