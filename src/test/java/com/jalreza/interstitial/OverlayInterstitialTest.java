/*
 * The overlay form of AdstirInterstitial is tested. loadSetting fetches a JSON setting naming a
 * webview spot, an icon spot and a show block. show(activity) then starts
 * AdstirInterstitialActivity, a panel holding an MRAID web view and a row of icons below it. In
 * the show block, limit caps how many calls open the panel, with 0 meaning no cap, while rate 0
 * never opens it. A non-JSON or 404 setting fails the load, and show then opens nothing. Runs at
 * hdpi, so dp sizes scale by 1.5.
 */
package com.jalreza.interstitial;

import static com.jalreza.TestSupport.appVisible;
import static com.jalreza.TestSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import adserver.AdServer;

import com.jalreza.icon.IconView;
import com.jalreza.webview.AdstirMraidView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class OverlayInterstitialTest {
    private static final String INTER = "api.sdk.example/inter/", ICON = "dist.adnetwork.example/adi2/";
    /**
     * Formatted with limit first, then rate.
     */
    private static final String SETTING = "{\"webview\":{\"media\":\"MWV\",\"spot\":3,\"width\":300,\"height\":250},"
            + "\"icon\":{\"media\":\"MIC\",\"spot\":4},\"show\":{\"limit\":%d,\"rate\":%d}}";
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A local variant that sleeps before it idles, up to 300 times 50 ms, about 15 s.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String load(AdstirInterstitial ad) throws Exception {
        final String[] heard = { null };
        // The listener is replaced on each call, so heard reflects only this load.
        ad.setListener(new AdstirInterstitial.AdstirInterstitialSettingListener() {
            public void onReceiveSetting() { heard[0] = "received"; }
            public void onFailedToReceiveSetting() { heard[0] = "failed"; }
        });
        ad.loadSetting();
        waitFor(() -> heard[0] != null);
        return heard[0];
    }

    /**
     * Calls show the given number of times, then drains and counts every started activity, so each
     * call counts only its own opens.
     */
    private int shows(AdstirInterstitial ad, int times) {
        for (int i = 0; i < times; i++) ad.show(activity);
        int opened = 0;
        while (shadowOf(activity).getNextStartedActivity() != null) opened++;
        return opened;
    }

    @Test
    public void settingsLoadAndShowOpensPanelAtMostLimitTimes() throws Exception {
        server.answer(INTER, 200, String.format(SETTING, 2, 100));
        AdstirInterstitial ad = new AdstirInterstitial("MEDIA", 5);
        assertEquals("received", load(ad));
        // The setting request carries media, spot and a ver parameter.
        assertEquals("[http://" + INTER + "?app_id=MEDIA&ad_spot_no=5&ver=1.8.0]", server.requests(INTER).toString());
        ad.show(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdstirInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // With limit 2 and one show already used, only one of five more calls opens the panel.
        assertEquals(1, shows(ad, 5));

        Activity panel = Robolectric.buildActivity(AdstirInterstitialActivity.class, intent).setup().get();
        appVisible(panel, true);
        View root = panel.findViewById(android.R.id.content);
        AdstirMraidView wv = find(root, AdstirMraidView.class);
        View slot = (View) wv.getParent();
        // 300x250 dp at hdpi (×1.5) gives 450x375 px for the web view's slot.
        assertEquals("450x375", slot.getLayoutParams().width + "x" + slot.getLayoutParams().height);
        ViewGroup column = (ViewGroup) slot.getParent();
        // The icon row, two parents above the IconView, sits after the slot in the same column.
        assertTrue(column.indexOfChild((View) find(root, IconView.class).getParent().getParent()) > column.indexOfChild(slot));
        WebView page = find(wv, WebView.class);
        // Waits for both the icon request and the web view's page, which load independently.
        waitFor(() -> !server.requests(ICON).isEmpty() && shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(server.requests(ICON).get(0).contains("?symbol=MIC&space_no=4&"));
        // The page embeds the webview media and spot from the setting.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\"app_id\":\"MWV\",\"ad_spot\":3"));
        // Clicking the first ImageView in the panel finishes it.
        find(root, ImageView.class).performClick();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void rateZeroNeverShowsNoLimitAlwaysShowsAndBadSettingsFail() throws Exception {
        AdstirInterstitial ad = new AdstirInterstitial("MEDIA", 5);
        server.answer(INTER, 200, String.format(SETTING, 1, 0));
        assertEquals("received", load(ad));
        // Rate 0 opens nothing in twenty calls, even though limit is 1.
        assertEquals(0, shows(ad, 20));
        server.answer(INTER, 200, String.format(SETTING, 0, 100));
        assertEquals("received", load(ad));
        // Limit 0 removes the cap: each of three calls opens the panel.
        assertEquals(3, shows(ad, 3));
        server.answer(INTER, 200, "not json");
        // A non-JSON body fails the load, and show then opens nothing.
        assertEquals("failed", load(ad));
        assertEquals(0, shows(ad, 3));
        server.answer(INTER, 404, "");
        // A 404 answer fails the load as well.
        assertEquals("failed", load(ad));
    }
}
