/*
 * Creates an InMobi banner for one of five fixed sizes using the "appid" attribute, and
 * initializes the SDK with that id first. Its listener forwards request success to recived() and
 * failure to failed(), and ignores the other events. The banner gets pixel layout params and
 * starts loading before it is returned. destroy() does nothing.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalreza.AdapterBase;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;

/**
 * InMobi用の広告処理
 * 
 */
public class InMobiAdapter extends AdapterBase {

    @Override
    protected View createView(Activity activity, Map<String, String> attrs, int adWidth, int adHeight) {
        // Each accepted width and height pair selects a fixed integer that is passed to IMBanner
        // as its size. Any other pair, for example 320x100, returns null before appid is read.
        int size;
        if (adWidth == 320 && adHeight == 50) {
            size = 15;
        } else if (adWidth == 300 && adHeight == 250) {
            size = 10;
        } else if (adWidth == 468 && adHeight == 60) {
            size = 12;
        } else if (adWidth == 728 && adHeight == 90) {
            size = 11;
        } else if (adWidth == 120 && adHeight == 600) {
            size = 13;
        } else {
            return null;
        }
        String appid = attrs.get("appid");
        if (appid == null) {
            return null;
        }
        // The SDK is initialized with the app id on every call, before the banner is built.
        InMobi.initialize(activity, appid);
    
        IMBanner banner = new IMBanner( activity, appid, size);
        banner.setIMBannerListener(new IMBannerListener() {
            
            // Screen, leave-application and interaction events are ignored; only request results
            // are forwarded.
            @Override
            public void onShowBannerScreen(IMBanner banner) {
            }
            
            @Override
            public void onLeaveApplication(IMBanner banner) {
            }
            
            @Override
            public void onDismissBannerScreen(IMBanner banner) {
            }
            
            @Override
            public void onBannerRequestSucceeded(IMBanner banner) {
                recived();
            }
            
            @Override
            public void onBannerRequestFailed(IMBanner banner,
                    IMErrorCode errorCode) {
                failed();
            }
            
            @Override
            public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
            }
        });
        
        // Uses the same dp-to-pixel rounding as the other adapters: 300x250 at density 1.5 gives
        // 450x375.
        float density = activity.getResources().getDisplayMetrics().density;
        int width = (int)((float)adWidth * density + 0.5f);
        int height = (int)((float)adHeight * density + 0.5f);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        banner.setLayoutParams(layoutParams);
        banner.loadBanner();

        return banner;
    }

    @Override
    protected void destroy(View view) {
    }

}
