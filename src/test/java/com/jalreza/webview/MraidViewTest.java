package com.jalreza.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;
import org.xmlpull.v1.XmlPullParser;

/** Density 1.33125 (tvdpi), so sizes show the dip/px rounding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tvdpi")
public class MraidViewTest {
    private AdServer server;
    private Activity activity;
    private final List<String> heard = new ArrayList<String>();
    // URLs the web view starts loading, the bridge's javascript: calls among them.
    private final List<String> sent = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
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

    // The web view as the page sees it: page loads complete, and each started URL is kept.
    private MraidWebView webView(AdstirMraidView ad) {
        MraidWebView wv = (MraidWebView) ad.getChildAt(0);
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        final WebViewClient client = shadowOf(wv).getWebViewClient();
        wv.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView v, String url, Bitmap icon) { sent.add(url); client.onPageStarted(v, url, icon); }
            public void onPageFinished(WebView v, String url) { client.onPageFinished(v, url); }
        });
        return wv;
    }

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

    private static void assertSize(View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        assertEquals(w + "x" + h, lp.width + "x" + lp.height);
    }

    @Test
    public void fromCodeLoadsPageAndAnswersBridgeCalls() throws Exception {
        AdstirMraidView ad = new AdstirMraidView(activity, "MEDIA", 7, AdstirMraidView.AdSize.Size320x50, 60);
        MraidWebView wv = show(ad);
        assertSize(wv, 426, 67);
        String html = page(wv, null, 10000).data;
        for (String p : new String[] { "\"app_id\":\"MEDIA\"", "\"ad_spot\":7", "\"id\":\"google\"", "\"uid\":\"",
                "\"interval\":60", "\"mraid_type\":\"inline\"", "\"supported_functions\":[\"init\",\"useMraid\",\"resize\"" })
            assertTrue(p, html.contains(p));

        bridge(wv, "init");
        String js = "javascript:window.adstir_mraid_connector.";
        assertTrue(sent.toString(), sent.contains(js + "ready({sdk:\"20000\",type:\"inline1\",customCloseButton:false,"
                + "defaultWidth:320,defaultHeight:50,deviceWidth:320,deviceHeight:470});"));
        assertEquals(js + "setViewable(true);", sent.get(sent.size() - 1));
        bridge(wv, "resize", "300", "250");
        assertSize(wv, 399, 333);
        assertSame(ad, wv.getParent());

        bridge(wv, "openModalThisWebView", "320", "480");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSize(wv, 426, 639);
        assertNotSame(ad, wv.getParent());
        bridge(wv, "closeWebView");
        assertFalse(dialog.isShowing());
        assertSame(ad, wv.getParent());
        assertSize(wv, 426, 67);

        bridge(wv, "openModalNewWebView", "300", "250", "1", "http://lp.example/a");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("http://lp.example/a", shadowOf(find(dialog.getWindow().getDecorView())).getLastLoadedUrl());
        bridge(wv, "openBrowser", "http://lp.example/b");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://lp.example/b text/html", browser.getAction() + " " + browser.getData() + " " + browser.getType());
        bridge(wv, "closeWebView");
        assertFalse(dialog.isShowing());
        assertEquals("[init, present, dismiss, dismiss, present, leave, dismiss, dismiss]", heard.toString());

        LoadDataWithBaseURL before = shadowOf(wv).getLastLoadDataWithBaseURL();
        bridge(wv, "reload", "again");
        assertTrue(page(wv, before, 1000).data.contains("\"reload_parameter\":\"again\""));
    }

    private static MraidWebView find(View v) {
        if (v instanceof MraidWebView) return (MraidWebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MraidWebView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void fromXmlReloadsEvery30sAtLeastAndStopsWhenHiddenOrDetached() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader("<v media='MEDIA' spot='8' adsize='300,250' refresh_interval='10'/>"));
        xml.next();
        AdstirMraidView ad = new AdstirMraidView(activity, Xml.asAttributeSet(xml));
        MraidWebView wv = show(ad);
        assertSize(wv, 399, 333);
        LoadDataWithBaseURL first = page(wv, null, 10000);
        assertTrue(first.data, first.data.contains("\"ad_spot\":8") && first.data.contains("\"interval\":30"));
        long t = System.currentTimeMillis();
        assertNotNull(page(wv, first, 40000));
        assertTrue(System.currentTimeMillis() - t > 28000);

        ad.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(0, ad.getChildCount());
        assertTrue(shadowOf(wv).wasDestroyCalled());
        ad.dispatchWindowVisibilityChanged(View.VISIBLE);
        wv = webView(ad);
        assertNotNull(page(wv, null, 10000));
        activity.setContentView(new FrameLayout(activity));
        assertEquals(0, ad.getChildCount());
        assertTrue(shadowOf(wv).wasDestroyCalled());
    }

    @Test
    public void mediationAdapterHandsViewOfRequestedSizeOrFails() throws Exception {
        final List<Object> got = new ArrayList<Object>();
        CustomEventBannerListener listener = new CustomEventBannerListener() {
            public void onReceivedAd(View view) { got.add(view); }
            public void onFailedToReceiveAd() { got.add("failed"); }
        };
        AdstirWebViewMediationAdapter adapter = new AdstirWebViewMediationAdapter();
        for (String bad : new String[] { "MEDIA", "MEDIA,x" })
            adapter.requestBannerAd(listener, activity, "label", bad, new AdSize(300, 250), new MediationAdRequest(), null);
        assertEquals("[failed, failed]", got.toString());
        adapter.requestBannerAd(listener, activity, "label", "MEDIA,9", new AdSize(300, 250), new MediationAdRequest(), null);
        MraidWebView wv = show((AdstirMraidView) got.get(2));
        assertSize(wv, 399, 333);
        String html = page(wv, null, 10000).data;
        assertTrue(html, html.contains("\"ad_spot\":9") && !html.contains("\"interval\""));
    }
}
