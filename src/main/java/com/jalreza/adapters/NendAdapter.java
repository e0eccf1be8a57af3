/*
 * Creates a 320x50 nend banner from the integer "spotID" parameter and the "apiKey" parameter, and
 * sizes it to wrap its content. It forwards receive and failure events to recived() and failed(),
 * and starts loading before it is returned. Other sizes or bad parameters give null, and destroy()
 * does nothing.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalreza.AdapterBase;
import com.jalreza.common.Log;

import java.util.Map;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

/**
 * 各NendAdView用のアダプタクラス
 * 320x50のみ対応
 * 
 */
public class NendAdapter extends AdapterBase {

    /**
     * @param params  
     *  spotID, apiKeyを持つこと
     */
    @Override
    protected View createView(Activity activity, Map<String, String> params, int adWidth, int adHeight) {
        if (adWidth == 320 && adHeight == 50) {
            // nend
            String spotIDString = params.get("spotID");
            String apiKey = params.get("apiKey");
            // Both parameters are required; if either is missing, no view is made.
            if (spotIDString == null || apiKey == null) {
                return null;
            }
            int spotID = 0;
            try {
                // Parsing happens after the null check, so only a spotID that is present but
                // non-numeric, for example "abc", is logged here.
                spotID = Integer.parseInt(spotIDString);
            } catch (NumberFormatException e) {
                Log.e(e);
                return null;
            }
            final NendAdView nendAdView = new NendAdView(activity, spotID, apiKey);
            // ビューのレイアウトを設定
            nendAdView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Listenerを登録
            nendAdView.setListener(new NendAdListener() {
                @Override
                public void onReceiveAd(NendAdView adView) {
                    NendAdapter.this.recived();
                }
                @Override
                public void onFailedToReceiveAd(NendAdView adView) {
                    NendAdapter.this.failed();
                }
                // Dismiss and click events are not forwarded.
                @Override
                public void onDismissScreen(NendAdView adView) {
                }
                @Override
                public void onClick(NendAdView adView) {
                }
            });
            // 広告取得開始
            nendAdView.loadAd();
            return nendAdView;
        } else {
            // Any size other than 320x50 returns null without reading the parameters.
            return null;
        }
    }

    @Override
    protected void destroy(View view) {
    }

}
