/*
 * Mediation adapter that runs rewarded video ads through the AdColony SDK for the ad spots given
 * in the interstitial configs. The static init reads the configs named "AdColony", records the app
 * ID and a zone per spot in two static maps, and configures the SDK once on the UI thread. It also
 * registers an availability listener and a reward listener. The availability listener fills the
 * shared initialized map and re-runs any fetch that was parked in instances. Rewards go to
 * lastInstance, which show sets. init must run before fetch, because fetch compares the adapter's
 * parameters with the values that init stored.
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
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyException;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interstitial-AdColony Mediation Adapter Class
 */
public class AdColony extends AdapterBase implements AdColonyAdListener {

    /** The Constant NAME. */
    private final static String NAME = "AdColony";

    /** The app id. */
    public static String appId;

    /** The zone ids. */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
    
    /**
     * Reverse of zoneIds (zone ID to spot number), used by the availability listener to find the
     * spot for a zone; if two spots share a zone, the later one read overwrites the earlier.
     */
    public static HashMap<String, Integer> spots = new HashMap<String, Integer>();
    /** The configured. */
    private static boolean configured = false;

    /**
     * Set by the constructor and again by show, so the process-wide reward listener reports to the
     * adapter whose ad played last.
     */
    private static AdColony lastInstance;
    /**
     * AdColonyV4VCAd
     */
    private AdColonyV4VCAd v4vc_ad;
    /**
     * The zone id
     */
    private String zoneId;

    /**
     * Reused for every attempt; if none of the status checks in onAdColonyAdAttemptFinished match,
     * it keeps the previous status.
     */
    private AdstirVideoRewardResult result;

    /**
     * Format template with two %d placeholders (spid, nid) followed by six %s placeholders, in the
     * order shown; it is handed out through getRewardedVideoCallbackUrl.
     */
    private static final String REWARDED_VIDEO_CALLBACK_URL =
            "https://vr.mediation.example/video/reward/callback/adcolony_sdk"
            + "?spid=%d"
            + "&nid=%d"
            + "&user=%s"
            + "&ifa=%s"
            + "&rwd_id=%s"
            + "&rwd_currency=%s" 
            + "&rwd_amount=%s"
            + "&validation=%s";

    /**
     * init disables this adapter for any type not in this list, and the list holds only "vrm".
     */
    private static String[] allowedTypes = {"vrm"};

    private static boolean isAllowed = true;

    /**
     * Stored by fetch so that getSdkKey can look up this spot's zone.
     */
    private int spot_no;

    public static boolean isAllowedAdapter() {
        return isAllowed;
    }

    public AdColony() {
        lastInstance = this;
        result = new AdstirVideoRewardResult();
    }

    @Override
    public void fetch(final int spot_no) {
        // getSdkKey returns the zone of the spot this instance fetched last.
        this.spot_no = spot_no;

        // The application context is used only for the manifest activity check.
        Context context = activity.getApplicationContext();

        // AndroidManifest.xml availability check for AdColony SDK.
        if (!AndroidManifest.hasActivities(context, new String[] { //
                "com.jirbo.adcolony.AdColonyOverlay", //
                "com.jirbo.adcolony.AdColonyFullscreen", //
                "com.jirbo.adcolony.AdColonyBrowser" //
                })) {
            Log.e("There has no definition of the AdColony's activities in AndroidManifest.xml. Please check the manual.");

            onFailed(spot_no);
            return;
        }

        // initialized is filled by the availability listener: null means the SDK has not reported
        // on this spot yet, true means an ad is available and false means none is.
        final Boolean status = initialized.get(spot_no); //
        Log.d("Adcolony:status:"+status);
        if (status == null) {
            Log.d("Adcolony::fetch Not initialized");
            Runnable r = new Runnable() {
                public void run() {
                    // Polls every 10 ms for at most 2000 rounds (2000 × 10 ms ≈ 20 s). On true it
                    // just returns, because the availability listener re-runs fetch through
                    // instances; only a timeout reaches onFailed. An interrupt is logged and
                    // polling goes on.
                    for (int k = 0; k < 2000; k++) { // 2000 is about 20s
                        try {
                            Boolean status = initialized.get(spot_no);

                            if ((status != null) && status){
                                return;
                            }

                            Thread.sleep(10);

                        } catch (InterruptedException e) {
                            Log.e(e);
                        }
                    }

                    onFailed(spot_no);
                }
            };

            Thread t = new Thread(r);

            t.start();

            // Parks this adapter so the availability listener can call fetch on it again once the
            // zone becomes available.
            instances.append(spot_no, this);
        } else if (status) {
            // The zone that init recorded for this spot, checked against the zone in this
            // adapter's own parameters.
            String zoneId = zoneIds.get(spot_no);
            this.zoneId = getParameters().get("zoneID");
            // onLoad fires only when this adapter's appID and zoneID match the values init stored
            // for the spot; otherwise the fetch fails.
            if (appId.equals(getParameters().get("appID")) && this.zoneId != null && this.zoneId.equals(zoneId)) {
                onLoad(spot_no);
            } else {
                onFailed(spot_no);
            }

        } else if (!status) {

            // The SDK reported no ad for this spot, so the fetch fails at once without waiting.
            onFailed(spot_no);
        }
    }

