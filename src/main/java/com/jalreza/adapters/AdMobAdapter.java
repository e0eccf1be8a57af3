/*
 * Maps the requested pixel size to an AdMob AdSize and creates an AdView for the "adUnitID"
 * parameter. It reports load success or failure through recived() and failed(), and starts a load
 * before returning. destroy() pauses and then destroys a view it created.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;

import com.jalreza.AdapterBase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Map;

/**
 * 各Admob用のアダプタクラス
 * 
 */
public class AdMobAdapter extends AdapterBase {

    /**
     * @param params  
     *  adUnitID:[AdmobのUnitID]を持つこと
     */
    @Override
    public View createView(Activity activity, Map<String, String> params, int adWidth, int adHeight) {
        AdSize size;
        // The four standard banner sizes map to their named constants; for example, 728x90 becomes
        // LEADERBOARD.
        if (adWidth == 320 && adHeight == 50) {
            size = AdSize.BANNER;
        } else if (adWidth == 300 && adHeight == 250) {
            size = AdSize.MEDIUM_RECTANGLE;
        } else if (adWidth == 468 && adHeight == 60) {
            size = AdSize.FULL_BANNER;
        } else if (adWidth == 728 && adHeight == 90) {
            size = AdSize.LEADERBOARD;
        } else {
            // Any other pair, such as 320x100, becomes a custom AdSize with the same numbers.
            size = new AdSize(adWidth, adHeight);
        }
        // Without an adUnitID no view is created.
        String adUnitId = params.get("adUnitID");
        if (adUnitId == null) {
            return null;
        }
        final AdView adMob = new AdView(activity);
        adMob.setAdUnitId(adUnitId);
        adMob.setAdSize(size);
        adMob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdMobAdapter.this.recived();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdMobAdapter.this.failed();
            }
        });
        // The listener is attached before loadAd, so its callbacks apply to this first request.
        AdRequest adRequest = new AdRequest.Builder().build();
        adMob.loadAd(adRequest);
        return adMob;
    }

    @Override
    protected void destroy(View view) {
        // Views that are not AdView, including null, are skipped.
        if (view instanceof com.google.android.gms.ads.AdView) {
            AdView adMob = (AdView)view;
            adMob.pause();
            adMob.destroy();
            adMob = null;
        }
    }
    
}
