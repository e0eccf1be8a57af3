/*
 * Creates an AdVision view started with the "SID" attribute. It reports success once through
 * recived(), from a task posted to the view, without waiting on any ad result. destroy() does
 * nothing.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;

import com.jalreza.AdapterBase;
import com.jalreza.common.Log;
import com.yicha.android.ads.AdVision;

import java.util.Map;

/**
 * AdVision用の広告処理
 * 
 */
public class AdVisionAdapter extends AdapterBase {

    @Override
    protected View createView(Activity activity, Map<String, String> attrs, int adWidth, int adHeight) {
        String param = attrs.get("SID");
        // A missing SID is logged and yields no view.
        if (param == null) {
            Log.e("AdVisionAdapter Parameter Error");
            return null;
        }

        AdVision ad = new AdVision(activity, null);
        ad.AdStart(param);
        ad.post(new Runnable() {
            public void run() {
                recived();
            }
        });
        
        return ad;
    }

    @Override
    protected void destroy(View view) {
    }

}