    /**
     * Initialize AdColony SDK
     * 
     * @param activity
     * @param configs AdstirInterstitialConfigs
     * @param type
     * @param mediaUserId
     */
    public static void init(final Activity activity,
            ArrayList<AdstirInterstitialConfig> configs,
            String type,
            String mediaUserId) {
        // If the type is not allowed, the adapter stays disabled for the process, and
        // isAllowedAdapter reports false.
        if (!isAllowedType(allowedTypes, type)) {
            isAllowed = false;
            return;
        }

        try {
            // Locks on the zoneIds map while the static maps and the shared media user ID are
            // filled in.
            synchronized (zoneIds) {
                AdapterBase.mediaUserId = mediaUserId;
                for (AdstirInterstitialConfig config:configs) {
                    if (config.getClassName().equals(NAME)) {
                        ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
                        for (AdstirInterstitialSpot spot : spots) {
                            int spot_no = spot.getSpot();
                            AdstirInterstitialParam param = spot.getParam();
                            // Overwritten for each spot, so the appID read last is the one passed
                            // to configure and compared in fetch.
                            appId = param.getParameter("appID");
                            zoneIds.put(spot_no, param.getParameter("zoneID"));
                            AdColony.spots.put(param.getParameter("zoneID"), spot_no);
                        }
                    }
                }
            }

            if (!configured) {
                configured = true;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Runs only on the first successful init, so zones added by later init
                            // calls are stored in the maps but never passed to configure.
                            com.jirbo.adcolony.AdColony.configure(activity, "version:1.0,store:google", appId, zoneIds.values().toArray(new String[0]));

                            com.jirbo.adcolony.AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {
                                @Override
                                public void onAdColonyAdAvailabilityChange(boolean available, String zoneID) {
                                    int spot_no = spots.get(zoneID);

                                    Log.d("onAdColonyAdAvailabilityChange:"+zoneID+":"+spot_no+":"+available);
                                    initialized.put(spot_no, available);
                                    // A parked fetch is resumed only when the ad is available and
                                    // the SDK also reports the zone as "active"; the availability
                                    // flag is recorded either way.
                                    if ((available)&&(com.jirbo.adcolony.AdColony.statusForZone(zoneID).equals("active"))) {
                                        if(instances.get(spot_no)!=null){
                                            // Resume a fetch that was waiting for this zone.
                                            instances.get(spot_no).fetch(spot_no);
                                            instances.remove(spot_no);
                                        }
                                    }
                                }
                            });

                            com.jirbo.adcolony.AdColony.addV4VCListener(new AdColonyV4VCListener() {

                                @Override
                                public void onAdColonyV4VCReward(AdColonyV4VCReward reward){
                                    // Rewards go to the adapter that showed the ad last.
                                    if (lastInstance != null) {
                                        if (reward.success()) {
                                            // The reward callback thread is started before
                                            // onReward runs, and only when the SDK reports a
                                            // successful reward.
                                            lastInstance.getRewardCallbackThread().start();

                                            lastInstance.onReward();
                                        }
                                        else {
                                            lastInstance.onRewardCanceled();
                                        }
                                    }
                                }
                            });

                        } catch (AdColonyException e) {
                            Log.e(e);

                            // Allows the next init call to attempt configuration again instead of
                            // going to resume.
                            configured = false;
                        }
                    }
                });
            } else {
                // Once configured, a later init call only resumes the SDK with the new activity.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            com.jirbo.adcolony.AdColony.resume(activity);
                        } catch (AdColonyException e) {
                            Log.e(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public boolean show(int spot_no) {
        Log.d("AdColony show:"+ this.zoneId);
        // Claims the next reward callback for this adapter.
        lastInstance = this;
        // Uses the zoneId set when fetch matched the parameters. show always returns true, and the
        // real outcome arrives later through onAdColonyAdAttemptFinished.
        v4vc_ad = new AdColonyV4VCAd(this.zoneId);
        v4vc_ad.withListener(this);


        if (v4vc_ad != null) {
            v4vc_ad.show();
        }

        return true;
    }

    /** 
     * pause
     *
     */
    @Override
    public void pause() {
        try {
            if (configured) {
                com.jirbo.adcolony.AdColony.pause();
                Log.d("AdColony.pause");
            }
        } catch (AdColonyException e) {
            Log.e(e);
        }
    }

    /**
     * resume
     *
     * @param activity
     */
    @Override
    public void resume(final Activity activity) {
        try {
            if (configured) {
                com.jirbo.adcolony.AdColony.resume(activity);
                Log.d("AdColony.resume with Activity");
            }
        } catch (AdColonyException e) {
            Log.e(e);
        }
    }

    /**
     * destroy
     */
    @Override
    public void destroy() {
        // Detaches this adapter from the last ad it created, so that ad's callbacks no longer
        // reach it.
        if (v4vc_ad != null) {
            v4vc_ad.withListener(null);
        }
    }

    /**
     * Called when the ad starts playing.
     * 
     * @param ad
     */
    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        onStart();
    }

    /**
     * Called when the ad attempt has finished.
     * 
     * @param ad
     */
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // The first flag that is true decides the status, checked in this order: shown, not shown,
        // skipped, no fill, canceled.
        if (ad.shown()) {
            result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
        } else if (ad.notShown()) {
            result.setStatus(AdstirVideoRewardResult.Status.NOTSHOWN);
        } else if (ad.skipped()) {
            result.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
        } else if (ad.noFill()) {
            result.setStatus(AdstirVideoRewardResult.Status.NOFILL);
        } else if (ad.canceled()) {
            result.setStatus(AdstirVideoRewardResult.Status.CANCELED);
        }

        // The result is delivered before the close notification.
        onFinished(result);
        onClose();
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
        // Returns null if init recorded no zone for the spot stored by the last fetch.
        return zoneIds.get(spot_no);
    }
}
