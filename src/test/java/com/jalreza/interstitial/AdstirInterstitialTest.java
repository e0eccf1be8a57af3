/*
 * AdstirInterstitial's video-interstitial flow is run against the local AdServer. init registers
 * the media and spot numbers, load fetches an ad and reports onLoad, and show starts
 * AdstirInterstitialHtmlActivity, which fires the imp beacons, shows the HTML, routes links
 * through the tracker and reports onClose after teardown. The failure path has four cases. A media
 * id other than init's throws. show before load reports onStartFailed. An unusable answer is
 * retried ten times before onFailed. Each retry after a parsed answer adds that answer's nid|gid
 * to excl_ids. events is a synchronized list so listener calls and test reads share it.
 */
package com.jalreza.interstitial;

import static com.jalreza.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdstirInterstitialTest {
    private static final String INIT = "ad.vendor.example/video/instl/init";
    private static final String AD = "ad.vendor.example/video/instl/dist";
    /**
     * Every test answers init successfully, so only the ad answer varies.
     */
    private static final String INIT_OK = "{\"type\":\"instl\",\"lid\":3}";

    private AdServer s;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final AdstirInterstitialListener listener = new AdstirInterstitialListener() {
        public void onLoad(int spotNo) { events.add("load:" + spotNo); }
        public void onFailed(int spotNo) { events.add("failed:" + spotNo); }
        public void onClose(int spotNo) { events.add("close:" + spotNo); }
        public void onStart(int spotNo) { events.add("start:" + spotNo); }
        public void onStartFailed(int spotNo) { events.add("startFailed:" + spotNo); }
        public void onFinished(int spotNo) { events.add("finished:" + spotNo); }
    };

    @Before
    public void setUp() throws Exception {
        s = AdServer.start();
        s.answer(INIT, 200, INIT_OK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private static String query(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    @Test
    public void htmlInterstitialLoadsShowsCountsAndCloses() throws Exception {
        s.answer(AD, 200, "{\"gid\":5,\"nid\":7,\"rid\":\"r1\",\"trk\":\"t1\",\"spid\":9,\"html\":\"<p>ad</p>\","
                + "\"imp\":[\"http://imp.example/b1\",\"http://imp.example/b2\"]}");
        AdstirInterstitial.init(activity, "M1", new int[] { 1, 2 });
        // init calls the server after it returns, so the test waits for the request before reading
        // it.
        idleUntil(() -> !s.requests(INIT).isEmpty());
        String init = s.requests(INIT).get(0);
        assertEquals("M1", query(init, "app_id"));
        // Spot numbers are sent comma-joined: {1, 2} becomes "1,2".
        assertEquals("1,2", query(init, "spot_nos"));
        assertNotNull(query(init, "uid"));

        AdstirInterstitial ad = new AdstirInterstitial(activity, "M1", 1);
        ad.setAdstirInterstitialListener(listener);
        ad.load();
        idleUntil(() -> events.contains("load:1"));
        // Exactly one ad request: a usable answer is not retried.
        assertEquals(1, s.requests(AD).size());

        ad.show();
        Intent i = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AdstirInterstitialHtmlActivity.class.getName(), i.getComponent().getClassName());
        // Building the activity from the started intent runs what the system would do on launch.
        ActivityController<AdstirInterstitialHtmlActivity> c = Robolectric.buildActivity(AdstirInterstitialHtmlActivity.class, i).setup();
        // Launching fires onStart and one hit on each URL listed under imp.
        idleUntil(() -> events.contains("start:1") && s.requests("imp.example/b1").size() == 1
                && s.requests("imp.example/b2").size() == 1);
        // The beacons are this form's impressions: no ping to the EndPoint.
        assertTrue(s.requests("tr.vendor.example/video/reward/play").isEmpty());

        ArrayList<View> found = new ArrayList<View>();
        // The close control is found by its content description "close"; the WebView is the first
        // child of the same parent.
        c.get().getWindow().getDecorView().findViewsWithText(found, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        WebView web = (WebView) ((ViewGroup) found.get(0).getParent()).getChildAt(0);
        assertEquals("<p>ad</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // A followed link opens the browser through the tracking redirect, with media and spot.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/x");
        Intent[] open = new Intent[1];
        // The assignment inside the condition keeps the intent once one appears.
        idleUntil(() -> (open[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals("http://shop.example/x", query(open[0].getDataString(), "r"));
        assertEquals("M1", query(open[0].getDataString(), "app_id"));
        assertEquals("1", query(open[0].getDataString(), "spot_no"));

        found.get(0).performClick();
        assertTrue(c.get().isFinishing());
        // After the click finishes the activity, the controller runs the teardown the system
        // would, and onClose is then heard.
        c.pause().stop().destroy();
        idleUntil(() -> events.contains("close:1"));
        // Exactly load, start and close, in that order, with no failure events.
        assertEquals(List.of("load:1", "start:1", "close:1"), events);
    }

    @Test
    public void unusableAnswersRetryTenTimesThenFail() throws Exception {
        // A 204 with an empty body is an unusable answer.
        s.answer(AD, 204, "");
        AdstirInterstitial.init(activity, "M2", new int[] { 1 });
        try {
            new AdstirInterstitial(activity, "OTHER", 1);
            fail("media id other than init's");
        } catch (AdstirInterstitialException expected) {
        }
        AdstirInterstitial ad = new AdstirInterstitial(activity, "M2", 1);
        ad.setAdstirInterstitialListener(listener);

        // show before any load fails synchronously with onStartFailed.
        ad.show();
        assertEquals(List.of("startFailed:1"), events);

        events.clear();
        ad.load();
        idleUntil(() -> events.contains("failed:1"));
        List<String> asked = s.requests(AD);
        // One request plus ten retries makes 11.
        assertEquals(11, asked.size());
        // Empty answers carry no ids, so no retry excludes anything.
        for (String url : asked) { assertNull(query(url, "excl_ids")); }

        // A broken answer was read: its nid|gid is excluded by each retry after it.
        s.answer(AD, 200, "{\"gid\":5,\"nid\":7}");
        events.clear();
        ad.load();
        idleUntil(() -> events.contains("failed:1"));
        assertEquals(List.of("failed:1"), events);
        // Only the requests from this second load, after the first 11.
        asked = s.requests(AD).subList(11, s.requests(AD).size());
        assertEquals(11, asked.size());
        assertNull(query(asked.get(0), "excl_ids"));
        // The exclusion list grows by one nid|gid per retry, nid first and comma-joined: "7|5"
        // after one broken answer, "7|5,7|5" after two.
        assertEquals("7|5", query(asked.get(1), "excl_ids"));
        assertEquals("7|5,7|5", query(asked.get(2), "excl_ids"));
        // After the failure nothing is ready to show.
        assertFalse(ad.canShow());
    }
}
