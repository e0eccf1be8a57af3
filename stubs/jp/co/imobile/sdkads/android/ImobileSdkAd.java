/*
 * Stand-in for the i-mobile SDK's ImobileSdkAd (full screen ads): a spot is registered with its
 * publisher, media and spot ids; start() loads its ad, which on the main looper is ready when the
 * three ids are well-formed (not empty) and the network is up, else failed; showAd() shows a ready
 * ad: shown, (tapped,) closed.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

public class ImobileSdkAd
{
	/** Set by a test only: in the views that follow the user taps the ad. */
	public static boolean clickView = false;
	/** Set by a test only: the loads that follow fail, as with no network. */
	public static boolean offline = false;

	private static final HashMap<String, Boolean> wellFormed = new HashMap<String, Boolean>();
	private static final HashMap<String, ImobileSdkAdListener> listeners = new HashMap<String, ImobileSdkAdListener>();
	private static final HashSet<String> ready = new HashSet<String>();

	public static void registerSpotFullScreen(final Activity activity, final String publisherId, final String mediaId, final String spotId)
	{
		wellFormed.put(spotId, !isEmpty(publisherId) && !isEmpty(mediaId) && !isEmpty(spotId));
	}

	public static void setImobileSdkAdListener(final String spotId, final ImobileSdkAdListener listener)
	{
		listeners.put(spotId, listener);
	}

	public static void start(final String spotId)
	{
		// No network is used: only the offline flag, read at the time of the call, makes a load
		// fail with NETWORK_NOT_READY.
		final boolean reachable = !offline;
		post(() -> {
			if (!reachable) {
				listeners.get(spotId).onFailed(FailNotificationReason.NETWORK_NOT_READY);
			} else if (Boolean.TRUE.equals(wellFormed.get(spotId))) {
				ready.add(spotId);
				listeners.get(spotId).onAdReadyCompleted();
			} else {
				listeners.get(spotId).onFailed(FailNotificationReason.PARAM);
			}
		});
	}

	public static void showAd(final Activity activity, final String spotId)
	{
		if (!ready.remove(spotId)) {
			post(() -> listeners.get(spotId).onFailed(FailNotificationReason.NOT_READY));
			return;
		}
		final boolean clicked = clickView;
		post(() -> listeners.get(spotId).onAdShowCompleted());
		if (clicked)
			post(() -> listeners.get(spotId).onAdCliclkCompleted());
		post(() -> listeners.get(spotId).onAdCloseCompleted());
	}

	private static boolean isEmpty(final String s)
	{
		return s == null || s.length() == 0;
	}

	private static void post(final Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
