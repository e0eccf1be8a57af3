/*
 * Stand-in for the AppLovin SDK's AppLovinSdk: one instance per SDK key; it has ads to serve when
 * its key is well-formed (not empty). It also plays an ad for the two ad forms: on the main
 * looper the ad is displayed, an incentivized ad's reward is verified (or rejected), playback
 * begins and ends (fully watched unless skipped) and the ad is hidden.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class AppLovinSdk
{
	/** Set by a test only: the views that follow are skipped (closed before their end). */
	public static boolean skipView = false;
	/** Set by a test only: in the views that follow the user taps the ad. */
	public static boolean clickView = false;
	/** Set by a test only: the rewards of the incentivized views that follow are rejected. */
	public static boolean rejectReward = false;

	private final String sdkKey;

	private AppLovinSdk(final String sdkKey)
	{
		this.sdkKey = sdkKey;
	}

	/** Nothing to set up here: each key gets its own instance. */
	public static void initializeSdk(final Context context)
	{
	}

	public static AppLovinSdk getInstance(final String sdkKey, final AppLovinSdkSettings settings, final Context context)
	{
		// Each call makes a new instance and ignores settings and context, whereas AppLovin's
		// getInstance returns one shared instance per key.
		return new AppLovinSdk(sdkKey);
	}

	/** A new ad for this key, or null when the key is not well-formed. */
	public AppLovinAd newAd()
	{
		return sdkKey == null || sdkKey.length() == 0 ? null : new AppLovinAd();
	}

	/** Plays the ad; reward is null for an ad that is not incentivized. hidden runs as the ad hides. */
	public static void play(final AppLovinAd ad, final AppLovinAdRewardListener reward,
							final AppLovinAdVideoPlaybackListener playback, final AppLovinAdDisplayListener display,
							final AppLovinAdClickListener click, final Runnable hidden)
	{
		final boolean skipped = skipView;
		final boolean clicked = clickView;
		final boolean rejected = rejectReward;
		post(() -> display.adDisplayed(ad));
		if (reward != null && rejected)
			post(() -> reward.userRewardRejected(ad, new HashMap<String, String>()));
		else if (reward != null)
			post(() -> reward.userRewardVerified(ad, new HashMap<String, String>()));
		post(() -> playback.videoPlaybackBegan(ad));
		if (clicked)
			post(() -> click.adClicked(ad));
		post(() -> playback.videoPlaybackEnded(ad, skipped ? 50 : 100, !skipped));
		post(() -> {
			hidden.run();
			display.adHidden(ad);
		});
	}

	public static void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
