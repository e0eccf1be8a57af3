/*
 * Banner views are run against the local AdServer in a shown activity. An IconView shows returned
 * HTML, falls back to a mediation answer's html or fails, and sends its first tap through the
 * tracking redirect. An AdstirView reads spot settings, adds an RtbView child for the RTB network,
 * reloads it on the configured interval, and stops once removed. The server and activity are fresh
 * for each test; heard collects IconView listener events and icon() drains them one at a time.
 */
package com.jalreza.ad;

import static com.jalreza.TestSupport.shownActivity;
import static com.jalreza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.jalreza.AdstirView;
import com.jalreza.icon.IconView;
import com.jalreza.rtb.RtbView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerViewsTest {
	/**
	 * Host-and-path keys under which the server is given answers and asked for the requests it
	 * got.
	 */
	private static final String ICON = "dist.adnetwork.example/adi2/";
	private static final String RTB = "api.sdk.example/rtb/";
	private AdServer s;
	private Activity activity;
	/**
	 * Shared by every IconView a test creates; icon() removes the entry it waited for, so each
	 * call starts with the list empty.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		s = AdServer.start();
		activity = shownActivity();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private static String page(BaseAdView v) {
		// The ad's WebView is the first child of the view's layout; getChildAt returns null when a
		// failed ad added none.
		WebView wv = (WebView) v.layout.getChildAt(0);
		// The HTML last passed to loadDataWithBaseURL, with surrounding whitespace trimmed.
		return wv == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data.trim();
	}

	/** Shows an IconView that the server answers with json; returns it once its listener hears. */
	private IconView icon(String json, String expected) throws Exception {
		s.answer(ICON, 200, json);
		IconView v = new IconView(activity, "MEDIA", 2, 1);
		// Interval 0 keeps the view from reloading, so only the first load is heard.
		v.setInterval(0);
		v.setListener(new AdListener() {
			public void onReceived(BaseAdView ad) { heard.add("received"); }
			public void onFailed(BaseAdView ad) { heard.add("failed"); }
			public void onError(BaseAdView ad, AdErrorCode code) { heard.add("error"); }
		});
		// Attaching the view starts its request; the wait that follows ends at the first listener
		// event.
		activity.setContentView(v);
		waitFor(() -> !heard.isEmpty());
		// The first event must be the expected one, and removing it leaves heard empty for the
		// next call.
		assertEquals(expected, heard.remove(0));
		return v;
	}

	@Test
	public void iconViewShowsHtmlOrFallsBackAndTracksTaps() throws Exception {
		IconView v = icon("{\"html\":\"<a href='http://lp.example/'>i</a>\"}", "received");
		assertEquals("<a href='http://lp.example/'>i</a>", page(v));
		// The constructor's media, spot 2 and slot 1 come back as symbol, space_no and slot.
		assertTrue(s.requests(ICON).get(0).contains("?symbol=MEDIA&space_no=2&slot=1&"));
		// A mediation answer whose adapter class cannot be found: with an html field the view
		// falls back to it, and without one it reports failure and adds no WebView.
		String med = "\"adtype\":\"med\",\"med\":{\"id\":1,\"class\":\"NoSuchAdapter\"}";
		assertEquals("<p>f</p>", page(icon("{" + med + ",\"html\":\"<p>f</p>\"}", "received")));
		assertEquals(null, page(icon("{" + med + "}", "failed")));

		// The first tap of the week goes through the tracking redirect, the next one straight.
		WebView wv = (WebView) v.layout.getChildAt(0);
		String link = "http://lp.example/";
		List<Intent> sent = new ArrayList<Intent>();
		for (int i = 1; i <= 2; i++) {
			// An effectively final copy of the loop counter for the lambda.
			final int taps = i;
			// true means the view handled the link itself rather than letting the WebView
			// navigate.
			assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
			waitFor(() -> {
				Intent n = shadowOf(activity).getNextStartedActivity();
				// Drains the next started intent into sent, then stops once sent holds one intent
				// per tap; add runs only when an intent was found, because of short-circuit
				// evaluation.
				return (n != null && sent.add(n)) || sent.size() == taps;
			});
		}
		String tracked = sent.get(0).getDataString();
		assertTrue(tracked, tracked.startsWith("https://tr.sdk.example/rd?uid_type=google&uid="));
		assertTrue(tracked, tracked.contains("&app_id=MEDIA&spot_no=2&"));
		// The landing link is carried URL-encoded as the last parameter, r.
		assertTrue(tracked, tracked.endsWith("&r=" + URLEncoder.encode(link, "UTF-8")));
		assertEquals(link, sent.get(1).getDataString());
	}

	@Test
	public void rtbViewFromSpotSettingsShowsAdAndReloadsWhileAttached() throws Exception {
		// The spot settings name one RTB network with a 30-second interval, so AdstirView builds
		// an RtbView child for it.
		s.answer("api.sdk.example/sc/", 200, "{\"width\":320,\"height\":50,"
				+ "\"networks\":[{\"class\":\"RTBAdapter\",\"params\":{\"interval\":\"30\"}}]}");
		s.answer(RTB, 200, "<p>rtb</p>");
		AdstirView v = new AdstirView(activity, "APP", 5);
		activity.setContentView(v);
		// Waits for both the child and its loaded page, since the child can exist before its
		// answer arrives.
		waitFor(() -> v.getChildCount() == 1 && page((RtbView) v.getChildAt(0)) != null);
		assertEquals("<p>rtb</p>", page((RtbView) v.getChildAt(0)));
		assertTrue(s.requests(RTB).get(0).startsWith("http://" + RTB + "?app_id=APP&ad_spot_no=5&"));

		// Advancing the main looper 30 s fires the scheduled reload; the second request is then
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> s.requests(RTB).size() == 2);

		// Once removed, it loads no more.
		activity.setContentView(new View(activity));
		// 60 s of looper time plus a short real sleep give any leftover reload a chance to show,
		// yet the count must stay at two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(300);
		assertEquals(2, s.requests(RTB).size());
	}

}
