/*
 * Stand-in for the Vungle SDK's VunglePub: init() downloads an ad for the app id, playable (told
 * to the listeners on the main looper) when the id is well-formed (not empty). playAd() plays it:
 * started, the video viewed (to the end unless skipped), ended (with or without the call to action
 * tapped); without a playable ad the listeners hear it is unavailable.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub
{
	/** Set by a test only: the views that follow are skipped (closed before their end). */
	public static boolean skipView = false;
	/** Set by a test only: in the views that follow the user taps the call to action. */
	public static boolean clickView = false;

	private static final int DURATION_MILLIS = 30000;
	private static final VunglePub instance = new VunglePub();

	private EventListener[] listeners = new EventListener[0];
	private volatile boolean playable = false;

	public static VunglePub getInstance()
	{
		return instance;
	}

	public void init(final Context context, final String appId)
	{
		post(() -> {
			// Playability rests only on a non-empty app id, and nothing is downloaded as in the
			// Vungle SDK.
			playable = appId != null && appId.length() > 0;
			for (EventListener l : listeners)
				l.onAdPlayableChanged(playable);
		});
	}

	public void setEventListeners(final EventListener... listeners)
	{
		this.listeners = listeners;
	}

	public void clearEventListeners()
	{
		listeners = new EventListener[0];
	}

	public boolean isAdPlayable()
	{
		return playable;
	}

	/** Nothing runs in the background here, so pausing and resuming change nothing. */
	public void onPause()
	{
	}

	public void onResume()
	{
	}

	/**
	 * The config is ignored here; in the Vungle SDK, settings such as incentivized and immersive
	 * mode shape the playback.
	 */
	public void playAd(final AdConfig config)
	{
		if (!playable) {
			post(() -> {
				for (EventListener l : listeners)
					l.onAdUnavailable("No ad is playable");
			});
			return;
		}
		final boolean skipped = skipView;
		final boolean clicked = clickView;
		final int watched = skipped ? DURATION_MILLIS / 3 : DURATION_MILLIS;
		post(() -> {
			for (EventListener l : listeners)
				l.onAdStart();
		});
		post(() -> {
			for (EventListener l : listeners)
				l.onVideoView(!skipped, watched, DURATION_MILLIS);
		});
		post(() -> {
			for (EventListener l : listeners)
				l.onAdEnd(clicked);
		});
	}

	private static void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
