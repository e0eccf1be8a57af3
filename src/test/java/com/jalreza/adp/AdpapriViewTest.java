package com.jalreza.adp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.AttributeSet;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.res.android.ResourceTypes.ResStringPool_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_attrExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_endElementExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_node;
import org.robolectric.res.android.ResourceTypes.Res_value;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdpapriViewTest {
    private AdServer s;
    private Activity activity;
    private String path;
    private final List<Object> heard = new ArrayList<Object>();
    private final AdListener listener = new AdListener() {
        public void onReceived(BaseAdView ad) { heard.add("received"); }
        public void onFailed(BaseAdView ad) { heard.add("failed"); }
        public void onError(BaseAdView ad, AdErrorCode code) { heard.add(code); }
    };

    @Before
    public void setUp() throws Exception {
        s = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the window manager does when the app's window is shown.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        URI u = URI.create(new AdpapriView(activity, "m", 1).getUrl(null));
        path = u.getHost() + u.getPath();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Attributes without namespace, compiled as a layout's would be: attrs("media", "M", ...). */
    private static AttributeSet attrs(String... kv) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        ResStringPool_header.Writer pool = new ResStringPool_header.Writer();
        ResXMLTree_attrExt.Writer tag = new ResXMLTree_attrExt.Writer(buf, pool, null, "v");
        for (int i = 0; i < kv.length; i += 2) {
            int v = pool.string(kv[i + 1]);
            tag.attr(-1, pool.string(kv[i]), v, new Res_value((byte) Res_value.TYPE_STRING, v), kv[i]);
        }
        ResXMLTree_endElementExt.Writer end = new ResXMLTree_endElementExt.Writer(buf, pool, null, "v");
        ResXMLTree_header.write(buf, pool, () -> {
            ResXMLTree_node.write(buf, 0x0102, tag::write);
            ResXMLTree_node.write(buf, 0x0103, end::write);
        });
        Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
                ClassParameter.from(byte[].class, Arrays.copyOf(buf.array(), buf.position())));
        XmlResourceParser p = ReflectionHelpers.callInstanceMethod(block, "newParser");
        while (p.next() != XmlPullParser.START_TAG) {
        }
        return p;
    }

    @Test
    public void viewsFromXmlAndCodeShowServedPageAndSendLinks() throws Exception {
        s.answer(path, 200, "<a href='http://lp.example/'>ad</a>");
        AdpapriView xml = new AdpapriView(activity, attrs("media", "MEDIA", "spot", "7", "interval", "30", "center", "true"));
        AdpapriView code = new AdpapriView(activity, "CODE", 8);
        code.setInterval(0);
        for (AdpapriView v : Arrays.asList(xml, code)) {
            v.setListener(listener);
            activity.addContentView(v, new ViewGroup.LayoutParams(-1, -2));
        }
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("received", "received"), heard);
        String asked = String.join(" ", s.requests(path));
        assertTrue(asked, asked.contains("symbol=MEDIA&space_no=7&") && asked.contains("symbol=CODE&space_no=8&"));
        assertEquals(2, s.requests(path).size());
        assertTrue(xml.isCenter());

        WebView wv = (WebView) ((ViewGroup) xml.getChildAt(0)).getChildAt(0);
        assertEquals("<a href='http://lp.example/'>ad</a>", shadowOf(wv).getLastLoadDataWithBaseURL().data.trim());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://lp.example/"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("http://lp.example/", sent.getDataString());

        // The XML interval reloads the XML view only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> s.requests(path).size() == 3);
        assertTrue(s.requests(path).get(2).contains("symbol=MEDIA&"));
    }

    @Test
    public void missingMediaIsLoggedAndNotRequested() throws Exception {
        AdpapriView v = new AdpapriView(activity, attrs("spot", "7"));
        v.setListener(listener);
        activity.setContentView(v);
        waitFor(() -> !heard.isEmpty());
        assertEquals(Arrays.asList(AdErrorCode.INVALID_REQUEST), heard);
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
        Consumer<String> request = param -> a.requestBannerAd(l, activity, "adp", param, new AdSize(320, 50),
                new MediationAdRequest(), null);
        request.accept("MEDIA,3");
        assertTrue(heard.isEmpty());
        waitFor(() -> heard.size() == 1);
        assertTrue(heard.get(0) instanceof AdpapriView);
        assertTrue(s.requests(path).get(0).contains("symbol=MEDIA&space_no=3&"));

        request.accept("MEDIA");
        request.accept("MEDIA,x");
        assertEquals(Arrays.asList("failed", "failed"), heard.subList(1, 3));

        // A request the server does not answer fails too.
        s.answer(path, 404, "");
        request.accept("MEDIA,4");
        waitFor(() -> heard.size() == 4);
        assertEquals("failed", heard.get(3));
        assertEquals(2, s.requests(path).size());
    }
}
