/*
 * Tests AdstirNativeAd under Robolectric against a local AdServer. fetch() answers the ad
 * endpoint, which endpoint() reads from the private getEndPoint, and waits for the listener's
 * response or failure. The tests cover request parameters and the parsed URL form, the tag form
 * run in a hidden WebView, rejected answers, image and icon bytes from http and data URIs, and
 * binding a decoded bitmap to an ImageView. Every asynchronous result is collected with await(),
 * which polls a supplier while idling the main looper. The default Locale is saved and restored
 * around each test because one test changes it.
 */
package com.jalreza.nativead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import adserver.AdServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdstirNativeAdTest {
	private AdServer server;
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		locale = Locale.getDefault();
		server = AdServer.start();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		server.stop();
	}

	@Test
	public void urlFormAdIsRequestedReceivedImpressedAndClicked() throws Exception {
		// The locale parameter follows the default locale, ja here.
		Locale.setDefault(Locale.JAPAN);
		Application app = RuntimeEnvironment.getApplication();
		AdstirNativeAd ad = new AdstirNativeAd(app, "MEDIA-1", 3);
		ad.setSponsoredText("PR");
		ad.setImage(true);
		ad.setIcon(true);
		String cl = "http://click.test.example/c?x=1";
		// imp lists an empty URL between two real ones, and only the two real ones are expected to
		// be requested.
		AdstirNativeAdResponse r = (AdstirNativeAdResponse) fetch(ad, "{\"crtv\":{\"title\":\"T\",\"desc\":\"D\",\"cta\":\"Go\","
				+ "\"rate\":4.5,\"icon\":\"http://img.test.example/i.png\",\"img\":\"http://img.test.example/m.png\","
				+ "\"lp\":\"http://lp.test.example/\",\"imp\":[\"http://imp.test.example/a\",\"\",\"http://imp.test.example/b\"],"
				+ "\"cl\":\"" + cl + "\"}}");

		Uri req = Uri.parse(server.requests(endpoint()).get(0));
		assertEquals("MEDIA-1", req.getQueryParameter("app_id"));
		assertEquals("3", req.getQueryParameter("ad_spot_no"));
		assertEquals("ja", req.getQueryParameter("locale"));
		assertEquals("PR", req.getQueryParameter("native_pr_text"));
		assertEquals("1", req.getQueryParameter("native_img"));
		assertEquals("1", req.getQueryParameter("native_icon"));
		// Rating and title length were never set on the ad, so those parameters are absent from
		// the request.
		assertNull(req.getQueryParameter("native_rate"));
		assertNull(req.getQueryParameter("native_title_l"));

		assertEquals(Arrays.asList("T", "D", "Go", "http://img.test.example/i.png", "http://img.test.example/m.png", "http://lp.test.example/"),
				Arrays.asList(r.getTitle(), r.getDescription(), r.getCta(), r.getIcon(), r.getImage(), r.getLandingPageUrl()));
		assertEquals(4.5, r.getRating(), 0);

		r.impression();
		assertEquals(1, server.requests("imp.test.example/a").size());
		assertEquals(1, server.requests("imp.test.example/b").size());

		r.click();
		// click() opens the link by starting an activity, which is caught from the application's
		// shadow.
		Intent opened = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// Either cl itself or the weekly tracking redirect that ends in it.
		assertTrue(opened.getDataString(), Uri.decode(opened.getDataString()).endsWith(cl));
	}

	@Test
	public void tagFormRunsInHiddenWebViewUntilDestroyed() throws Exception {
		AdstirNativeAd ad = new AdstirNativeAd(RuntimeEnvironment.getApplication(), "MEDIA-1", 3);
		// Tag form: ext_h holds the HTML, and ext_imp_js and ext_cl_js hold the impression and
		// click scripts.
		AdstirNativeAdResponse r = (AdstirNativeAdResponse) fetch(ad,
				"{\"crtv\":{\"title\":\"T\",\"ext_h\":\"<div>ad</div>\",\"ext_imp_js\":\"imp()\",\"ext_cl_js\":\"clk()\"}}");
		assertEquals("T", r.getTitle());

		r.impression();
		// The page is loaded through the main looper, so the looper must be idled before the
		// WebView is inspected.
		ShadowLooper.idleMainLooper();
		WebView wv = hiddenWebView(r);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
		// The impression script is appended to the HTML inside a script tag.
		assertTrue(page.data, page.data.contains("<div>ad</div><script>imp()</script>"));
		assertTrue(wv.getSettings().getJavaScriptEnabled());

		r.click();
		ShadowLooper.idleMainLooper();
		// The click script runs as a javascript: URL wrapped in try/catch.
		assertEquals("javascript:try{clk()}catch(e){}", shadowOf(wv).getLastLoadedUrl());

		ad.destroy();
		assertTrue(shadowOf(wv).wasDestroyCalled());
	}

	@Test
	public void missingBadOrShapelessAnswerFails() throws Exception {
		AdstirNativeAd ad = new AdstirNativeAd(RuntimeEnvironment.getApplication(), "MEDIA-1", 3);
		// With no answer registered, the endpoint request fails.
		assertEquals("failed", fetch(ad, null));
		// Rejected bodies: empty, not JSON, no crtv, a crtv with only a title, an empty cl, and a
		// tag form without a click script.
		for (String body : new String[] { "", "not json", "{\"ad\":{}}", "{\"crtv\":{\"title\":\"T\"}}",
				"{\"crtv\":{\"imp\":[\"http://imp.test.example/a\"],\"cl\":\"\"}}",
				"{\"crtv\":{\"ext_h\":\"<div>ad</div>\",\"ext_imp_js\":\"imp()\"}}" }) {
			assertEquals(body, "failed", fetch(ad, body));
		}
	}

	@Test
	public void imageAndIconBytesComeFromHttpAndDataUris() throws Exception {
		byte[] png = png();
		server.answer("img.test.example/i.png", 200, png, "image/png");
		String b64 = java.util.Base64.getEncoder().encodeToString(png);
		AdstirNativeAd ad = new AdstirNativeAd(RuntimeEnvironment.getApplication(), "MEDIA-1", 3);
		AdstirNativeAdResponse r = (AdstirNativeAdResponse) fetch(ad, "{\"crtv\":{\"icon\":\"http://img.test.example/i.png\","
				+ "\"img\":\"data:image/png;base64," + b64 + "\",\"imp\":[],\"cl\":\"http://click.test.example/\"}}");
		// The icon comes over http and the image as a base64 data URI; both give back the same PNG
		// bytes.
		assertArrayEquals(png, (byte[]) bytes(r, false));
		assertArrayEquals(png, (byte[]) bytes(r, true));

		r = (AdstirNativeAdResponse) fetch(ad, "{\"crtv\":{\"icon\":\"data:text/plain;charset=UTF-8,hi\","
				+ "\"img\":\"http://img.test.example/missing.png\",\"imp\":[],\"cl\":\"http://click.test.example/\"}}");
		// A plain-text data URI gives its text as UTF-8 bytes. The image points at a path the
		// server has no answer for, so its load fails.
		assertArrayEquals("hi".getBytes("UTF-8"), (byte[]) bytes(r, false));
		assertEquals("failed", bytes(r, true));
	}

	@Test
	public void bindImageToImageViewSetsDecodedBitmap() throws Exception {
		server.answer("img.test.example/m.png", 200, png(), "image/png");
		AdstirNativeAd ad = new AdstirNativeAd(RuntimeEnvironment.getApplication(), "MEDIA-1", 3);
		AdstirNativeAdResponse r = (AdstirNativeAdResponse) fetch(ad, "{\"crtv\":{\"img\":\"http://img.test.example/m.png\","
				+ "\"imp\":[],\"cl\":\"http://click.test.example/\"}}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		r.bindImageToImageView(activity, view);
		Bitmap b = ((BitmapDrawable) await(view::getDrawable)).getBitmap();
		// 3 by 2 is the size png() draws, so it shows the served bytes were decoded.
		assertEquals(3, b.getWidth());
		assertEquals(2, b.getHeight());
	}

	/**
	 * A 3 by 2 ARGB bitmap compressed to PNG, small and with a size the bind test can check.
	 */
	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Gets one ad answered with body (none: 404); the response, or "failed". */
	private Object fetch(AdstirNativeAd ad, String body) throws Exception {
		if (body != null) {
			server.answer(endpoint(), 200, body);
		}
		AtomicReference<Object> result = new AtomicReference<Object>();
		ad.setListener(new AdstirNativeAdListener() {
			public void onReceive(AdstirNativeAdResponse response) {
				result.set(response);
			}
			public void onFailed() {
				result.set("failed");
			}
		});
		ad.getAd();
		// Returns null once the polls run out and neither callback has fired.
		return await(result::get);
	}

	/** The image's (or icon's) bytes, or "failed". */
	private static Object bytes(AdstirNativeAdResponse r, boolean image) throws Exception {
		AtomicReference<Object> result = new AtomicReference<Object>();
		if (image) {
			r.setOnLoadImageListener(new AdstirNativeAdResponse.AdstirLoadImageListener() {
				public void onLoad(byte[] bytes) {
					result.set(bytes);
				}
				public void onFailed() {
					result.set("failed");
				}
			});
			r.getImageAsBytes();
		} else {
			r.setOnLoadIconListener(new AdstirNativeAdResponse.AdstirLoadIconListener() {
				public void onLoad(byte[] bytes) {
					result.set(bytes);
				}
				public void onFailed() {
					result.set("failed");
				}
			});
			r.getIconAsBytes();
		}
		return await(result::get);
	}

	/** host/path of the code's own endpoint. */
	private static String endpoint() throws Exception {
		// Calls the private static getEndPoint, so the tests follow whatever URL the code
		// requests.
		Method m = AdstirNativeAd.class.getDeclaredMethod("getEndPoint");
		m.setAccessible(true);
		URI u = URI.create((String) m.invoke(null));
		return u.getHost() + u.getPath();
	}

	/** The tag form's hidden web view, held privately by the response. */
	private static WebView hiddenWebView(AdstirNativeAdResponse r) throws Exception {
		// The response's private listener field holds an object whose wv field is the WebView.
		// Both fields are read by name, so renaming either breaks this helper.
		Field f = AdstirNativeAdResponse.class.getDeclaredField("listener");
		f.setAccessible(true);
		Object run = f.get(r);
		Field wv = run.getClass().getDeclaredField("wv");
		wv.setAccessible(true);
		return (WebView) wv.get(run);
	}

	/** The first non-null value got within 15 s, running the main looper meanwhile. */
	private static <T> T await(Supplier<T> got) throws InterruptedException {
		T t = got.get();
		// 300 tries 50 ms apart make up the 15 s. The main looper is idled each time so that
		// posted callbacks run.
		for (int i = 0; i < 300 && t == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			t = got.get();
		}
		return t;
	}
}
