// Stand-in for play-services-base's Scope: an OAuth scope asked for at sign-in, named by its URI.
package com.google.android.gms.common.api;

/**
 * An access scope, named by its URI.
 */
public final class Scope
{
	private final String scopeUri;

	public Scope(String scopeUri)
	{
		this.scopeUri = scopeUri;
	}

	@Override
	public String toString()
	{
		return scopeUri;
	}
}
