/*
 * Adapts the Unity Ads video SDK to the mediation framework built on AdapterBase. The static init
 * pass reads the configs whose class name matches, keeping one game ID and a zone ID for each
 * spot. fetch checks that the manifest declares the SDK's fullscreen activity, then load compares
 * the stored IDs with this instance's parameters before starting the SDK once or reusing it. The
 * anonymous listener turns SDK callbacks into base-class events (onStart, onLoad, onFailed,
 * onReward, onClose, onFinished), and show selects the zone and plays the video. The zone map,
 * game ID and initialized flag are static, so every instance shares them.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.webapp.UnityAdsWebData;
import com.unity3d.ads.android.zone.UnityAdsZoneManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UnityAds extends AdapterBase {
	private static final String NAME = "UnityAds";

	/**
	 * Maps spot number to zone ID; init fills it while holding a lock on the map, and load and
	 * getSdkKey look entries up by spot number.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
	private static String gameId;
	/**
	 * Set once the first SDK init call returns without throwing; after that, later loads reuse the
	 * running SDK.
	 */
	private static boolean initialized = false;
	private String zoneId;

	private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.reward-host.example/video/reward/callback/unityads_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
	private static String[] allowedTypes = {"vrm"};
	private static boolean isAllowed = true;

	public static boolean isAllowedAdapter() {
		return isAllowed;
	}

	/**
	 * When type is not in allowedTypes, the adapter is marked disallowed and no configs are read.
	 * gameId is overwritten for each matching spot, so the last one wins: spots 1 and 2 with
	 * gameIDs A and B leave gameId as B.
	 */
	public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs, String type, String mediaUserId) {
		if (!isAllowedType(allowedTypes, type)) {
			isAllowed = false;
			return;
		}
		AdapterBase.mediaUserId = mediaUserId;
		try {
			synchronized (zoneIds) {
				for (AdstirInterstitialConfig config : configs) {
					String className = config.getClassName();
					if (className.equals(UnityAds.NAME)) {
						ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
						for (AdstirInterstitialSpot spot : spots) {
							int spot_no = spot.getSpot();
							AdstirInterstitialParam param = spot.getParam();
							UnityAds.gameId = param.getParameter("gameID");
							UnityAds.zoneIds.put(spot_no, param.getParameter("zoneID"));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	public boolean show(int spot_no) {
		try {
			// zoneId is only assigned in load, so calling show before any fetch returns false.
			if (zoneId==null || !canShowZone(zoneId)) {
				return false;
			}

			HashMap<String,Object> properties = new HashMap<String, Object>();
			try {
				com.unity3d.ads.android.UnityAds.setZone(zoneId);
			} catch (IllegalStateException e) {
				Log.d(e);
			}
			com.unity3d.ads.android.UnityAds.show(properties);
			return true;
		} catch (Exception e) {
			Log.e(e);
			return false;
		}
	}

	public void pause() {
	}
	public void resume(Activity activity) {
		com.unity3d.ads.android.UnityAds.changeActivity(activity);
	}
	public void destroy() {
		com.unity3d.ads.android.UnityAds.setListener(null);
	}

	private int spot_no;
	public void fetch(int spot_no) {
		Log.d("UnityAds fetch " + spot_no);
		// Kept so that the listener callbacks and getSdkKey report against the spot that was
		// fetched last.
		this.spot_no = spot_no;

		Context context = activity.getApplicationContext();
		String[] activityNames = {
				"com.unity3d.ads.android.view.UnityAdsFullscreenActivity"
		};
		if (!AndroidManifest.hasActivities(context, activityNames)) {
			Log.e("There has no definition of the UnityAds's activitiy in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no);
			return;
		}
		load();
	}

	private void load() {
		Log.d("gameId = " + gameId);
		zoneId = zoneIds.get(spot_no);
		String paramZoneId = getParameters().get("zoneID");
		String paramGameId = getParameters().get("gameID");
		// Loading goes ahead only when both the stored zone ID and game ID equal this instance's
		// parameters; any null or mismatch drops through to onFailed.
		if (this.zoneId != null && paramZoneId != null && this.zoneId.equals(paramZoneId) &&
				gameId != null && paramGameId != null && gameId.equals(paramGameId)) {
			try {
				if (!initialized) {
					com.unity3d.ads.android.UnityAds.init(activity, gameId, listener);
					initialized = true;
				} else {
					com.unity3d.ads.android.UnityAds.changeActivity(activity);
					com.unity3d.ads.android.UnityAds.setListener(listener);
					// On an SDK that is already running, no real fetch happens, so completion is
					// reported directly; onFetchCompleted still checks that the zone can be shown.
					listener.onFetchCompleted();
				}
				return;
			} catch (Exception e) {
				Log.e(e);
			}
		}
		onFailed(spot_no);
	}

	IUnityAdsListener listener = new IUnityAdsListener() {
		@Override
		public void onVideoStarted() {
			Log.d("onVideoStarted");
			onStart();
		}

		@Override
		public void onVideoCompleted(String itemKey, boolean skipped) {
			Log.d("onVideoCompleted skipped:" + skipped);
			// An unskipped video starts the reward callback thread and reports the reward; both
			// branches then end with onFinished.
			if (!skipped) {
				// rewarded thread
				getRewardCallbackThread().start();
				onReward();
			} else {
				onRewardCanceled();
			}
			onFinished(new AdstirVideoRewardResult());
		}
		@Override
		public void onShow() {
			Log.d("onShow");
		}
		@Override
		public void onHide() {
			Log.d("onHide");
			onClose();
		}
		@Override
		public void onFetchFailed() {
			Log.d("onFetchFailed");
			onFailed(spot_no);
		};
		@Override
		public void onFetchCompleted() {
			if (zoneId==null) {
				onFailed(spot_no);
				return;
			}
			com.unity3d.ads.android.UnityAds.setZone(zoneId);
			if (UnityAds.canShowZone(zoneId)) {
				Log.d("onFetchCompleted");
				onLoad(spot_no);
			} else {
				Log.d("onFetchCompleted::But error.");
				onFailed(spot_no);
			}
		}
	};

	public static boolean canShowZone(String zone) {
		UnityAdsZoneManager zoneManager;
		// A null or empty zone falls back to the SDK-wide canShow; otherwise the zone must first
		// be known to the zone manager.
		if (zone==null||zone.length()<=0) {
			return com.unity3d.ads.android.UnityAds.canShow();
		}
		zoneManager = UnityAdsWebData.getZoneManager();
		if (zoneManager == null) { return false; }
		if (zoneManager.getZone(zone)==null) {	return false; }
		return com.unity3d.ads.android.UnityAds.canShow();
	}

	@Override
	protected String[] getAllowedTypes() {
		return allowedTypes;
	}

	@Override
	protected String getRewardedVideoCallbackUrl() {
		return REWARDED_VIDEO_CALLBACK_URL;
	}

	@Override
	protected String getSdkKey() {
		// The SDK key is the zone ID of the most recently fetched spot, or null if that spot has
		// no configured zone.
		return zoneIds.get(spot_no);
	}
}
