package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;

public class Vungle extends AdapterBase {
    private static final String NAME = "Vungle";
    private static String vungleAppId;
    private static boolean isAllowed = true;
    private static String[] allowedTypes = {
        "vrm",
        "instl"
    };
    /**
     * The template takes two integers and then six strings, in the order shown.
     */
    private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.adnetwork.example/video/reward/callback/vungle_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    /** Vungle SDK object */
    private static VunglePub vunglePub = VunglePub.getInstance();
    private String placement;

    /**
     * Return whether this adapter is allowed to use or not
     * @return true if this adapter is allowed to use, false if this adapter is NOT allowed to use
     */
    public static boolean isAllowedAdapter() {
        return isAllowed;
    }

    /**
     * Initialize this adapter
     * @param activity
     *            a calling Activity
     * @param configs
     *            the interstitial configs
     * @param type
     *            the AD type
     * @param mediaUserId
     *            a user ID assigned to a user in application
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs, String type, String mediaUserId) {
        // Check this adapter is allowed to use or not
        if(!isAllowedType(allowedTypes, type)) {
            // The flag is static and is never set back to true here, so one disallowed type
            // disables this adapter for all later checks.
            isAllowed = false;
            return;
        }

        // Set a user ID
        AdapterBase.mediaUserId = mediaUserId;
    }

    /**
     * Make a request to fetch ad from each adapter of MediationAdapter
     */
    public void fetch(int spot_no) {
        HashMap<String, String> extra = getDistResponse().getMediationParameters();
        // Without mediation parameters this returns without reporting either load or failure.
        if(extra == null) {
            return;
        }

        String appid = extra.get("vungleAppId");
        placement = extra.get("placement");

        // The manifest check runs before the app ID check, so a missing activity fails even when
        // an ID is present.
        if(!AndroidManifest.hasActivities(activity.getApplicationContext(), new String[] { "com.vungle.publisher.FullScreenAdActivity" })) {
            Log.e("There has no definition of the Vungle's activitiy in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no);
            return;
        }

        // Can not set the application ID
        if(appid == null) {
            onFailed(spot_no);
            return;
        }

        // The first app ID seen fixes the SDK for the whole process, because the field is static.
        // The SDK init runs only on that first call; each fetch registers its own listener.
        if(vungleAppId == null) {
            vungleAppId = appid;
            vunglePub.init(activity.getApplicationContext(), vungleAppId);
        }

        final EventListener vungleListener = new EventListener(){
            @Override
            public void onAdEnd(boolean wasCallToActionClicked) {
                if (wasCallToActionClicked) {
                    onClicked();
                } else {
                    onClose();
                }
            }

            @Override
            public void onAdPlayableChanged(boolean isAdPlayable) {
                Log.d("onAdPlayable:" + isAdPlayable);
            }

            @Override
            public void onAdStart() {
                onStart();
            }

            @Override
            public void onAdUnavailable(String reason) {
                Log.d("reason" + reason);
                onStartFailed(spot_no);
            }

            @Override
            public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
                // onFinished is always reported first. Only after that comes either the reward
                // or the cancellation.
                onFinished(new AdstirVideoRewardResult());
                if (isCompletedView == true) {
                    // The server-side reward callback is started before onReward is reported.
                    getRewardCallbackThread().start();
                    onReward();
                } else {
                    onRewardCanceled();
                }
            }
        };
        vunglePub.setEventListeners(new EventListener[] { vungleListener });

        // Already intialized with other vungle application ID
        if(!vungleAppId.equals(appid)) {
            onFailed(spot_no);
            return;
        }

        if (vunglePub.isAdPlayable()) {
            onLoad(spot_no);
        } else {
            // Poll for a playable ad, up to 10 times at 1 second intervals
            new Thread(new Runnable() {
                public void run() {
                    for(int i = 0; i < 10; i++) {
                        if(vunglePub.isAdPlayable()) {
                            activity.runOnUiThread(new Runnable() {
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
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFailed(spot_no);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Display the fetched ad
     * @return true：display the ad successfully，false：fail
     */
    public boolean show(int spot_no) {
        final AdConfig conf = new AdConfig();
        conf.setImmersiveMode(true);

        if(placement != null) {
            conf.setPlacement(placement);
        }

        // For rewarded video ("vrm"), the back button stays disabled and the ad is incentivized.
        // For other types, the back button works at once.
        if(getType().equals("vrm")) {
            conf.setIncentivized(true);
            conf.setBackButtonImmediatelyEnabled(false);
        } else {
            conf.setIncentivized(false);
            conf.setBackButtonImmediatelyEnabled(true);
        }
        // Reports success without checking whether an ad is playable.
        vunglePub.playAd(conf);
        return true;
    }

    /**
     * Pause the Vungle SDK
     */
    public void pause() {
        vunglePub.onPause();
    }

    /**
     * Resume the Vungle SDK
     */
    public void resume(Activity activity) {
        vunglePub.onResume();
    }

    /**
     * Clear the Vungle event listeners
     */
    public void destroy() {
        vunglePub.clearEventListeners();
    }

    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    protected String getRewardedVideoCallbackUrl() {
        return REWARDED_VIDEO_CALLBACK_URL;
    }

    /**
     * This is null until fetch reads a placement from the mediation parameters.
     */
    protected String getSdkKey() {
        return placement;
    }
}
