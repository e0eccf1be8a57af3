/*
 * AdpapriView is checked against the local AdServer in three ways. Built from XML attributes or
 * from code, it requests with its own media and spot, shows the served page and opens tapped
 * links. Without a media attribute, it logs and reports INVALID_REQUEST without sending any
 * request. Through Adpapri2MediationAdapter, a "media,spot" parameter string yields a loaded view
 * for a custom-event listener, or a failure. setUp derives the server key from the view's own
 * getUrl, so answers and lookups follow whatever URL the view builds.
 */
package com.jalreza.adp;

import static com.jalreza.TestSupport.attrs;
import static com.jalreza.TestSupport.shownActivity;
import static com.jalreza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdpapriViewTest {
    private AdServer s;
    private Activity activity;
    private String path;
    /**
     * Listener events in arrival order: "received" or "failed" strings, AdErrorCode values from
     * onError, and the views handed over by the custom-event listener.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private final AdListener listener = new AdListener() {
        public void onReceived(BaseAdView ad) { heard.add("received"); }
        public void onFailed(BaseAdView ad) { heard.add("failed"); }
        public void onError(BaseAdView ad, AdErrorCode code) { heard.add(code); }
    };

    @Before
    public void setUp() throws Exception {
        s = AdServer.start();
        activity = shownActivity();
        // A throwaway view only supplies the URL; its host plus path, without scheme or query, is
        // the key the server answers under.
        URI u = URI.create(new AdpapriView(activity, "m", 1).getUrl(null));
        path = u.getHost() + u.getPath();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void viewsFromXmlAndCodeShowServedPageAndSendLinks() throws Exception {
        s.answer(path, 200, "<a href='http://lp.example/'>ad</a>");
        // All attribute values are strings, as in a compiled layout; the interval of 30 and center
        // true come only from here.
        AdpapriView xml = new AdpapriView(activity, attrs("media", "MEDIA", "spot", "7", "interval", "30", "center", "true"));
        AdpapriView code = new AdpapriView(activity, "CODE", 8);
        // Interval 0 on the code view means only the XML view reloads later.
        code.setInterval(0);
        for (AdpapriView v : Arrays.asList(xml, code)) {
            v.setListener(listener);
            // addContentView keeps both views attached, whereas setContentView would replace the
            // first; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            activity.addContentView(v, new ViewGroup.LayoutParams(-1, -2));
        }
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("received", "received"), heard);
        // Joined into one message, and checked with contains, so the result does not depend on
        // which view asked first.
        String asked = String.join(" ", s.requests(path));
        assertTrue(asked, asked.contains("symbol=MEDIA&space_no=7&") && asked.contains("symbol=CODE&space_no=8&"));
        assertEquals(2, s.requests(path).size());
        assertTrue(xml.isCenter());

        // The view's first child is a container whose own first child is the WebView.
        WebView wv = (WebView) ((ViewGroup) xml.getChildAt(0)).getChildAt(0);
        assertEquals("<a href='http://lp.example/'>ad</a>", shadowOf(wv).getLastLoadDataWithBaseURL().data.trim());
        // The view takes over the link and starts an ACTION_VIEW activity that carries the link
        // unchanged.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://lp.example/"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("http://lp.example/", sent.getDataString());

        // The XML interval reloads the XML view only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The third request must be the XML view's, since the code view has interval 0.
        waitFor(() -> s.requests(path).size() == 3);
        assertTrue(s.requests(path).get(2).contains("symbol=MEDIA&"));
    }

    @Test
    public void missingMediaIsLoggedAndNotRequested() throws Exception {
        // Only a spot is given, no media; the view reports INVALID_REQUEST through onError, logs
        // under the AdSdk tag and never calls the server.
        AdpapriView v = new AdpapriView(activity, attrs("spot", "7"));
        v.setListener(listener);
        activity.setContentView(v);
        waitFor(() -> !heard.isEmpty());
        assertEquals(Arrays.asList(AdErrorCode.INVALID_REQUEST), heard);
        // requests() with no key lists every request the server received.
        assertTrue(s.requests().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("AdSdk").stream().anyMatch(l -> l.msg.equals("AdpapriView media param err")));
    }

    @Test
    public void customEventHandsOverViewOrFails() throws Exception {
        s.answer(path, 200, "<p>ad</p>");
        CustomEventBannerListener l = new CustomEventBannerListener() {
            public void onReceivedAd(View view) { heard.add(view); }
            public void onFailedToReceiveAd() { heard.add("failed"); }
        };
        Adpapri2MediationAdapter a = new Adpapri2MediationAdapter();
        // Only the parameter string varies; the size, the request object and the null last
        // argument stay the same.
        Consumer<String> request = param -> a.requestBannerAd(l, activity, "adp", param, new AdSize(320, 50),
                new MediationAdRequest(), null);
        request.accept("MEDIA,3");
        // Nothing is heard when requestBannerAd returns; the view is handed over only after its
        // page loads.
        assertTrue(heard.isEmpty());
        waitFor(() -> heard.size() == 1);
        assertTrue(heard.get(0) instanceof AdpapriView);
        assertTrue(s.requests(path).get(0).contains("symbol=MEDIA&space_no=3&"));

        // A parameter with no spot, or with a non-numeric spot, fails at once, before the call
        // returns, and sends no request; the final count of two confirms it.
        request.accept("MEDIA");
        request.accept("MEDIA,x");
        assertEquals(Arrays.asList("failed", "failed"), heard.subList(1, 3));

        // A request the server does not answer fails too.
        s.answer(path, 404, "");
        // The 404 request is still made (the second one), but the listener hears "failed" instead
        // of a view.
        request.accept("MEDIA,4");
        waitFor(() -> heard.size() == 4);
        assertEquals("failed", heard.get(3));
        assertEquals(2, s.requests(path).size());
    }
}
