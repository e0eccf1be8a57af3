/*
 * Adapts i-mobile SDK full-screen ads to the AdapterBase load, show and click callbacks, keyed by
 * spot number. init must run first; it copies publisher, media and spot IDs from configs whose
 * class name matches, and fetch or show fail for spot numbers without them. fetch registers the
 * spot with a listener that records load results in spotLoading, which is shared by spot ID across
 * threads. A background thread then polls that map once per second and reports on the UI thread.
 * show refuses spots whose recorded load failed.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class IMobile extends AdapterBase {
	private static final String NAME = "IMobile";
	private static String apiKey;
	/**
	 * Keyed by spot number and filled by init; every access locks the map itself.
	 */
	private static HashMap<Integer, String> publisherIds = new HashMap<>();
	private static HashMap<Integer, String> mediaIds = new HashMap<>();
	private static HashMap<Integer, String> spotIds = new HashMap<>();
	/**
	 * True after the SDK reports ready, false after it reports failure, removed after an ad is
	 * shown; no entry means no result yet.
	 */
	private static HashMap<String, Boolean> spotLoading = new HashMap<>();

	private static String[] allowedTypes = {"instl"};
	/**
	 * Cleared by init for types outside allowedTypes and never set back to true here.
	 */
	private static boolean isAllowed = true;
	public static boolean isAllowedAdapter() {
		return isAllowed;
	}

	@Override
	public void fetch(final int spot_no) {
		final String publisherId;
		synchronized(publisherIds) {
			// A spot with no entry or a null value fails through onFailed before any SDK call is
			// made.
			if (!publisherIds.containsKey(spot_no) || publisherIds.get(spot_no) == null) {
				onFailed(spot_no);
				return;
			}
			publisherId = publisherIds.get(spot_no);
		}
		final String mediaId;
		synchronized(mediaIds) {
			if (!mediaIds.containsKey(spot_no) || mediaIds.get(spot_no) == null) {
				onFailed(spot_no);
				return;
			}
			mediaId = mediaIds.get(spot_no);
		}
		final String spotId;
		synchronized(spotIds) {
			if (!spotIds.containsKey(spot_no) || spotIds.get(spot_no) == null) {
				onFailed(spot_no);
				return;
			}
			spotId = spotIds.get(spot_no);
		}

		// Registration and listener setup happen on every fetch, before start, so the listener is
		// in place when results arrive.
		ImobileSdkAd.registerSpotFullScreen(activity, publisherId, mediaId, spotId);

		ImobileSdkAd.setImobileSdkAdListener(spotId, new ImobileSdkAdListener() {

			@Override
			public void onAdReadyCompleted() {
				synchronized(spotLoading) {
					spotLoading.put(spotId, true);
				}
			}
			
			@Override
			public void onFailed(FailNotificationReason reason) {
				synchronized(spotLoading) {
					spotLoading.put(spotId, false);
				}
			}
			
			@Override
			public void onAdShowCompleted() {
				synchronized(spotLoading) {
					// Removing the entry makes the next fetch for this spot ID start a fresh load
					// instead of reusing one already shown.
					spotLoading.remove(spotId);
				}
				onStart();
			}
			
			@Override
			public void onAdCliclkCompleted() {
				onClicked();
			}
			
			@Override
			public void onAdCloseCompleted() {
				onClose();
			}
			
			@Override
			public void onDismissAdScreen() {
				// Dismissal is reported to the base class the same way as a close.
				onClose();
			}
		});

		// 読み込み済みならonLoadを呼び、終了
		synchronized(spotLoading) {
			// Results are keyed by the spot ID, not the spot number. Spot numbers sharing an ID
			// reuse a recorded load without calling start again; a recorded failure is dropped,
			// so that this fetch starts the load again.
			if (spotLoading.containsKey(spotId)) {
				if(spotLoading.get(spotId)) {
					onLoad(spot_no);
					return;
				}
				spotLoading.remove(spotId);
			}
		}
		
		ImobileSdkAd.start(spotId);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 15秒間チェック
				for (int i=0; i<15; i++) {
					synchronized(spotLoading) {
						if (spotLoading.containsKey(spotId)) {
							final boolean loaded = spotLoading.get(spotId);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loaded) {
										onLoad(spot_no);
									} else {
										onFailed(spot_no);
									}
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				// Reached after all 15 checks find no entry; a result arriving later is still
				// stored in spotLoading for the next fetch or show.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFailed(spot_no);
					}
				});
			}
		}).start();
	}

	public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs, String type, String mediaUserId) {
		if (!isAllowedType(allowedTypes, type)) {
			isAllowed = false;
			return;
		}

		try {
			for (Iterator<AdstirInterstitialConfig> c = configs.iterator(); c.hasNext();) {
				AdstirInterstitialConfig config = c.next();
				// Configs for other adapters are skipped; an exception is logged and stops the
				// loop, keeping spots already stored.
				if (!config.getClassName().equals(NAME)) continue;
				ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
				for (Iterator<AdstirInterstitialSpot> s = spots.iterator(); s.hasNext();) {
					AdstirInterstitialSpot spot = s.next();
					AdstirInterstitialParam param = spot.getParam();

					// Overwritten per spot, so the last spot read wins.
					apiKey = param.getParameter("apiKey");

					synchronized(publisherIds) {
						publisherIds.put(spot.getSpot(), param.getParameter("publisherId"));
					}
					synchronized(mediaIds) {
						mediaIds.put(spot.getSpot(), param.getParameter("mediaId"));
					}
					synchronized(spotIds) {
						spotIds.put(spot.getSpot(), param.getParameter("spotId"));
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public boolean show(final int spot_no) {
		final String spotId;
		synchronized(spotIds) {
			if (!spotIds.containsKey(spot_no) || spotIds.get(spot_no) == null) {
				onStartFailed(spot_no);
				return false;
			}
			spotId = spotIds.get(spot_no);
		}
		synchronized(spotLoading) {
			// A missing entry does not block showing; showAd is still called.
			if (spotLoading.containsKey(spotId)) {
				// 読み込み失敗なら onFailed
				if(!spotLoading.get(spotId)) {
					onFailed(spot_no);
					return false;
				}
			}
		}

		ImobileSdkAd.showAd(activity, spotId);
		// True means showAd was called, not that the ad appeared; onStart comes later from
		// onAdShowCompleted.
		return true;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(Activity activity) {
	}

	@Override
	public void destroy() {
	}


	@Override
	protected String getRewardedVideoCallbackUrl() {
		return null;
	}

	@Override
	protected String getSdkKey() {
		return null;
	}

	@Override
	protected String[] getAllowedTypes() {
		// The same array init checks the requested type against.
		return allowedTypes;
	}

}
