// Stand-in for play-services-base's GoogleApiClient. The services it stands for are handed on to the platform (see
// LocationServices), so connecting cannot fail: connect() reports onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client connection to the services added to it.
 */
public class GoogleApiClient
{
	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private boolean connecting = false;
	private boolean connected = false;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
	{
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Connects asynchronously, like the real client: onConnected follows on the main thread unless
	 * disconnect() comes first.
	 */
	public void connect()
	{
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : callbacks)
					callback.onConnected(null);
			}
		});
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void disconnect()
	{
		connecting = false;
		connected = false;
	}

	public interface ConnectionCallbacks
	{
		void onConnected(@Nullable Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(@NonNull ConnectionResult result);
	}

	/**
	 * Builds a client. Failure listeners are accepted but never called, because connecting to the
	 * platform cannot fail.
	 */
	public static final class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addApi(Api<?> api)
		{
			// The api is ignored; the real builder connects only to the APIs added.
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback)
		{
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context, callbacks);
		}
	}
}
