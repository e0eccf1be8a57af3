/*
 * Builds a 320x50 Formula view from the "mediaKey" attribute and the integer "adSpotsID"
 * attribute, sizes it in device pixels, starts it and posts one recived() call to it. Missing or
 * unparsable attributes, or any other size, give null. destroy() stops the view.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalreza.AdapterBase;
import com.jalreza.common.Log;

import java.util.Map;

import jp.formulas.FormulaView;

/**
 * Formula用のアダプター
 * 320x50のみに対応
 * 
 */
public class FormulaAdapter extends AdapterBase {

    @Override
    protected View createView(Activity activity, Map<String, String> attrs, int adWidth, int adHeight) {
        if (adWidth != 320 || adHeight != 50) {
            return null;
        }
        String mediaKey = attrs.get("mediaKey");
        String adSpotsIDString = attrs.get("adSpotsID");
        if (mediaKey == null) {
            return null;
        }
        if (adSpotsIDString == null) {
            return null;
        }
        int adSpotsID = 0;
        try {
            // A non-numeric value such as "12a" is logged and yields null.
            adSpotsID = Integer.parseInt(adSpotsIDString);
        } catch (NumberFormatException e) {
            Log.e(e);
            return null;
        }
        
        FormulaView formulaView = new FormulaView(activity, mediaKey, adSpotsID);
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to nearest. At density 2.625, a width of 320 gives 840,
        // and a height of 50 gives 131.25 + 0.5, cast down to 131.
        int width = (int)((float)adWidth * density + 0.5f);
        int height = (int)((float)adHeight * density + 0.5f);
        formulaView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        formulaView.start();
        // Success is reported from a task posted to the view rather than from a load callback.
        formulaView.post(new Runnable() {
            public void run() {
                recived();
            } 
        });

        return formulaView;
    }

    @Override
    protected void destroy(View view) {
        if (view instanceof FormulaView) {
            FormulaView formulaView = (FormulaView)view;
            formulaView.stop();
        }
    }

}
