/*
 * Robolectric tests that drive AdstirView against a local AdServer. Each test answers the settings
 * path SC with a size and a network list, attaches the view, waits until the settings request
 * arrives and idles the main looper so the adapters can load. The assertions treat the first child
 * as the shown ad, a non-null background as a loaded banner, and the server's recorded requests as
 * what the view asked for. Tests that use a second view first replace the content view, which
 * detaches the earlier one.
 */
package com.jalreza;

import static com.jalreza.TestSupport.shownActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.inmobi.monetization.IMBanner;
import com.jalreza.rtb.RtbView;
import com.jalreza.webview.AdstirMraidView;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.nend.android.NendAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdstirViewTest {
    /**
     * Settings path the views request, as the server records it without a scheme.
     */
    private static final String SC = "api.sdk.example/sc/";
    /**
     * Entries for the settings' networks array; the tests show the first one that yields a view
     * wins.
     */
    private static final String ADMOB = "{\"class\":\"AdMobAdapter\",\"params\":{\"adUnitID\":\"ca-app-pub-1/2\"}}";
    private static final String NEND = "{\"class\":\"NendAdapter\",\"params\":{\"spotID\":\"3\",\"apiKey\":\"key\"}}";
    private AdServer s;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        s = AdServer.start();
        activity = shownActivity();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time; on
     * timeout the failure message lists every request the server saw.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(s.requests().toString(), done.getAsBoolean());
    }

    /** Lets the settings answer and the networks' callbacks run out. */
    private void settle(int requests) throws InterruptedException {
        // Waits for exactly this many settings requests, then idles 30 more rounds, about 300 ms,
        // so the callbacks queued after the answer can run.
        waitFor(() -> s.requests(SC).size() == requests);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Shows a view for a spot whose settings are this size and these networks; returns its ad. */
    private View show(AdstirView v, int w, int h, String... networks) throws InterruptedException {
        // The answer is set before the view is attached, because attaching the view makes the
        // settings request.
        s.answer(SC, 200, "{\"width\":" + w + ",\"height\":" + h + ",\"networks\":["
                + String.join(",", networks) + "]}");
        activity.setContentView(v);
        settle(1);
        // Null means no network produced a view.
        return v.getChildCount() == 0 ? null : v.getChildAt(0);
    }

    @Test
    public void admobThenNendShowsAdMob() throws Exception {
        AdstirView v = new AdstirView(activity, "MEDIA", 3);
        // AdMob comes first and succeeds, so Nend is never added; the settings URL carries the
        // view's app id and spot.
        View ad = show(v, 320, 50, ADMOB, NEND);
        assertTrue(ad instanceof AdView);
        assertEquals(1, v.getChildCount());
        assertTrue(ad.getBackground() != null);
        assertEquals("http://" + SC + "?app_id=MEDIA&ad_spot_no=3", s.requests(SC).get(0));
    }

    @Test
    public void viewWithoutAppIdShowsNothingBesideAGoodOne() throws Exception {
        // A view with a null app id makes no request at all, so the server sees only the good
        // view's request for spot 4.
        AdstirView bad = new AdstirView(activity, null, 3);
        AdstirView good = new AdstirView(activity, "MEDIA", 4);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(bad);
        layout.addView(good);
        s.answer(SC, 200, "{\"width\":320,\"height\":50,\"networks\":[" + ADMOB + "]}");
        activity.setContentView(layout);
        settle(1);
        assertEquals(0, bad.getChildCount());
        assertTrue(good.getChildAt(0) instanceof AdView);
        assertEquals(List.of("http://" + SC + "?app_id=MEDIA&ad_spot_no=4"), s.requests());
    }

    @Test
    public void failingOrUnknownNetworksGiveWayToTheNext() throws Exception {
        // An unknown class is skipped; AdMob with an empty id reports failed() and its view goes.
        AdstirView v = new AdstirView(activity, "MEDIA", 3);
        View ad = show(v, 320, 50, "{\"class\":\"NoSuchAdapter\",\"params\":{}}",
                "{\"class\":\"AdMobAdapter\",\"params\":{\"adUnitID\":\"\"}}", NEND);
        assertTrue(ad instanceof NendAdView);
        assertEquals(1, v.getChildCount());

        // Formula and AMoAd serve 320x50 only, so at 300x250 they give no view.
        activity.setContentView(new View(activity));
        AdstirView v2 = new AdstirView(activity, "MEDIA", 4);
        ad = show(v2, 300, 250, "{\"class\":\"FormulaAdapter\",\"params\":{\"mediaKey\":\"k\",\"adSpotsID\":\"1\"}}",
                "{\"class\":\"AMoAdAdapter\",\"params\":{\"SID\":\"s\"}}",
                "{\"class\":\"InMobiAdapter\",\"params\":{\"appid\":\"a\"}}");
        assertTrue(ad instanceof IMBanner);
        assertTrue(ad.getBackground() != null); // its banner was loaded
    }

    @Test
    public void allFailingShowsNothing() throws Exception {
        AdstirView v = new AdstirView(activity, "MEDIA", 3);
        // A blank adUnitID and a non-numeric spotID both fail, so the view stays empty.
        assertNull(show(v, 320, 50, "{\"class\":\"AdMobAdapter\",\"params\":{\"adUnitID\":\" \"}}",
                "{\"class\":\"NendAdapter\",\"params\":{\"spotID\":\"x\",\"apiKey\":\"key\"}}"));

        // No settings (404) shows nothing either.
        activity.setContentView(new View(activity));
        // The 404 answers v2's request, the second settings request in this test, hence settle(2).
        s.answer(SC, 404, "");
        AdstirView v2 = new AdstirView(activity, "MEDIA", 3);
        activity.setContentView(v2);
        settle(2);
        assertEquals(0, v2.getChildCount());
    }

    @Test
    public void rtbTakesSpotFromViewAndWebViewTakesSize() throws Exception {
        s.answer("api.sdk.example/rtb/", 200, "<p>rtb</p>");
        AdstirView v = new AdstirView(activity, "APP", 7);
        // The page request for the RTB view goes to the rtb path, answered above with a small HTML
        // body.
        View ad = show(v, 320, 50, "{\"class\":\"RTBAdapter\",\"params\":{\"interval\":\"0\"}}", ADMOB);
        // The RTB page is fetched after the settings, so it is waited for separately.
        waitFor(() -> s.requests("api.sdk.example/rtb/").size() == 1);
        settle(1);
        assertTrue(v.getChildAt(0) instanceof RtbView);
        assertEquals(1, v.getChildCount());
        // The RTB URL takes the app id and spot from the AdstirView, since the adapter params hold
        // only the interval.
        assertTrue(s.requests("api.sdk.example/rtb/").get(0)
                .startsWith("http://api.sdk.example/rtb/?app_id=APP&ad_spot_no=7&"));

        activity.setContentView(new View(activity));
        AdstirView v2 = new AdstirView(activity, "APP", 7);
        ad = show(v2, 300, 250, "{\"class\":\"WebViewAdapter\",\"params\":{\"mediaSymbol\":\"M\",\"spaceNo\":\"5\"}}", ADMOB);
        assertTrue(ad instanceof AdstirMraidView);
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = ad.getLayoutParams();
        // The size is converted from dp with rounding: at density 2, 300x250 becomes 600x500.
        assertEquals((int) (300 * density + 0.5f), lp.width);
        assertEquals((int) (250 * density + 0.5f), lp.height);
    }

    @Test
    public void hidingDestroysTheAdAndShowingLoadsAgain() throws Exception {
        AdstirView v = new AdstirView(activity, "MEDIA", 3);
        View ad = show(v, 320, 50, ADMOB, NEND);
        // A second start while started asks nothing more.
        v.dispatchWindowVisibilityChanged(View.VISIBLE);
        settle(1);
        assertEquals(1, s.requests(SC).size());
        assertTrue(ad.getBackground() != null);

        // Hiding removes the ad at once, with no looper run, and the ad's background is cleared.
        v.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(0, v.getChildCount());
        assertNull(ad.getBackground());

        v.dispatchWindowVisibilityChanged(View.VISIBLE);
        // Showing again makes a second settings request and builds a new AdView.
        settle(2);
        assertTrue(v.getChildAt(0) instanceof AdView);
        assertTrue(v.getChildAt(0) != ad);

        // Replacing the content view detaches v, which removes its ad just as hiding does.
        activity.setContentView(new View(activity));
        assertEquals(0, v.getChildCount());
    }
}
