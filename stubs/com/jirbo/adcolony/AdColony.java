/*
 * Stand-in for the AdColony SDK's AdColony: configure() takes an app id and its zones and reports
 * each zone's availability to the availability listeners on the main looper (available when the
 * app id and the zone id are well-formed, i.e. not empty); statusForZone() says "active" for
 * those. The V4VC listeners hear each V4VC view's reward: a success only after a full view.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdColony
{
	/** Set by a test only: the views that follow are skipped (closed before their end). */
	public static boolean skipView = false;

	private static boolean configured = false;
	private static final HashSet<String> activeZones = new HashSet<String>();
	private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();

	/** Throws AdColonyException without an app id. */
	public static void configure(final Activity activity, final String clientOptions, final String appId, final String... zoneIds)
	{
		if (appId == null)
			throw new AdColonyException("AdColony needs an app id");
		configured = true;
		for (final String zoneId : zoneIds) {
			final boolean available = appId.length() > 0 && zoneId != null && zoneId.length() > 0;
			post(() -> {
				if (available)
					activeZones.add(zoneId);
				for (AdColonyAdAvailabilityListener l : new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners))
					l.onAdColonyAdAvailabilityChange(available, zoneId);
			});
		}
	}

	public static void addAdAvailabilityListener(final AdColonyAdAvailabilityListener listener)
	{
		availabilityListeners.add(listener);
	}

	public static void addV4VCListener(final AdColonyV4VCListener listener)
	{
		v4vcListeners.add(listener);
	}

	public static String statusForZone(final String zoneId)
	{
		return activeZones.contains(zoneId) ? "active" : "invalid";
	}

	/** Nothing runs in the background here, so pausing and resuming only check the SDK is set up. */
	public static void pause()
	{
		if (!configured)
			throw new AdColonyException("AdColony is not configured");
	}

	public static void resume(final Activity activity)
	{
		pause();
	}

	static void reward(final boolean success)
	{
		for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(v4vcListeners))
			l.onAdColonyV4VCReward(new AdColonyV4VCReward(success));
	}

	static void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
