/*
 * Builds an ad web view from the "mediaSymbol" attribute, the integer "spaceNo" attribute and the
 * optional "interval" attribute. It sizes the view in pixels and reports success through one
 * posted recived() call. destroy() does nothing.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalreza.AdapterBase;
import com.jalreza.common.Log;
import com.jalreza.webview.AdstirMraidView;

import java.util.Map;

/**
 * WebView用の広告処理
 * 
 */
public class WebViewAdapter extends AdapterBase {

    @Override
    protected View createView(Activity activity, Map<String, String> attrs, int adWidth, int adHeight) {
        // mediaSymbol is not checked and may be passed on as null.
        String mediaId = attrs.get("mediaSymbol");
        int spotNo = 0;
        String spotNoString = attrs.get("spaceNo");
        try {
            // A missing spaceNo also lands in the catch, since parseInt(null) throws
            // NumberFormatException, so no view is made.
            spotNo = Integer.parseInt(spotNoString);
        } catch (NumberFormatException e) {
            Log.e(e);
            return null;
        }
        long interval = AdstirMraidView.DEFAULT_INTERVAL;
        String refreshIntervalString = attrs.get("interval");
        try {
            // The value is parsed as an int, so a value beyond int range such as "3000000000"
            // fails and the default is kept.
            interval = Integer.parseInt(refreshIntervalString);
        } catch (NumberFormatException e) {
            Log.e(e);
            // 例外が出てもしょうがないのでintervalはデフォルト値を設定
        }
        
        AdstirMraidView webView = new AdstirMraidView(activity, mediaId, spotNo, new AdstirMraidView.AdSize(adWidth, adHeight), interval);
        float density = activity.getResources().getDisplayMetrics().density;
        int width = (int)((float)adWidth * density + 0.5f);
        int height = (int)((float)adHeight * density + 0.5f);
        webView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        webView.post(new Runnable() {
            public void run() {
                recived();
            } 
        });

        return webView;
    }

    @Override
    protected void destroy(View view) {
    }

}
