/*
 * An ad view that takes a media symbol and a spot number, either from XML attributes or from its
 * second constructor. It overrides getUrl to build the request URL from those values plus the
 * app's package name. The XML path can also set centering and the refresh interval through the
 * base class before the values are stored.
 */
package com.jalreza.adp;

import android.content.Context;
import android.util.AttributeSet;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Log;
import com.jalreza.common.Http;

import java.util.Random;

public class AdpapriView extends BaseAdView {

    /**
     * These fields are set only by the three-argument init. spot holds the number as decimal text;
     * for example, 7 becomes "7".
     */
    private String media;
    private String spot;
    private String origin;

    /**
     * コンストラクタ。XMLから属性を取得する。
     * 
     * 属性:
     * media=... 媒体のメディアシンボルを指定（必須）
     * spot=... 枠番号を指定（必須）
     * interval=... 広告の更新間隔を指定
     * center=... 中央配置（false or true）
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            XMLから取得された属性
     */
    public AdpapriView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * プログラムからの生成時にはコンストラクタで
     * 
     * @param context
     * @param mediaId
     * @param spotNo
     */
    public AdpapriView(Context context, String mediaId, int spotNo) {
        super(context);
        init(context, mediaId, spotNo);
    }

    private void init(Context context, AttributeSet attrs) {
        String media = null;
        String spot = null;
        int spotNumber = 0;

        // 広告在中ビューの動作パラメータをXMLから設定
        if (attrs != null) {
            media = attrs.getAttributeValue(null, "media");
            spot = attrs.getAttributeValue(null, "spot");
            if (media == null || media.length() == 0
                    || spot == null || spot.length() == 0) {
                Log.e("AdpapriView media param err");
                // An invalid media or spot value returns before the second init, so media, spot
                // and origin stay unset.
                return;
            }
            try {
                spotNumber = Integer.parseInt(spot);
            } catch (Exception e) {
                Log.e("AdpapriView spot param err");
                return;
            }
            String centerText = attrs.getAttributeValue(null, "center");
            if (centerText != null) {
                try {
                    this.setCenter(Boolean.parseBoolean(centerText));
                } catch (Exception e) {
                    Log.e("AdpapriView center param err");
                }
            }
            // interval is optional. A bad value such as "5s" is only logged, and setInterval is
            // not called.
            String intervalText = attrs.getAttributeValue(null, "interval");
            if (intervalText != null) {
                try {
                    this.setInterval(Long.parseLong(intervalText));
                } catch (Exception e) {
                    Log.e("AdpapriView interval param err");
                }
            }
        }
        // When attrs is null, this passes media as null and spot as 0.
        init(context, media, spotNumber);
    }

    private void init(Context context, String media, int spot) {
        Log.i("AdpapriView init");
        this.media = media;
        this.spot = Integer.toString(spot);
        this.origin = context.getPackageName();
    }

    /**
     * Overriding start and stop here, in com.jalreza.adp, makes these protected methods callable
     * from other classes in this package, such as the mediation adapter.
     */
    @Override
    protected void stop() {
        super.stop();
    }

    @Override
    protected void start() {
        super.start();
    }

    @Override
    protected String getUrl(String id) {
        StringBuilder u = new StringBuilder();
        u.append("http://dist.adp.ad-stir.com/ad/");
        u.append("?symbol=").append(Http.encodeURIComponent(media));
        u.append("&space_no=").append(spot);
        u.append("&origin=").append(Http.encodeURIComponent(origin));
        // The id and uid pairs are added only when a non-null id is passed.
        if (id != null) {
            u.append("&id=google");
            u.append("&uid=").append(Http.encodeURIComponent(id));
        }
        // キャッシュバスター
        u.append("&t=").append(new Random().nextInt(Integer.MAX_VALUE - 1));
        return u.toString();
    }

}
