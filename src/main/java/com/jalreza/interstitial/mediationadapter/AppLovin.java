/*
 * Adapts AppLovin interstitial and rewarded-video ads to the mediation adapter base. Static init
 * stores the "sdkKey" parameter of each spot in the configs named "AppLovin" and fixes one ad type
 * for every instance. fetch checks the manifest and a free-space test, then load builds the SDK on
 * the UI thread and prepares either an interstitial or a rewarded ad for that type. show attaches
 * the shared listeners, whose callbacks combine the success and isReward flags to choose onReward
 * or onRewardCanceled. Without a prior init, load finds no key and reports failure.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppLovin extends AdapterBase {

	/**
	 * Format template with two integer and six string placeholders, handed out only through
	 * getRewardedVideoCallbackUrl.
	 */
	private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.rewards.example/video/reward/callback/applovin_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
	private AppLovinIncentivizedInterstitial rewardedAd;
	private AppLovinInterstitialAdDialog intlAd;
	private AdstirVideoRewardResult result;

	private static final String NAME = "AppLovin";
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> sdkKeys = new HashMap<Integer, String>();
	/**
	 * Written by the reward callbacks and by playback end, then read in adHidden to pick reward or
	 * cancel.
	 */
	private boolean success = false;
	/**
	 * Becomes true only in userRewardVerified and is cleared before each rewarded show.
	 */
	private boolean isReward = false; 
	private String sdkKey;
	/**
	 * Static, so the type from the last accepted init applies to every instance; while it is
	 * empty, load prepares nothing and show returns false.
	 */
	private static String allowedType = "";
	private int spot_no;


	private static String[] allowedTypes = {
		"instl",
		"vrm",
	};
	/**
	 * Once init rejects a type this stays false, because an accepted init never sets it back to
	 * true.
	 */
	private static boolean isAllowed = true;
	public static boolean isAllowedAdapter(){
		return isAllowed;
	}

	@Override
	public void fetch(int spot_no){
		this.spot_no = spot_no;
		Log.d(NAME + " fetch " + spot_no);
		Context context = activity.getApplicationContext();
		
		// Both activities must be declared; if either is missing the spot fails at once and no
		// background task starts.
		if (!AndroidManifest.hasActivities(context, new String[] {
				"com.applovin.adview.AppLovinInterstitialActivity",
				"com.applovin.adview.AppLovinConfirmationActivity",
		})) {
			Log.e("There has no definition of the AppLovin's activities in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no);
			return;
		}
		
		// The free-space test runs off the main thread, and onPostExecute brings the result back
		// to the main thread before loading or failing.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return hasFreeSpace();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (!result) {
					onFailed(AppLovin.this.spot_no);
				} else {
					load(activity);
				}
			}
		
		}.execute();
	}
	

	/**
	 * On a rejected type it returns before mediaUserId or any key is stored; an exception during
	 * the scan is only logged, and keys stored before it remain.
	 */
	public static void init( Activity activity,ArrayList<AdstirInterstitialConfig> configs, String type, String mediaUserId) {
		if( !isAllowedType( allowedTypes, type) ){
			isAllowed = false;
			return;
		}
		allowedType=type;
		try {
			synchronized (sdkKeys) {
				AdapterBase.mediaUserId = mediaUserId;
				Iterator<AdstirInterstitialConfig> c = configs.iterator();
				while (c.hasNext()) {
					AdstirInterstitialConfig config = c.next();
					// Configs with any other class name are skipped.
					if (config.getClassName().equals(NAME)) {
						ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
						Iterator<AdstirInterstitialSpot> s = spots.iterator();
						while (s.hasNext()) {
							AdstirInterstitialSpot spot = s.next();
							int spot_no = spot.getSpot();
							AdstirInterstitialParam param = spot.getParam();
							sdkKeys.put(spot_no, param.getParameter("sdkKey"));
						}
					}
				}
			}
		} catch (Exception e){
			Log.e(e);
		}
	}

	private void load(final Activity activity) {
		Log.d(NAME + "::load::Start" );
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Log.d(NAME + "::load::Run" );
				AppLovinSdk.initializeSdk(activity.getApplicationContext());
				// The key is read when the runnable runs, from the field spot_no, so a fetch for
				// another spot in between changes which key is used.
				String sdkKey = sdkKeys.get(spot_no);
				AppLovinSdkSettings settings= new AppLovinSdkSettings();
				if( sdkKey == null){
					onFailed(spot_no);
					return;
				}
				AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, activity.getApplicationContext());
				if( allowedType.equals("instl") ){
					intlAd = AppLovinInterstitialAd.create( sdk, activity); 
					// Poll up to 15 seconds for the interstitial to become ready
					new Thread( new Runnable() {
						@Override
						public void run() {
							// Checks readiness once a second for 15 rounds, about 15 seconds,
							// before failing; an interrupt is printed and the loop simply
							// continues.
							for( int i = 0; i < 15; i++){
								if ( intlAd.isAdReadyToDisplay() ) {
									activity.runOnUiThread( new Runnable() {
										@Override
										public void run() {
											onLoad(spot_no);
										}
									});
									return;
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							activity.runOnUiThread( new Runnable() {
								@Override
								public void run() {
									onFailed(spot_no);
								}
							});
						}
					}).start();
				} else if( allowedType.equals("vrm") ){
					rewardedAd = AppLovinIncentivizedInterstitial.create(sdk);
					rewardedAd.preload(new AppLovinAdLoadListener() {
						@Override
						public void failedToReceiveAd(int errorCode) {
							Log.d(NAME + "::load::failed::errorCode->" + errorCode );
							onFailed(spot_no);
						}
						
						@Override
						public void adReceived(AppLovinAd ad){
							// A received ad still fails unless it is ready to display and a
							// distribution response exists.
							if( !rewardedAd.isAdReadyToDisplay() || getDistResponse() == null ){
								Log.d(NAME + "::adReceived::failed" );
								onFailed(spot_no);
								return;
							}
							Log.d(NAME + "::adReceived::success" );
							AppLovin.this.sdkKey = getParameters().get("sdkKey");
							String sdkKey = sdkKeys.get(spot_no);
							// If the parameter key and the stored key for this spot differ or
							// either is null, it returns without calling onLoad or onFailed.
							if(sdkKey == null || AppLovin.this.sdkKey == null || !AppLovin.this.sdkKey.equals(sdkKey)){
								return;
							}
							onLoad(spot_no);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Every outcome except verification clears success and cancels the reward right away;
	 * verification only sets the flags and waits for playback to end.
	 */
	private AppLovinAdRewardListener applovinAdRewardListener = new AppLovinAdRewardListener() {
		@Override
		public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
			success = false;
			Log.d(NAME + "::validationRequestFailed");
			onRewardCanceled();
		}
		
		@Override
		public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
			isReward = true;
			success = true;
			Log.d("userRewardVerified::" + getNowDate() );
		}
		
		@Override
		public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
			success = false;
			Log.d(NAME + "::userRewardRejected");
			onRewardCanceled();
		}
		
		@Override
		public void userOverQuota(AppLovinAd appLovinAd, Map map) {
			success = false;
			Log.d(NAME + "::userOverQuota");
			onRewardCanceled();
		}
		
		@Override
		public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
			success = false;
			Log.d(NAME + "::userDeclinedToViewAd");
			onRewardCanceled();
		}
	};

	private AppLovinAdVideoPlaybackListener applovinAdVideoPlaybackListener = new AppLovinAdVideoPlaybackListener() {
		@Override
		public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean wasFullyWatched) {
			Log.d(NAME + "::videoPlaybackEnded");
			Log.d("videoPlaybackEnded::" + getNowDate() );
			// Rewarded only if the video was fully watched and the reward was verified
			success = wasFullyWatched && isReward;
			onFinished(result);
			if( success ){
				getRewardCallbackThread().start();
			}
		}
		
		@Override
		public void videoPlaybackBegan(AppLovinAd appLovinAd) {
			Log.d(NAME + "::videoPlaybackBegan");
			onStart();
		}
	};

	private AppLovinAdDisplayListener applovinAdDisplayListener = new AppLovinAdDisplayListener() {
		@Override
		public void adHidden(AppLovinAd appLovinAd) {
			Log.d(NAME + "::adHidden");
			// The flag set during playback decides between reward and cancel, and onClose follows
			// in either case.
			if( success ){
				onReward();
			} else {
				onRewardCanceled();
			}
			onClose();
		}
		
		@Override
		public void adDisplayed(AppLovinAd appLovinAd) {
			Log.d(NAME + "::adDisplayed");
		}
	};

	private AppLovinAdClickListener applovinAdClickListener = new AppLovinAdClickListener() {
		@Override
		public void adClicked(AppLovinAd appLovinAd) {
			Log.d(NAME + "::adClicked");
			onClicked();
		}
	};

	@Override
	protected String[] getAllowedTypes(){
		return allowedTypes;
	}

	@Override
	protected String getRewardedVideoCallbackUrl() {
		return REWARDED_VIDEO_CALLBACK_URL;
	}

	@Override
	public String getSdkKey() {
		return sdkKeys.get(spot_no);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(Activity activity) {
		Log.d(NAME + "::resume" );
		// Resuming always loads a fresh ad for the current spot rather than reusing the previous
		// one.
		load(activity);
	}

	@Override
	public void destroy() {

	}

	@Override
	public boolean show(int spot_no){ 
		Log.d(NAME + " Show:" + spot_no );
		if( allowedType.equals("vrm") ){
			if( rewardedAd != null && rewardedAd.isAdReadyToDisplay()){
				// Each view needs its own verification.
				isReward = false;
				rewardedAd.show(activity, applovinAdRewardListener, applovinAdVideoPlaybackListener, applovinAdDisplayListener, applovinAdClickListener);
				return true;
			}
		} else if( allowedType.equals("instl") ){
			if( intlAd != null && intlAd.isAdReadyToDisplay() && !intlAd.isShowing()){
				intlAd.setAdVideoPlaybackListener(applovinAdVideoPlaybackListener);
				intlAd.setAdDisplayListener(applovinAdDisplayListener);
				intlAd.setAdClickListener(applovinAdClickListener);
				intlAd.show();
				return true;
			}
		}
		return false;
	}
}
