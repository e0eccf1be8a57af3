/*
 * Links one banner network adapter to the AdstirView that uses it. The view sets itself here
 * before createView and clears the link when it drops the adapter. The link therefore tells the
 * adapter where to report, and it also lets late reports fall away. recived and failed read the
 * link at call time and post the report to the main thread, where AdstirView checks that the
 * adapter is still its current one.
 */
package com.jalreza;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

/**
 * Base of the banner adapters in com.jalreza.adapters. AdstirView makes one per network, asks it
 * for its view and hears from it through recived() and failed().
 */
public abstract class AdapterBase {

    /**
     * Null before a view takes this adapter and again after it lets go; reports made at those
     * times reach no one.
     */
    private AdstirView adstirView;

    void setAdstirView(AdstirView adstirView) {
        this.adstirView = adstirView;
    }

    protected AdstirView getAdstirView() {
        return adstirView;
    }

    /**
     * Returns the network's view, already asked for its ad, or null when the network can't serve
     * that size or a parameter is missing.
     */
    protected abstract View createView(Activity activity, Map<String, String> params, int adWidth, int adHeight);

    /**
     * Called by AdstirView with the view that createView returned, after that view has been
     * removed from the layout.
     */
    protected abstract void destroy(View view);

    /**
     * The network callbacks may come on any thread, so both reports are posted to the main thread.
     * An AdstirView that has moved on to another adapter ignores them.
     */
    protected void recived() {
        // Read once, so the posted task keeps the view seen at call time even if the link is
        // cleared before the task runs.
        final AdstirView v = adstirView;
        if (v != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    v.onRecived(AdapterBase.this);
                }
            });
        }
    }

    protected void failed() {
        final AdstirView v = adstirView;
        if (v != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    v.onFailed(AdapterBase.this);
                }
            });
        }
    }
}
