/*
 * Runs the banner's life on the main thread. Window visibility and detach start and stop it. start
 * fetches the spot settings on a worker thread and posts them back. showNext walks the network
 * list, building each adapter by reflection until one gives a view. A failure from the current
 * adapter clears it, and the walk resumes at next within the same list. loadCount ties each
 * settings answer to the start that asked for it, so an answer from an earlier run is dropped.
 */
package com.jalreza;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Banner by mediation. While shown in a window it asks
 * Http.ADSTIR_SDKCONFIG()?app_id=[app id]&ad_spot_no=[spot number] for the spot's settings:
 *
 *   {"width":320,"height":50,
 *    "networks":[{"class":"AdMobAdapter","params":{"adUnitID":"..."}},
 *                {"class":"NendAdapter","params":{"spotID":"3","apiKey":"..."}}]}
 *
 * width and height are the ad size in dp; "networks" is tried in order; "class" names an adapter
 * in com.jalreza.adapters and "params" holds the parameters that adapter reads (as strings).
 * A network whose class is unknown, that gives no view or that reports failed() gives way to the
 * next; when all have failed nothing is shown. Hiding or detaching destroys the shown view.
 */
public class AdstirView extends FrameLayout {

    private static final int TIMEOUT = 10;
    /**
     * Prefix for the "class" names. The class must live in this package, extend AdapterBase and
     * have a public no-argument constructor.
     */
    private static final String ADAPTER_PACKAGE = "com.jalreza.adapters.";

    private final Activity activity;
    private final String appId;
    private final int spotNo;

    /**
     * True between start and stop; it keeps a second VISIBLE event from starting a second fetch.
     */
    private boolean isStart;
    // Raised by every start and stop, so a settings answer that comes after a stop is dropped.
    private int loadCount;
    private int adWidth;
    private int adHeight;
    private JSONArray networks;
    /**
     * Index of the next entry in networks to try. showNext moves it past every entry it looks at,
     * whether that entry worked or not.
     */
    private int next;
    /**
     * The adapter whose view is shown, and the only one whose reports onRecived and onFailed act
     * on.
     */
    private AdapterBase adapter;
    private View adView;

    public AdstirView(Activity activity, String appId, int spotNo) {
        super(activity);
        this.activity = activity;
        this.appId = appId;
        this.spotNo = spotNo;
    }

    public String getAdstirAppId() {
        return appId;
    }

    public int getSpotNo() {
        return spotNo;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    private void start() {
        if (isStart) return;
        isStart = true;
        // Captured so that the posted result can check it still belongs to the current run. For
        // example, start sets it to 1, a stop raises it to 2, and the late answer carrying 1 is
        // then ignored.
        final int count = ++loadCount;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject config = null;
                try {
                    // appId is URL-encoded; spotNo is an int and needs no encoding.
                    String url = Http.ADSTIR_SDKCONFIG() + "?app_id=" + Http.encodeURIComponent(appId)
                            + "&ad_spot_no=" + spotNo;
                    String res = Http.getHttp(url, TIMEOUT, null);
                    // A null answer, a parse error or any other exception leaves config null, so
                    // nothing is shown for this start.
                    if (res != null) {
                        config = new JSONObject(res);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
                final JSONObject result = config;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This check and the fields it writes run on the main thread, as start and
                        // stop do, so loadCount is read and written on one thread only.
                        if (count != loadCount || result == null) return;
                        // optInt gives 0 for a missing size, and the adapters receive 0 as it is.
                        adWidth = result.optInt("width");
                        adHeight = result.optInt("height");
                        networks = result.optJSONArray("networks");
                        next = 0;
                        showNext();
                    }
                });
            }
        }).start();
    }

    private void stop() {
        isStart = false;
        // Invalidates any settings answer that is still on its way.
        loadCount++;
        // With the list gone, a later showNext call finds nothing to try until a new start loads
        // the settings again.
        networks = null;
        clear();
    }

    /** Tries the networks from the next one on until one gives a view. */
    private void showNext() {
        // next moves on before each attempt, so no network is tried twice in one run. The loop
        // ends when the list runs out or is missing.
        while (networks != null && next < networks.length()) {
            JSONObject network = networks.optJSONObject(next++);
            if (network == null) continue;
            String name = network.optString("class");
            AdapterBase a;
            try {
                // Any failure to build the adapter skips this network: no such class, no public
                // no-argument constructor, or a class that is not an AdapterBase.
                a = (AdapterBase) Class.forName(ADAPTER_PACKAGE + name).getConstructor().newInstance();
            } catch (Exception e) {
                Log.e("AdstirView unknown adapter: " + name);
                continue;
            }
            Map<String, String> params = new HashMap<String, String>();
            JSONObject p = network.optJSONObject("params");
            if (p != null) {
                for (Iterator<String> keys = p.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // optString turns every value into text, so numbers in the settings reach the
                    // adapter as strings.
                    params.put(key, p.optString(key));
                }
            }
            // Set before createView. Reports are posted to the main thread, which is running this
            // loop, so a report made during createView only runs after adapter is assigned below.
            a.setAdstirView(this);
            View v = null;
            try {
                v = a.createView(activity, params, adWidth, adHeight);
            } catch (Exception e) {
                Log.e(e);
            }
            if (v == null) {
                // Unlinking means any later report from this adapter reaches no one.
                a.setAdstirView(null);
                continue;
            }
            Log.d("AdstirView shows " + name);
            adapter = a;
            adView = v;
            addView(v);
            return;
        }
        // Reached when the list is used up or missing; the view stays empty until the next start.
        Log.i("AdstirView: no network could show an ad");
    }

    /**
     * The fields are nulled first and the view is removed before destroy, so anything destroy
     * triggers finds no current adapter.
     */
    private void clear() {
        AdapterBase a = adapter;
        View v = adView;
        adapter = null;
        adView = null;
        if (a != null) {
            a.setAdstirView(null);
            removeView(v);
            a.destroy(v);
        }
    }

    void onRecived(AdapterBase a) {
        // Reports from an adapter that has already been replaced or cleared are ignored.
        if (a != adapter) return;
        Log.d("AdstirView received");
    }

    void onFailed(AdapterBase a) {
        if (a != adapter) return;
        Log.d("AdstirView failed, next network");
        // clear followed by showNext moves to the next network in the same list; the one that
        // failed is not tried again.
        clear();
        showNext();
    }
}
