package com.jalreza.webview;

import static com.jalreza.TestSupport.appVisible;
import static com.jalreza.TestSupport.attrs;
import static com.jalreza.TestSupport.shownActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.*;
import android.webkit.*;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** At density 1.33125 (tvdpi) the sizes show the dip/px rounding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tvdpi")
public class MraidViewTest {
    private AdServer server;
    private Activity activity;
    /**
     * JUnit makes a new instance per test, so both lists start empty each time.
     */
    private final List<String> heard = new ArrayList<>(), sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = shownActivity();
    }

    @After
    public void tearDown() {
        // Replacing the content view detaches the ad, which the second test shows destroys its web
        // view, before the server goes away.
        activity.setContentView(new FrameLayout(activity));
        server.stop();
    }

    private MraidWebView show(AdstirMraidView ad) {
        ad.setListener(new AdstirMraidView.Listener() {
            public void init(AdstirMraidView a) { heard.add("init"); }
            public void onLeaveApplication(AdstirMraidView a) { heard.add("leave"); }
            public void onPresentAdScreen(AdstirMraidView a) { heard.add("present"); }
            public void onDismissAdScreen(AdstirMraidView a) { heard.add("dismiss"); }
        });
        activity.setContentView(ad);
        return webView(ad);
    }

    // Its pages finish loading, and each URL started is kept.
    private MraidWebView webView(AdstirMraidView ad) {
        MraidWebView wv = (MraidWebView) ad.getChildAt(0);
        // These callbacks reach the ad's own client before the wrapper is installed, so the first
        // page's start is not in sent.
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        final WebViewClient client = shadowOf(wv).getWebViewClient();
        wv.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView v, String url, Bitmap icon) { sent.add(url); client.onPageStarted(v, url, icon); }
            public void onPageFinished(WebView v, String url) { client.onPageFinished(v, url); }
        });
        return wv;
    }

    /**
     * Polls every 50 ms for up to ms milliseconds, idling the main looper each time, and returns
     * the latest loadDataWithBaseURL record once it is a different object from old, or null on
     * timeout; passing the previous record waits for the next load.
     */
    private static LoadDataWithBaseURL page(WebView wv, Object old, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            LoadDataWithBaseURL p = shadowOf(wv).getLastLoadDataWithBaseURL();
            if (p != null && p != old) return p;
        }
        return null;
    }

    // A call of the ad's script: an adstir:// alert.
    private static void bridge(WebView wv, String function, String... parameters) throws Exception {
        JSONObject call = new JSONObject().put("function", function).put("parameters", new JSONArray(parameters));
        shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", "adstir://" + call, new JsResult(r -> { }));
        ShadowLooper.idleMainLooper();
    }

    private static String size(View v) {
        return v.getLayoutParams().width + "x" + v.getLayoutParams().height;
    }

    @Test
    public void fromCodeLoadsPageAndAnswersBridgeCalls() throws Exception {
        AdstirMraidView ad = new AdstirMraidView(activity, "MEDIA", 7, AdstirMraidView.AdSize.Size320x50, 60);
        MraidWebView wv = show(ad);
        // 320x50 dip gives 426.0 by 66.56 px, so the height is rounded to nearest rather than
        // truncated.
        assertEquals("426x67", size(wv));
        String html = page(wv, null, 10000).data;
        assertTrue(html, html.matches("(?s).*\"app_id\":\"MEDIA\",\"ad_spot\":7,\"id\":\"google\",\"uid\":\".*"
                + "\"interval\":60,\"mraid_type\":\"inline\".*\"supported_functions\":\\[\"init\",.*"));

        bridge(wv, "init");
        String js = "javascript:window.adstir_mraid_connector.";
        // After init the last two URLs started are ready with the default size and then
        // setViewable(true).
        assertEquals(Arrays.asList(js + "ready({sdk:\"20000\",type:\"inline1\",customCloseButton:false,defaultWidth:320,"
                + "defaultHeight:50,deviceWidth:320,deviceHeight:469});", js + "setViewable(true);"), sent.subList(sent.size() - 2, sent.size()));
        bridge(wv, "resize", "300", "250");
        // 300x250 dip becomes 399.375 by 332.8 px, i.e. 399x333.
        assertEquals("399x333", size(wv));
        bridge(wv, "openModalThisWebView", "320", "480");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same web view moves from the ad into a dialog, 320x480 dip being 426x639 px;
        // closeWebView returns it at its inline size.
        assertTrue(dialog.isShowing() && wv.getParent() != ad);
        assertEquals("426x639", size(wv));
        bridge(wv, "closeWebView");
        assertTrue(!dialog.isShowing() && wv.getParent() == ad);
        assertEquals("426x67", size(wv));

        bridge(wv, "openModalNewWebView", "300", "250", "1", "http://lp.example/a");
        dialog = ShadowDialog.getLatestDialog();
        View wv2 = dialog.findViewById(android.R.id.content);
        while (!(wv2 instanceof MraidWebView)) wv2 = ((ViewGroup) wv2).getChildAt(0);
        assertTrue(dialog.isShowing() && "http://lp.example/a".equals(shadowOf((WebView) wv2).getLastLoadedUrl()));
        bridge(wv, "openBrowser", "http://lp.example/b");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Robolectric records this ACTION_VIEW intent without launching a browser.
        assertEquals(Intent.ACTION_VIEW + " http://lp.example/b text/html", browser.getAction() + " " + browser.getData() + " " + browser.getType());
        bridge(wv, "closeWebView");
        assertFalse(dialog.isShowing());
        // A close with a dialog open may be heard twice (dialog, then web view).
        assertEquals("[init, present, dismiss, present, leave, dismiss]", heard.toString().replace("dismiss, dismiss", "dismiss"));

        bridge(wv, "reload", "again");
        // No page() wait is needed, because bridge() has already idled the main looper.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("\"reload_parameter\":\"again\""));
    }

    @Test
    public void fromXmlReloadsEvery30sAtLeastAndStopsWhenHiddenOrDetached() throws Exception {
        // refresh_interval 10 is asked for, yet the page's config shows 30.
        AdstirMraidView ad = new AdstirMraidView(activity, attrs("media", "MEDIA", "spot", "8", "adsize", "300,250", "refresh_interval", "10"));
        MraidWebView wv = show(ad);
        assertEquals("399x333", size(wv));
        LoadDataWithBaseURL first = page(wv, null, 10000);
        assertTrue(first.data, first.data.contains("\"ad_spot\":8") && first.data.contains("\"interval\":30"));
        long t = System.currentTimeMillis();
        assertNotNull(page(wv, first, 40000));
        // The next page must take over 28 s, so the refresh runs on real time near 30 s, with 2 s
        // of slack for polling.
        assertTrue(System.currentTimeMillis() - t > 28000);

        appVisible(activity, false);
        // Hiding the app removes and destroys the web view; showing it again builds a new one, so
        // wv is fetched and wrapped anew.
        assertTrue(ad.getChildCount() == 0 && shadowOf(wv).wasDestroyCalled());
        appVisible(activity, true);
        assertNotNull(page(wv = webView(ad), null, 10000));
        activity.setContentView(new FrameLayout(activity));
        assertTrue(ad.getChildCount() == 0 && shadowOf(wv).wasDestroyCalled());
    }

    @Test
    public void mediationAdapterHandsViewOfRequestedSizeOrFails() throws Exception {
        final List<Object> got = new ArrayList<>();
        // "MEDIA" has no spot and "MEDIA,x" a spot that is not a number, so both fail; "MEDIA,9"
        // yields an AdstirMraidView for spot 9.
        for (String parameter : new String[] { "MEDIA", "MEDIA,x", "MEDIA,9" })
            new AdstirWebViewMediationAdapter().requestBannerAd(new CustomEventBannerListener() {
                public void onReceivedAd(View view) { got.add(view); }
                public void onFailedToReceiveAd() { got.add("failed"); }
            }, activity, "label", parameter, new AdSize(300, 250), new MediationAdRequest(), null);
        assertEquals(Arrays.asList("failed", "failed"), got.subList(0, 2));
        MraidWebView wv = show((AdstirMraidView) got.get(2));
        assertEquals("399x333", size(wv));
        String html = page(wv, null, 10000).data;
        assertTrue(html, html.contains("\"ad_spot\":9") && !html.contains("\"interval\""));
    }
}
