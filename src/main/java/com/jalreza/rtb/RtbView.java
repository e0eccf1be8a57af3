/*
 * Ad view whose page URL is built from the app id, the spot number and the host package name, on
 * the test or the live domain as Http.TEST selects.
 */
package com.jalreza.rtb;

import android.content.Context;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.util.Random;

/**
 * RTB ad view made by RTBAdapter. Its page comes from the SDK's ad server for the app id and spot.
 */
public class RtbView extends BaseAdView {

    private final String appId;
    private final int spotNo;
    private final String origin;

    public RtbView(Context context, String appId, int spotNo) {
        super(context);
        Log.i("RtbView init");
        this.appId = appId;
        this.spotNo = spotNo;
        this.origin = context.getPackageName();
    }

    @Override
    protected String getUrl(String id) {
        StringBuilder u = new StringBuilder();
        if (Http.TEST) {
            u.append(Http.ADSTIR_TEST_DOMAIN);
        } else {
            u.append(Http.ADSTIR_DOMAIN);
        }
        u.append("rtb/");
        u.append("?app_id=").append(Http.encodeURIComponent(appId));
        u.append("&ad_spot_no=").append(spotNo);
        u.append("&origin=").append(Http.encodeURIComponent(origin));
        // A null id leaves out both the id and the uid parameters.
        if (id != null) {
            u.append("&id=google");
            u.append("&uid=").append(Http.encodeURIComponent(id));
        }
        // キャッシュバスター
        u.append("&t=").append(new Random().nextInt(Integer.MAX_VALUE - 1));
        return u.toString();
    }

}
