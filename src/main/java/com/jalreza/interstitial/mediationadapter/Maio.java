/*
 * Connects the maio video SDK to the interstitial mediation framework for rewarded video ("vrm")
 * spots. The static init must run first: it keeps one media ID, maps spot numbers to zone IDs in
 * both directions, then starts the SDK on the UI thread. The SDK listener writes each zone's
 * availability into a shared map and sends playback events to whichever instance last called show.
 * fetch checks the manifest and free storage, then load polls that map for up to fifteen seconds
 * before reporting a load or a failure. show plays a zone only when both the map and the SDK
 * report it ready.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.ArrayList;
import java.util.HashMap;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

public class Maio extends AdapterBase
{
	private static final String NAME = "Maio";
	private static String mediaId;
	/**
	 * Latest availability per zone ID as reported by the SDK listener; show also holds this lock
	 * while it sets lastInstance.
	 */
	private static HashMap<String, Boolean> canShow = new HashMap<String, Boolean>();
	/**
	 * Shared by every instance, so each fetch overwrites it, and load, getSdkKey and the
	 * listener's failure callback all use the most recently fetched spot.
	 */
	private static int spot_no;
	private static String allowedTypes[] = {"vrm"};
	/**
	 * Set to false by init when the requested type is not in allowedTypes; nothing shown here sets
	 * it back to true.
	 */
	private static boolean isAllowed = true;
	public static boolean isAllowedAdapter(){ return isAllowed; }

	/**
	 * Returned by getRewardedVideoCallbackUrl; its placeholders expect two integers followed by
	 * six strings, in that order.
	 */
	private static final String REWARDED_VIDEO_CALLBACK_URL =
							"https://vr.ad-stir.com/video/reward/callback/maio_sdk?" +
							"spid=%d" +
							"&nid=%d" +
							"&user=%s" +
							"&ifa=%s" +
							"&rwd_id=%s" +
							"&rwd_currency=%s" +
							"&rwd_amount=%s" +
							"&validation=%s"
	;



    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
	public static HashMap<String, Integer> spots = new HashMap<String, Integer>();

	private AdstirInterstitialDistResponse dist;
	/**
	 * Assigned in show, and it receives every SDK playback callback whatever the zone, so only the
	 * most recent caller of show is notified.
	 */
	private static Maio lastInstance;

	public void pause(){}
	public void resume(Activity activity){}
	public void destroy(){}

	@Override
	public void fetch(int spot_no)
	{
		Maio.spot_no = spot_no;
        Log.d("Maio fetch " + spot_no);

		final Context context = activity.getApplicationContext();
		String requiredActivities[] = new String[]{
			"jp.maio.sdk.android.AdFullscreenActivity"
		};
		// Fails early when the SDK's fullscreen activity is not declared, because the ad cannot be
		// displayed without it.
		if(!AndroidManifest.hasActivities(context, requiredActivities)){
			Log.e("There has no definition of the Maio's activity in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no);
			return;
		}

		// The free-space check runs off the UI thread, and its result is handled back on the UI
		// thread.
		new AsyncTask<Void, Void, Boolean>(){
			@Override protected Boolean doInBackground(Void... params){
				return hasFreeSpace();
			}
			@Override protected void onPostExecute(Boolean result){
				super.onPostExecute(result);

				// Check internal free space
				if(!result){
					// Reads the static spot number when the task completes, which a later fetch
					// may already have changed.
					onFailed(Maio.spot_no);
					return;
				}else{
					load(activity);
				}
			}
		}.execute();
	}

	public static void init(final Activity activity, ArrayList<AdstirInterstitialConfig> configs, String type, String mediaUserId)
	{
		if(!isAllowedType(allowedTypes, type)){
			isAllowed = false;
			return;
		}
		// Once a media ID is stored, repeat calls return here, so the SDK is initialized at most
		// once.
		if(mediaId != null){
			return;
		}

        try{
            synchronized (zoneIds){
				Maio.mediaUserId = mediaUserId;

                for(AdstirInterstitialConfig config : configs){
                    if(config.getClassName().equals("Maio")){
                        ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
                        for(AdstirInterstitialSpot spot : spots){
                            int spot_no = spot.getSpot();
							AdstirInterstitialParam param = spot.getParam();
							// The first MediaID found wins. For configs with media IDs A, A, B,
							// the spot carrying B is skipped and gets no zone mapping.
							if(mediaId != null && !mediaId.equals(param.getParameter("MediaID"))){
								continue;
							}
                            mediaId = param.getParameter("MediaID");

                            zoneIds.put(spot_no, param.getParameter("ZoneID"));
							// The reverse map turns a zone ID reported by the SDK back into its
							// spot number.
							Maio.spots.put(param.getParameter("ZoneID"), spot_no);
                        }
                    }
                }
            }
        }catch(Exception e){
            Log.e(e);
        }

        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
		        MaioAds.init(activity, mediaId, new MaioAdsListener()
		        {
			        @Override
			        public void onInitialized()
			        {
                        Log.d("Maio initialized");
			        }

			        @Override
			        public void didChangeCanShow(final String zoneEid, final boolean newValue)
			        {
                        Log.d("Maio didChangeCanShow: " + zoneEid + " : " + newValue);
				        synchronized (canShow){
							canShow.put(zoneEid, newValue);
				        }
			        }

			        @Override
			        public void onOpenAd(String zoneEid)
			        {
				        Log.d("Maio onOpenAd");
			        }

			        @Override
			        public void onStartedAd(String zoneEid)
			        {
				        Log.d("Maio onStartedAd");
						if (lastInstance != null) {
							lastInstance.onStart();
						}
			        }

			        @Override
			        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneEid)
			        {
				        Log.d("Maio onFinishedAd");

						AdstirVideoRewardResult result = new AdstirVideoRewardResult();
						// A completed view starts the reward callback thread and reports a reward;
						// a skipped view reports a cancelled reward instead.
						if(!skipped){
							result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
							if (lastInstance != null) {
								lastInstance.onFinished(result);
								lastInstance.getRewardCallbackThread().start();
								lastInstance.onReward();
							}
						}else{
							result.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
							if (lastInstance != null) {
								lastInstance.onFinished(result);
								lastInstance.onRewardCanceled();
							}
						}
			        }

			        @Override
			        public void onCloseAd(String zoneEid)
			        {
				        Log.d("Maio onCloseAd");
						if (lastInstance != null) {
							lastInstance.onClose();
						}
			        }

			        @Override
			        public void onClickAd(String zoneEid)
			        {
				        Log.d("Maio onClickAd");
						if (lastInstance != null) {
							lastInstance.onClicked();
						}
			        }

			        @Override
			        public void onFailed(FailNotificationReason reason, String zoneEid)
			        {
				        Log.d("Maio onFailed. " + reason.toString());
				        synchronized (canShow){
							// Marks the zone unavailable so a later show call refuses it.
							canShow.put(zoneEid, false);
				        }
						if (lastInstance != null) {
							lastInstance.onFailed(spot_no);
						}
			        }
		        });
            }
        });
	}

    private void load(final Activity activity)
    {
        Log.d("Maio::load::Start");

	    final String zoneId = zoneIds.get(spot_no);
		if(zoneId == null){
			onFailed(spot_no);
			return;
		}

	    // Poll for up to 15 seconds until maio reports the zone's availability
	    Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run()
		    {
			    // Fifteen checks one second apart give roughly fifteen seconds. Once the zone has
			    // any entry, the SDK is asked directly on the UI thread, because the stored value
			    // may be false.
			    for(int i = 0; i < 15; i++){
				    synchronized (canShow){
					    if(canShow.containsKey(zoneId)){
						    activity.runOnUiThread(new Runnable(){
							    @Override
							    public void run(){
									if(MaioAds.canShow(zoneId)){
										onLoad(spot_no);
									}else{
										onFailed(spot_no);
									}
							    }
						    });
						    return;
					    }
				    }
				    try{
					    Thread.sleep(1000);
				    }catch (InterruptedException e){
					    e.printStackTrace();
				    }
			    }
			    // Reached only when the listener never reported the zone within the polling
			    // window.
			    activity.runOnUiThread(new Runnable(){
				    @Override
				    public void run(){
					    onFailed(spot_no);
				    }
			    });
		    }
	    });
	    thread.start();
    }

    public boolean show(int spot_no)
    {
        Log.d("Maio Show:" + spot_no);

        synchronized (canShow){
			// Set before the check so that onStartFailed and any later SDK callbacks reach this
			// instance.
			lastInstance = this;
			String zoneId = zoneIds.get(spot_no);
			// The zone must be mapped, reported by the listener, and confirmed ready by the SDK at
			// the moment of showing.
			if (zoneId != null && canShow.containsKey(zoneId) && MaioAds.canShow(zoneId)) {
				MaioAds.show(zoneId);
				return true;
			}

			lastInstance.onStartFailed(spot_no);
			return false;
		}
    }

	@Override
	protected String[] getAllowedTypes(){
		return allowedTypes;
	}

	@Override
	protected String getRewardedVideoCallbackUrl(){
		return REWARDED_VIDEO_CALLBACK_URL;
	}

	@Override
	protected String getSdkKey(){
		// Gives the zone ID of the last fetched spot, or null when that spot has no mapping.
		return zoneIds.get(spot_no);
	}
}
