/*
 * Creates an RtbView using the app id and spot number of the view returned by getAdstirView(), not
 * values from its own attributes; only the refresh "interval" is taken from attrs. It sizes the
 * view in pixels and forwards received, failed and error events to recived() and failed().
 * destroy() does nothing.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalreza.AdapterBase;
import com.jalreza.AdstirView;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.rtb.RtbView;

import java.util.Map;

/**
 * RTB用の広告処理
 * 
 */
public class RTBAdapter extends AdapterBase {

    @Override
    protected View createView(final Activity activity, Map<String, String> attrs, int adWidth, int adHeight) {
        // メインのAdstirViewからappIdとspotNoをとってくる
        AdstirView adstirView = getAdstirView();
        if (adstirView == null) {
            return null;
        }
        String appId = adstirView.getAdstirAppId();
        int spotNo = adstirView.getSpotNo();
        // A spot number of 0 counts as unset, the same as a null app id.
        if (appId == null || spotNo == 0) {
            return null;
        }        
        long interval = 0;
        // Any failure leaves interval at 0, including a missing key, because parseLong(null)
        // throws. For example, "30" gives 30 and "abc" gives 0.
        try {
            String intervalString = attrs.get("interval");
            interval = Long.parseLong(intervalString);
        } catch (Throwable e) {
        }
        
        RtbView rtbView = new RtbView(activity, appId, spotNo);
        float density = activity.getResources().getDisplayMetrics().density;
        int width = (int)((float)adWidth * density + 0.5f);
        int height = (int)((float)adHeight * density + 0.5f);
        rtbView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        rtbView.setInterval(interval);
        rtbView.setListener(new AdListener() {

            @Override
            public void onReceived(BaseAdView ad) {
                recived();
            }

            @Override
            public void onFailed(BaseAdView ad) {
                failed();
            }

            // Errors are reported the same way as plain failures.
            @Override
            public void onError(BaseAdView ad, AdErrorCode code) {
                failed();
            }
            
        });
        
        return rtbView;
    }

    @Override
    protected void destroy(View view) {
    }

}
