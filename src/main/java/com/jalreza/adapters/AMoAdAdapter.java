/*
 * Builds a 320x50 AMoAd banner from the "SID" attribute, wires its three load callbacks to
 * recived() or failed(), and starts rotation. destroy() stops that rotation. Any other size or a
 * missing SID yields null and no view.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;

import com.jalreza.AdapterBase;
import com.amoad.AMoAdView;
import com.amoad.AdCallback;

import java.util.Map;

/**
 * AMoAd用の広告処理
 * 320x50にのみ対応
 * 
 */
public class AMoAdAdapter extends AdapterBase {

    @Override
    protected View createView(Activity activity, Map<String, String> attrs, int adWidth, int adHeight) {
        // Only 320x50 is accepted; a request such as 300x250 falls to the else branch and returns
        // null.
        if (adWidth == 320 && adHeight == 50) {
            String param = attrs.get("SID");
            if (param == null) {
                return null;
            }

            final AMoAdView mAMoAdView = new AMoAdView(activity);
            mAMoAdView.setSid(param);
            mAMoAdView.setCallback(new AdCallback() {

                @Override
                public void didReceiveAd() {
                    AMoAdAdapter.this.recived();
                }

                @Override
                public void didReceiveEmptyAd() {
                    // An empty ad counts as a failure, the same as an error.
                    AMoAdAdapter.this.failed();
                }

                @Override
                public void didFailToReceiveAdWithError() {
                    AMoAdAdapter.this.failed();
                }
            });
            mAMoAdView.requestFreshAd();
            mAMoAdView.startRotation();
            return mAMoAdView;
        } else {
            return null;
        }
    }

    @Override
    protected void destroy(View view) {
        // instanceof is false for null or for other view types, so those are ignored.
        if (view instanceof AMoAdView) {
            AMoAdView mAMoAdView = (AMoAdView)view;
            mAMoAdView.stopRotation();
        }
        
    }

}
