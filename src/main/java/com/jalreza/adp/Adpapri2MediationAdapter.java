/*
 * Serves as an AdMob mediation custom banner: it reads a media symbol and a spot number from the
 * server parameter, builds an AdpapriView, and relays that view's first result to the mediation
 * listener. On success the view itself is handed to onReceivedAd; on failure or error the view is
 * stopped and onFailedToReceiveAd is called. Bad parameters fail at once without creating a view,
 * and destroy() does nothing.
 */
package com.jalreza.adp;

import android.app.Activity;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * AdMob Mediation用のCustomEvent処理
 * 
 */
public class Adpapri2MediationAdapter implements CustomEventBanner {

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, Activity activity, final String label,
            String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra) {
        // admobの管理画面でserver parametersに下記の形式のパラメータを設定
        // [MEDIA_SYMBOL],[SPOT_NO]
        String[] params = serverParameter.split(",");
        // Exactly two comma-separated parts are needed. "abc,3" passes, while "a,b,c" fails, and
        // so does "abc,", because split drops trailing empty strings.
        if (params.length != 2) {
            Log.e(label + " invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }
        final String media = params[0];
        final String spotString = params[1];
        final int spot;
        try {
            spot = Integer.parseInt(spotString);
        } catch (Exception e) {
            Log.e(label + " invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }
        Log.i(label + " start.");
        final AdpapriView ad = new AdpapriView(activity, media, spot);
        ad.setInterval(0);
        ad.setListener(new AdListener() {
            // Guards the listener so that it hears at most one outcome; every later callback from
            // the view is ignored.
            private boolean reported = false;

            @Override
            public void onReceived(BaseAdView adbase) {
                // Receipt is logged even when it is no longer reported.
                Log.i(label + " received.");
                if (reported) {
                    return;
                }
                listener.onReceivedAd(ad);
                reported = true;
            }

            @Override
            public void onFailed(BaseAdView adbase) {
                if (reported) {
                    return;
                }
                Log.i(label + " failed.");
                ad.stop();
                listener.onFailedToReceiveAd();
                reported = true;
            }

            @Override
            public void onError(BaseAdView adbase, AdErrorCode code) {
                if (reported) {
                    return;
                }
                Log.i(label + " failed.");
                ad.stop();
                listener.onFailedToReceiveAd();
                reported = true;
            }
        });
        // start() can be called here because AdpapriView overrides it in this package.
        ad.start();
    }

    @Override
    public void destroy() {
    }

}
