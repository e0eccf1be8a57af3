/*
 * Stand-in for the maio SDK's MaioAds. The network keeps, for each media, the zones set up for it
 * (here the map zones, which a test or an example fills as a publisher sets up a media at the
 * network). init() reports on the main looper: for a known media, initialized and each
 * well-formed (not empty) zone able to show; for an unknown or empty media id, a failure.
 * show() plays a zone's video: opened, started, finished (skipped or not), closed.
 */
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

public class MaioAds
{
	/** The zone ids of each media id, as set up at the network. */
	public static final HashMap<String, String[]> zones = new HashMap<String, String[]>();
	/** Set by a test only: the views that follow are skipped (closed before their end). */
	public static boolean skipView = false;

	private static final int DURATION = 30;
	private static MaioAdsListener listener;
	private static final HashSet<String> canShow = new HashSet<String>();

	public static void init(final Activity activity, final String mediaId, final MaioAdsListener listener)
	{
		MaioAds.listener = listener;
		final String[] mediaZones = zones.get(mediaId);
		post(() -> {
			if (mediaZones == null) {
				listener.onFailed(FailNotificationReason.UNKNOWN_MEDIA, null);
				return;
			}
			listener.onInitialized();
			for (String zone : mediaZones) {
				if (zone.length() > 0)
					canShow.add(zone);
				listener.didChangeCanShow(zone, zone.length() > 0);
			}
		});
	}

	public static boolean canShow(final String zoneId)
	{
		return canShow.contains(zoneId);
	}

	public static void show(final String zoneId)
	{
		if (!canShow(zoneId))
			return;
		final boolean skipped = skipView;
		post(() -> listener.onOpenAd(zoneId));
		post(() -> listener.onStartedAd(zoneId));
		post(() -> listener.onFinishedAd(skipped ? DURATION / 3 : DURATION, skipped, DURATION, zoneId));
		// No click is ever reported here; the maio SDK calls onClickAd when the user taps the ad.
		post(() -> listener.onCloseAd(zoneId));
	}

	private static void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
