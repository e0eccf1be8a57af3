/*
 * Lets Google mobile ads mediation serve an AdstirMraidView as a custom banner. requestBannerAd
 * parses the server parameter, builds a view with no local refresh and reports it as received at
 * once; destroy does nothing.
 */
package com.jalreza.webview;

import android.app.Activity;

import com.jalreza.common.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

/** AdMob mediationアダプター */
public class AdstirWebViewMediationAdapter implements CustomEventBanner {

    @Override
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity,
                                 String label, String serverParameter, AdSize adSize,
                                 MediationAdRequest request, Object customEventExtra) {

        // The parameter must be "media,spot", e.g. "abc,3" gives media "abc" and spot 3. Any other
        // number of parts, or a non-integer spot, reports failure.
        String[] params = serverParameter.split(",");
        if (params.length != 2) {
            Log.e("invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }
        String media = params[0];
        String spotString = params[1];
        int spot;
        try {
            spot = Integer.parseInt(spotString);
        } catch (Exception e) {
            Log.e("invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }

        Log.i(label+" start.");
        // NO_INTERVAL stops the view from reloading itself. It is reported received before any
        // page loads, since loading starts only when the view becomes visible.
        AdstirMraidView ad = new AdstirMraidView(activity, media, spot, new AdstirMraidView.AdSize(adSize.getWidth(), adSize.getHeight()), AdstirMraidView.NO_INTERVAL);
        listener.onReceivedAd(ad);
    }

    @Override
    public void destroy() {
    }
}
