/*
 * Stand-in for the nend SDK's NendAdInterstitial: interstitials loaded per spot id and shown as a
 * dialog over an activity. A load with an api key and a positive spot id succeeds, otherwise it
 * fails with FAILED_AD_REQUEST; the listener hears it on the main looper. showAd shows a loaded
 * ad once (a shown ad is used up); a tap on the ad reports DOWNLOAD and closes it, and its closing
 * (after a tap, back or dismiss) reports CLOSE.
 */
package net.nend.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class NendAdInterstitial
{
	public enum NendAdInterstitialStatusCode
	{
		SUCCESS, INVALID_RESPONSE_TYPE, FAILED_AD_REQUEST, FAILED_AD_INCOMPLETE, FAILED_AD_DOWNLOAD
	}

	public enum NendAdInterstitialShowResult
	{
		AD_SHOW_SUCCESS, AD_LOAD_INCOMPLETE, AD_REQUEST_INCOMPLETE, AD_DOWNLOAD_INCOMPLETE,
		AD_FREQUENCY_NOT_RECHABLE, AD_SHOW_ALREADY
	}

	public enum NendAdInterstitialClickType
	{
		DOWNLOAD, CLOSE, EXIT
	}

	public interface OnCompletionListener
	{
		void onCompletion(NendAdInterstitialStatusCode statusCode);
	}

	/** Also told which spot the outcome is for. */
	public interface OnCompletionListenerSpot extends OnCompletionListener
	{
		void onCompletion(NendAdInterstitialStatusCode statusCode, int spotId);
	}

	public interface OnClickListener
	{
		void onClick(NendAdInterstitialClickType clickType);
	}

	/** Per spot id: true once loaded, false after a failed load; absent when none is pending. */
	private static final Map<Integer, Boolean> loaded = new HashMap<Integer, Boolean>();
	private static OnCompletionListener listener;
	private static Dialog showing;
	private static Activity showingOver;

	private NendAdInterstitial()
	{
	}

	public static void setListener(final OnCompletionListener listener)
	{
		NendAdInterstitial.listener = listener;
	}

	public static void loadAd(final Context context, final String apiKey, final int spotId)
	{
		// No request goes out: the outcome rests only on the api key and spot id, unlike nend,
		// which fetches the ad.
		final boolean ok = apiKey != null && apiKey.trim().length() > 0 && spotId > 0;
		new Handler(Looper.getMainLooper()).post(() -> {
			synchronized (loaded) {
				loaded.put(spotId, ok);
			}
			final NendAdInterstitialStatusCode code =
				ok ? NendAdInterstitialStatusCode.SUCCESS : NendAdInterstitialStatusCode.FAILED_AD_REQUEST;
			final OnCompletionListener l = listener;
			if (l instanceof OnCompletionListenerSpot)
				((OnCompletionListenerSpot) l).onCompletion(code, spotId);
			else if (l != null)
				l.onCompletion(code);
		});
	}

	/**
	 * AD_FREQUENCY_NOT_RECHABLE and AD_DOWNLOAD_INCOMPLETE are never returned here; the nend SDK
	 * uses them for its frequency limit and for unfinished downloads.
	 */
	public static NendAdInterstitialShowResult showAd(final Activity activity, final int spotId,
													  final OnClickListener clickListener)
	{
		if (showing != null && showing.isShowing() && showingOver == activity)
			return NendAdInterstitialShowResult.AD_SHOW_ALREADY;
		synchronized (loaded) {
			final Boolean state = loaded.get(spotId);
			if (state == null)
				return NendAdInterstitialShowResult.AD_LOAD_INCOMPLETE;
			if (!state)
				return NendAdInterstitialShowResult.AD_REQUEST_INCOMPLETE;
			loaded.remove(spotId);
		}
		final Dialog dialog = new Dialog(activity);
		final View ad = new View(activity);
		ad.setBackgroundColor(0xff27ae60);
		ad.setMinimumWidth(300);
		ad.setMinimumHeight(250);
		ad.setOnClickListener(v -> {
			if (clickListener != null)
				clickListener.onClick(NendAdInterstitialClickType.DOWNLOAD);
			dialog.dismiss();
		});
		dialog.setContentView(ad);
		dialog.setOnDismissListener(d -> {
			showing = null;
			showingOver = null;
			if (clickListener != null)
				clickListener.onClick(NendAdInterstitialClickType.CLOSE);
		});
		showing = dialog;
		showingOver = activity;
		dialog.show();
		return NendAdInterstitialShowResult.AD_SHOW_SUCCESS;
	}
}
