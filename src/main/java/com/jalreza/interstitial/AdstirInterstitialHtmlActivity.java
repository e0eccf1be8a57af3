/*
 * Takes everything from its starting intent: the HTML, the media id and spot number used when
 * sending links, the impression beacon URLs, and the id of the interstitial object to notify.
 * onCreate builds a black full-screen layout holding the page and a close button. On a first
 * creation it fires the beacons on a worker thread and broadcasts SHOW. onDestroy broadcasts CLOSE
 * when the activity is finishing. Both broadcasts stay within this app's package and carry the
 * class id alongside the action.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.util.ArrayList;

/**
 * Shows the HTML put by AdstirInterstitialHtmlAd.show() full screen, with a close button. It
 * tells that object of SHOW and CLOSE by a broadcast carrying its THIS_CLASS_ID.
 */
public class AdstirInterstitialHtmlActivity extends Activity {
	private static final int BEACON_TIMEOUT = 10;

	/**
	 * Read in onCreate and sent with every broadcast; it is null if the intent did not carry it.
	 */
	private String classId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is called later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		final String mediaId = intent.getStringExtra(AdstirInterstitialHtmlAd.MEDIA_ID);
		// 0 when the intent has no spot number.
		final int spotNo = intent.getIntExtra(AdstirInterstitialHtmlAd.SPOT_NO, 0);
		String html = intent.getStringExtra(AdstirInterstitialHtmlAd.HTML);
		classId = intent.getStringExtra(AdstirInterstitialHtmlAd.THIS_CLASS_ID);
		ArrayList<String> beacons = intent.getStringArrayListExtra(AdstirInterstitialHtmlAd.BEACONS);

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A followed link leaves the ad for the browser, through the tracking redirect.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The media id and spot number go with the link. Returning true keeps the page
				// from navigating by itself.
				com.jalreza.common.Intent.send(AdstirInterstitialHtmlActivity.this, Intent.ACTION_VIEW, url, null, mediaId, spotNo);
				return true;
			}
		});
		// With no base URL, relative links in the page have no server to resolve against.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView close = new TextView(this);
		close.setText("\u00d7");
		close.setTextSize(28);
		close.setTextColor(Color.WHITE);
		close.setBackgroundColor(Color.argb(160, 0, 0, 0));
		close.setGravity(Gravity.CENTER);
		// The description is also what findViewsWithText matches, which is how RunExample finds
		// this button.
		close.setContentDescription("close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 40 dp converted to pixels, truncated rather than rounded: at density 1.5 this gives 60.
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		layout.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.TOP));
		setContentView(layout);

		// A re-created activity (a rotation) was already shown and counted.
		if (savedInstanceState == null) {
			sendImpressions(beacons);
			sendAction(AdstirInterstitialHtmlAd.InterstitialHtmlAction.SHOW);
		}
	}

	/**
	 * The back key finishes too. Only a finishing activity sends CLOSE, not one re-created.
	 */
	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			sendAction(AdstirInterstitialHtmlAd.InterstitialHtmlAction.CLOSE);
		}
		super.onDestroy();
	}

	private void sendAction(AdstirInterstitialHtmlAd.InterstitialHtmlAction action) {
		Log.d("AdstirInterstitialHtmlActivity::" + action);
		Intent i = new Intent(AdstirInterstitialHtmlAd.ADSTIR_INTERSTITIAL_HTML_ACTION);
		// Setting the package keeps the broadcast inside this app.
		i.setPackage(getPackageName());
		i.putExtra(AdstirInterstitialHtmlAd.THIS_CLASS_ID, classId);
		i.putExtra(AdstirInterstitialHtmlAd.ADSTIR_INTERSTITIAL_HTML_ACTION, action);
		sendBroadcast(i);
	}

	private void sendImpressions(final ArrayList<String> beacons) {
		if (beacons == null || beacons.isEmpty()) { return; }
		// Taken here on the main thread, before the worker starts, because the user agent can only
		// be read there.
		final String userAgent = Http.getUA(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Beacons are sent one after another; a beacon that fails is not retried.
				for (String beacon : beacons) {
					Log.d("Impression beacon: " + beacon);
					Http.getHttp(beacon, BEACON_TIMEOUT, userAgent);
				}
			}
		}).start();
	}
}
