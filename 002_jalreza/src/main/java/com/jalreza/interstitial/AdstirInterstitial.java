package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.util.AdstirUtil;

import java.util.Random;

import org.json.JSONObject;

/**
 * Fetches interstitial settings for one media/spot pair, then lets show() open the ad activity at
 * most showLimit times, each call passing with probability showRate percent.
 */
public class AdstirInterstitial {

    private static final int TIMEOUT = 10;

    private final String media;

    private final int spot;

    public AdstirInterstitial(final String media, final int spot) {
        this.media = media;
        this.spot = spot;
    }

    public interface AdstirInterstitialListener {

        void onReceiveSetting();

        void onFailedToReceiveSetting();

    }

    private String mediaWv = null;

    private int spotWv = 0;

    private int widthWv = 0;

    private int heightWv = 0;

    private String mediaIcon = null;

    private int spotIcon = 0;

    private int showCount = 0;

    private int showLimit = 0;

    private int showRate = 0;

    private AdstirInterstitialListener listener;

    /**
     * Clears every setting first, so show() does nothing until this request succeeds, and a failed
     * load leaves it disabled. The Handler binds to the calling thread's Looper, so call this from
     * a thread that has one; listener callbacks run there.
     */
    public void load() {
        mediaWv = null;
        spotWv = 0;
        widthWv = 0;
        heightWv = 0;
        mediaIcon = null;
        spotIcon = 0;
        showCount = 0;
        showLimit = 0;
        showRate = 0;
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder();
                    url.append(AdstirUtil.ADSTIR_INTER());
                    url.append("?app_id=").append(media);
                    url.append("&ad_spot_no=").append(spot);
                    url.append("&ver=").append("1.8.0");
                    String res = AdstirUtil.getHttp(url.toString(), TIMEOUT, null);
                    if (res != null) {
                        JSONObject json = new JSONObject(res);
                        JSONObject webview = json.getJSONObject("webview");
                        mediaWv = webview.getString("media");
                        spotWv = webview.getInt("spot");
                        widthWv = webview.getInt("width");
                        heightWv = webview.getInt("height");
                        JSONObject icon = json.getJSONObject("icon");
                        mediaIcon = icon.getString("media");
                        spotIcon = icon.getInt("spot");
                        // A missing key throws JSONException, caught below; fields set before it
                        // stay set, but show() still requires both media values and both spots.
                        JSONObject show = json.getJSONObject("show");
                        showLimit = show.getInt("limit");
                        showRate = show.getInt("rate");
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onReceiveSetting();
                                }
                            }

                        });
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailedToReceiveSetting();
                                }
                            }

                        });
                    }
                } catch (Exception e) {
                    Log.e(e);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailedToReceiveSetting();
                            }
                        }

                    });
                }
            }

        }).start();
    }

    public void show(Activity activity) {
        if (mediaWv != null && spotWv != 0 //
                && mediaIcon != null && spotIcon != 0) {
            int ran = new Random().nextInt(100);
            // showLimit 0 means no cap. ran is 0..99, so showRate 30 opens about 30% of calls; 0
            // never opens, 100 or more always does.
            if (showCount < showLimit || showLimit == 0) {
                if (ran < showRate) {
                    // Counts only calls that really start the activity.
                    showCount++;
                    exec(activity, mediaWv, spotWv, mediaIcon, spotIcon);
                }
            }
        }
    }

    public void exec(Activity activity, String mediaWv, int spotWv, String mediaIcon, int spotIcon) {
        Intent intent = new Intent();
        intent.setClass(activity, AdstirInterstitialActivity.class);
        // Extra keys must match the names read in AdstirInterstitialActivity; width and height
        // come from the fields, not the parameters.
        intent.putExtra("heightWv", heightWv);
        intent.putExtra("widthWv", widthWv);
        intent.putExtra("mediaWv", mediaWv);
        intent.putExtra("spotWv", spotWv);
        intent.putExtra("mediaIcon", mediaIcon);
        intent.putExtra("spotIcon", spotIcon);
        activity.startActivity(intent);
    }

    public void setListener(AdstirInterstitialListener listener) {
        this.listener = listener;
    }

}
