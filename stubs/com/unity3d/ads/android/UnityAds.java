/*
 * Stand-in for the Unity Ads SDK's UnityAds: init() fetches the game's ads and tells the listener
 * on the main looper: fetched when the game id is well-formed (not empty), else failed. show()
 * plays a video of the zone set: shown, started, completed (skipped or not), hidden.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class UnityAds
{
	/** Set by a test only: the views that follow are skipped (closed before their end). */
	public static boolean skipView = false;

	private static IUnityAdsListener listener;
	private static boolean fetched = false;
	private static String zoneId;

	public static void init(final Activity activity, final String gameId, final IUnityAdsListener listener)
	{
		UnityAds.listener = listener;
		post(() -> {
			fetched = gameId != null && gameId.length() > 0;
			if (fetched)
				UnityAds.listener.onFetchCompleted();
			else
				UnityAds.listener.onFetchFailed();
		});
	}

	/** Nothing is drawn here, so the activity is not kept. */
	public static void changeActivity(final Activity activity)
	{
	}

	public static void setListener(final IUnityAdsListener listener)
	{
		UnityAds.listener = listener;
	}

	public static void setZone(final String zoneId)
	{
		UnityAds.zoneId = zoneId;
	}

	public static boolean canShow()
	{
		return fetched;
	}

	public static void show(final Map<String, Object> options)
	{
		if (!fetched)
			return;
		final boolean skipped = skipView;
		final String zone = zoneId;
		post(() -> listener.onShow());
		post(() -> listener.onVideoStarted());
		post(() -> listener.onVideoCompleted(zone, skipped));
		post(() -> listener.onHide());
	}

	private static void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
