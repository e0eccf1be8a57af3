/*
 * Shows an ad page inside a web view that this FrameLayout builds and owns. The page is HTML made
 * from the media id, spot number, size and refresh settings. Window visibility and detachment
 * drive the lifecycle: becoming visible registers a screen-state receiver and calls start(), while
 * hiding or detaching unregisters it and calls stop(). start() creates the web view, asks
 * GooglePlayId for an id, then calls load() on the UI thread; load() renders the page and arms a
 * fixed-delay scheduler that calls load() again. stop() destroys the web view and the scheduler,
 * and the isStart flag keeps start() from running twice before stop().
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirMraidView extends FrameLayout {
    /**
     * Chooses the HTML template in createHTML: 1 adds an extra debug script, 0 and 2 emit
     * identical pages, and any other value yields an empty string.
     */
    public static int TEST = 0;

    final private Activity activity;

    public static class AdSize {
        /**
         * Marks a dimension that is read from the screen. fullscreen() is true only when both
         * dimensions are FULL, so AdSize(-1, 50) is inline yet takes the screen width.
         */
        private static final int FULL = -1;
        public AdSize(int w, int h) {
            this.width = w;
            this.height = h;
        }
        public static final AdSize Size320x50 = new AdSize(320, 50);
        public static final AdSize Size300x250 = new AdSize(300, 250);
        public static final AdSize Size320x100 = new AdSize(320, 100);
        public static final AdSize Size300x100 = new AdSize(300, 100);
        public static final AdSize SizeFullScreen = new AdSize(FULL, FULL);

        final private int width;
        /**
         * A fixed width is returned as given; FULL converts the default display's pixel width
         * through Dip.pxToDip, measured each time it is called.
         */
        public int getWidth(Activity a) {
            if (width != FULL) {
                return width;
            }

            @SuppressWarnings("deprecation")
            Display display = a.getWindowManager().getDefaultDisplay();
            return Dip.pxToDip(a, display.getWidth());
        }
        final private int height;
        public int getHeight(Activity a) {
            if (height != FULL) {
                return height;
            }

            @SuppressWarnings("deprecation")
            Display display = a.getWindowManager().getDefaultDisplay();
            return Dip.pxToDip(a, display.getHeight());
        }

        public boolean fullscreen() {
            if (height == FULL && width == FULL) {
                return true;
            }

            return false;
        }
    }

    // interval = -1; SSP用
    public static final long SSP_INTERVAL = -1;
    // interval = 0; リロードは実行されない
    public static final long NO_INTERVAL = 0;
    // interval = 30sec; ローテーション最短
    public static final long MIN_INTERVAL = 30;
    // interval = 60sec; ローテーション初期値
    public static final long DEFAULT_INTERVAL = 60;
    /**
     * Appended after a space to the default user agent only when start() creates a new web view,
     * so a later change applies from the next view built after stop().
     */
    private String appendUA = null;
    public void setAppendUA(String uastring) {
        appendUA = uastring;
    }

    /**
     * XML inflation path: the context is cast to Activity, so inflating with a non-Activity
     * context throws ClassCastException.
     */
    public AdstirMraidView(Context activity, AttributeSet attrs) {
        this((Activity)activity, attrs, null, 0, null, DEFAULT_INTERVAL);
    }

    /*---------------------------------------------------------------
     * 各種コンストラクタ（パラメーター数違い）
     ---------------------------------------------------------------*/
    public AdstirMraidView(Activity activity, String mediaId, int spotNo, AdSize size) {
        this(activity, null, mediaId, spotNo, size, DEFAULT_INTERVAL);
    }

    public AdstirMraidView(Activity activity, String mediaId, int spotNo, AdSize size, long refreshInterval) {
        this(activity, null, mediaId, spotNo, size, refreshInterval);
    }

    /**
     * When attrs is present, its media, spot, adsize and refresh_interval attributes replace the
     * arguments. spot must be present and numeric, or Integer.parseInt throws. adsize must read
     * "W,H", e.g. "320,50" gives AdSize(320, 50); any other form leaves adsize as passed, which is
     * null from the XML constructor, so start() would return early.
     */
    private AdstirMraidView(Activity activity, AttributeSet attrs, String mediaId, int spotNo, AdSize adsize, long refreshInterval) {
        super(activity, attrs);

        String adsizeString = null;
        String refreshIntervalString = null;

        if (attrs != null) {
            mediaId = attrs.getAttributeValue(null, "media");
            String spotNoString = attrs.getAttributeValue(null, "spot");
            adsizeString = attrs.getAttributeValue(null, "adsize");
            refreshIntervalString = attrs.getAttributeValue(null, "refresh_interval");
            if (refreshIntervalString != null) {
                refreshInterval = Long.parseLong(refreshIntervalString);
            }
            if (adsizeString != null) {
                String[] sp = adsizeString.split(",");
                if (sp.length == 2) {
                    int width = Integer.parseInt(sp[0]);
                    int height = Integer.parseInt(sp[1]);
                    adsize = new AdSize(width, height);
                }
            }
            spotNo = Integer.parseInt(spotNoString);
        }

        Log.i("init");
        Log.i("MEDIA-ID:" + mediaId);
        Log.i("SPOT-NO:" + spotNo);
        this.adsize = adsize;
        // baseUrl is the base for loadHtml, and origin (the bare package name) goes into the
        // page's JSON parameters.
        this.baseUrl = "http://"+activity.getPackageName()+"/";
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.activity = activity;
        this.origin = activity.getPackageName();

        /* Webviewリロード設定 */
        setRefreshInterval(refreshInterval);

        /* 背景色透明 */
        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        /* Cookie設定 */
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }


    private MraidWebView wv;
    private BroadcastReceiver receiver;
    private ScheduledExecutorService schedulerRote;
    /**
     * True from a successful start() until the next stop(). It stops visibility changes and screen
     * broadcasts from starting twice.
     */
    private boolean isStart;
    final private String baseUrl;
    final private String mediaId;
    final private int spotNo;
    final private String origin;
    final private AdSize adsize;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Activity切り替えやApplication切り替えを検出
        if(visibility == VISIBLE) {
            registerReceiver();
            start();
        } else {
            unregisterReceiver();
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // 画面から削除された
        unregisterReceiver();
        // Runs before super so the web view and scheduler are released while still attached.
        stop();

        super.onDetachedFromWindow();
    }

    /**
     * Any earlier receiver is unregistered first, so at most one receiver is registered with the
     * activity at a time.
     */
    private void registerReceiver() {
        if(receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        receiver = null;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(intent.getAction());
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    stop();
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // Screen-on restarts only when the keyguard is not restricting input;
                    // otherwise the start waits for USER_PRESENT after unlock.
                    KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    if ((km != null) && (!km.inKeyguardRestrictedInputMode())) {
                        start();
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    start();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        activity.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if(receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    private void start() {
        Log.d("start");

        // 各種パラメーター検査 err
        if (adsize == null) return;
        // A failed check returns without setting isStart, so a later visibility change or screen
        // broadcast tries again.
        if (adsize.getWidth(activity) <= 0) return;
        if (adsize.getHeight(activity) <= 0) return;
        if (spotNo <= 0) return;
        if (mediaId == null) return;

        if (this.isStart) return;
        this.isStart = true;
        Log.d("start OK");

        // wv is null after every stop(), so each start that follows a stop builds a new web view.
        // Full-screen sizes use the interstitial type and all others use inline1.
        if(wv == null) {
            if (adsize.fullscreen()) {
                wv = new MraidWebView(activity, this, MraidWebView.Type.interstitial, adsize.getWidth(activity), adsize.getHeight(activity), false);
            } else {
                wv = new MraidWebView(activity, this, MraidWebView.Type.inline1, adsize.getWidth(activity), adsize.getHeight(activity), false);
            }
            if (appendUA != null) {
                WebSettings s = wv.getSettings();
                String ua = s.getUserAgentString() + " "+appendUA;
                s.setUserAgentString(ua);
            }
            addView(wv);
        }

        // The id arrives through a callback, and load() is posted with runOnUiThread because it
        // touches the web view. Exceptions from posting or loading are only logged.
        GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(final String gid) {
                try {
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            try {
                                load(gid, null);
                            } catch(Exception e) {
                                Log.e(e);
                            }
                        }
                    });
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        });

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void load(final String gid, String reloadparam) {
        Log.d("load");
        // stop() may have run between start() and the id callback, and then there is nothing to
        // load into.
        if (wv == null) {
            return;
        }

        // The listener is replaced on every load. Its reload callback captures gid, so a reload
        // the page asks for reuses the same id along with the page's reload parameter.
        wv.listener = new MraidWebView.Listener() {
            @Override
            public void returnApp() {
                if (listener != null) {
                    listener.onDismissAdScreen(AdstirMraidView.this);
                }
            }
            @Override
            public void openOther() {
                if (listener != null) {
                    listener.onLeaveApplication(AdstirMraidView.this);
                }
            }
            @Override
            public void openModal() {
                if (listener != null) {
                    listener.onPresentAdScreen(AdstirMraidView.this);
                }
            }
            @Override
            public void mraidInit() {
                if (listener != null) {
                    listener.init(AdstirMraidView.this);
                }
            }

            @Override
            public void reload(String param) {
                load(gid, param);
            }
        };

        // Loading is skipped while the web view reports a dialog or there is no connection. The
        // scheduler below is still armed, so a later tick retries.
        if(!wv.isDialog() && isConnected((ConnectivityManager)
                getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            wv.stop();
            String html = createHTML(activity, mediaId, spotNo, origin, gid, getRefreshIntervalParam(), adsize.fullscreen(), reloadparam);
            wv.loadHtml(baseUrl, html);
        }

        // Only one scheduler exists per start, because stop() nulls it. Interval 0, including the
        // SSP mode, never schedules. With 60, the first reload comes 60 s after load, then 60 s
        // after each run finishes.
        if (schedulerRote == null && getRefreshInterval()>0) {
            schedulerRote = Executors.newScheduledThreadPool(1);
            schedulerRote.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            load(gid, null);
                        }
                    });
                }
            }, getRefreshInterval(), getRefreshInterval(), TimeUnit.SECONDS);
        }
    }

    private void stop() {
        Log.d("stop");
        this.isStart = false;
        // wv is cleared before teardown so that pending load() calls from callbacks or the
        // scheduler see null and return.
        MraidWebView del = wv;
        wv = null;
        if (del != null) {
            del.stop();
            ViewParent parent = del.getParent();
            if (parent == this) {
                this.removeView(del);
            }
            del.destroy();
        }

        // After shutdownNow the field is nulled so the next load() after a restart creates a fresh
        // scheduler.
        if (schedulerRote != null && !schedulerRote.isShutdown()) {
            schedulerRote.shutdownNow();
            schedulerRote = null;
        }
    }


    /**
     * Set only by SSP_INTERVAL. It makes the page receive an interval of 30 while local reloading
     * stays off.
     */
    private boolean mAdmob = false;
    // default 60sec
    private long mRefreshInterval = DEFAULT_INTERVAL;

    private long getRefreshInterval() {
        return mRefreshInterval;
    }

    /**
     * Value sent as "interval": 30 in SSP mode, null (so the key is omitted) for 0, otherwise the
     * stored seconds, e.g. 45 sends 45.
     */
    private Long getRefreshIntervalParam() {
        if (mAdmob)  {
            return MIN_INTERVAL;
        }
        if (NO_INTERVAL == mRefreshInterval) {
            return null;
        } else {
            return mRefreshInterval;
        }
    }

    // 30-  リロード時間
    // 1-29 最低30秒にリロード
    // 0    リロードしない
    // -1   リロードしない（SSP用）
    private void setRefreshInterval(long sec) {
        // SSP用
        if (SSP_INTERVAL == sec) {
            mAdmob = true;
            mRefreshInterval = NO_INTERVAL;
        }
        // 最低30秒リロード
        else if (MIN_INTERVAL <= sec) {
            mAdmob = false;
            mRefreshInterval = sec;
        } else if (0 < sec) {
            mAdmob = false;
            mRefreshInterval = MIN_INTERVAL;
        } else {
            // Values below -1, e.g. -5, also land here and disable reloading.
            mAdmob = false;
            mRefreshInterval = NO_INTERVAL;
        }
        Log.i("Set RefreshInterval = "+mRefreshInterval);
    }

    /* ネットワーク接続されている状態かどうかを取得 */
    private boolean isConnected(ConnectivityManager cm) {
        // A missing manager or no active network counts as offline. An exception is logged and
        // treated as connected, so the load still proceeds.
        try {
            if(cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if(ni == null) return false;
            return ni.isConnected();
        } catch (Exception e) {
            Log.e(e);
            return true;
        }
    }

    private AdstirMraidView.Listener listener = null;
    public AdstirMraidView.Listener getListener() {
        return listener;
    }
    public void setListener(AdstirMraidView.Listener listener) {
        this.listener = listener;
    }
    /**
     * Every callback is a no-op by default, so subclasses override only what they need. load()
     * calls them from the web view's events.
     */
    public static class Listener {
        public void init(AdstirMraidView ad) {
        }
        public void onLeaveApplication(AdstirMraidView ad) {
        }
        public void onPresentAdScreen(AdstirMraidView ad) {
        }
        public void onDismissAdScreen(AdstirMraidView ad) {
        }
    }

    /**
     * Optional keys are left out when their input is absent: id/uid when uid is null, interval
     * when null, mraid_type when MraidWebView.mraidOn() is false, and reload_parameter when null.
     * For full-screen ads the orientation is read at load time, so a rotation between reloads
     * changes mraid_type.
     */
    private static String createHTML(Activity ac, String mediaId, int spotNo, String origin, String uid, Long interval, boolean full, String reloadparam) {

        final JSONObject params = new JSONObject();
        try {
            params.put("ver", "3.0");
            if (true) {
                params.put("platform", "webview");
                params.put("origin", origin);
            }
            params.put("app_id", mediaId);
            params.put("ad_spot", spotNo);

            if (uid != null) {
                params.put("id", "google");
                params.put("uid", uid);
            }
            if (interval != null) {
                params.put("interval", interval.longValue());
            }
            if (MraidWebView.mraidOn()) {
                if (full) {
                    if(ac.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        params.put("mraid_type", "interstitial_portrait");
                    } else {
                        params.put("mraid_type", "interstitial_landscape");
                    }
                } else {
                    params.put("mraid_type", "inline");
                }
            }
            params.put("sdk_vendor", "adstir");
            params.put("sdk_version", Integer.toString(MraidWebView.SDK_VER));

            // サポートしている機能を通知するJSONを作成し、JavaScriptに渡す。
            params.put("supported_functions", new JSONArray(){{
                // Every entry of MraidWebView.SUPPORT is copied in, in order, by the anonymous
                // JSONArray's initializer.
                for (String func : MraidWebView.SUPPORT) {
                    put(func);
                }
            }});

            if (reloadparam != null) {
                params.put("reload_parameter", reloadparam);
            }
        } catch (JSONException e) {
            // must not happen.
        }

        final StringBuilder str = new StringBuilder();
        if (TEST == 0) {
            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'>");
            str.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>");
            str.append("<title>Adstir RTB</title>");
            str.append("<style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
            str.append("</head>\n<body>");
            str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
            // The parameters must be defined as a global before the tag script below is included,
            // because scripts run in document order. The MRAID script is included first for the
            // same reason.
            str.append("<script type=\"text/javascript\">var adstir_vars = ").append(params.toString()).append(";</script>");
            str.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir.js?20120726\"></script>");
            str.append("</body>\n</html>");
        } else if (TEST == 1) {
                str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
                str.append("<meta charset='UTF-8'>");
                str.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>");
                str.append("<title>Adstir RTB</title>");
                str.append("<style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
                str.append("</head>\n<body>");
                str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
                str.append("<script type=\"text/javascript\">var adstir_vars = ").append(params.toString()).append(";</script>");
                str.append("<script type=\"text/javascript\">adstir_vars.debug={url:{adtag:\"//adtag-stage.example/ad\",float:\"//js.ad-stir.com/js/adstir_float.js\"}};</script>");
                str.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir.js?20120726\"></script>");
                str.append("</body>\n</html>");
        } else if (TEST == 2) {

            str.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
            str.append("<meta charset='UTF-8'>");
            str.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>");
            str.append("<title>Adstir RTB</title>");
            str.append("<style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
            str.append("</head>\n<body>");
            str.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
            str.append("<script type=\"text/javascript\">var adstir_vars = ").append(params.toString()).append(";</script>");
            str.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir.js?20120726\"></script>");
            str.append("</body>\n</html>");
        }

        Log.d(str.toString());
        return str.toString();
    }

}
