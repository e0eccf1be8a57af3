/*
 * Stand-in for Play services' AdvertisingIdClient: this device's advertising id, one random UUID
 * for the life of the process, with ad tracking not limited. As with Play services, asking on the
 * main thread is refused.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient
{
	private static final String DEVICE_ID = UUID.randomUUID().toString();

	private AdvertisingIdClient()
	{
	}

	/**
	 * Declares no checked exceptions, unlike Play services' version, which also throws IOException
	 * and Play services availability exceptions.
	 */
	public static Info getAdvertisingIdInfo(final Context context)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		return new Info(DEVICE_ID, false);
	}

	public static final class Info
	{
		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(final String id, final boolean limitAdTrackingEnabled)
		{
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTrackingEnabled;
		}
	}
}
