/*
 * Drives one ad view's load cycle. start, called when the window becomes visible, raises the run
 * number and calls load. load gets the advertising id through GooglePlayId, then builds the URL
 * and fetches the body inside that callback. It posts result back to the main thread, tagged with
 * the run it began with. result ignores stale runs, reports to the listener, shows or clears the
 * page, and schedules the next load after interval seconds. stop, on hiding or detaching, raises
 * the run number and removes pending posts, so nothing from the old run survives.
 */
package com.jalreza.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;

/**
 * Ad view that loads the body of getUrl while it is shown in a window, turns it into a page with
 * makeHTML and shows that page in a WebView in layout. Links followed in the page go to sendIntent.
 * With an interval above 0, the next load comes that many seconds after each result.
 */
public abstract class BaseAdView extends FrameLayout {
	private static final int TIMEOUT = 10;
	// default 60sec
	private static final long DEFAULT_INTERVAL = 60;

	/** Holds the ad: the WebView, or the views that subclasses add. */
	protected FrameLayout layout;
	/** Sent with the request by subclasses that read it. */
	protected Location location = null;

	/**
	 * Bound to the main looper; posted results and reload timers run there. stop clears every
	 * pending post on it at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private WebView webView;
	private AdListener listener;
	private long interval = DEFAULT_INTERVAL;
	private boolean center = false;
	/**
	 * True between start and stop; only the synchronized start and stop change it.
	 */
	private boolean isStart = false;
	// Raised by each start and stop, so a result or timer of an earlier run is dropped.
	private volatile int run = 0;
	/**
	 * User agent sent with every request. It is fetched on the first start and stays null if that
	 * attempt fails.
	 */
	private String ua;

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseAdView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		layout = new FrameLayout(context);
		addView(layout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/** Seconds between loads; 0 (or less) loads once per start. */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	public boolean isCenter() {
		return this.center;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Activity切り替えやApplication切り替えを検出
		if (visibility == VISIBLE) {
			start();
		} else {
			stop();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 画面から削除された
		stop();

		super.onDetachedFromWindow();
	}

	/**
	 * Starts loading; a second start while started does nothing.
	 */
	protected synchronized void start() {
		if (this.isStart) {
			return;
		}
		this.isStart = true;
		// Captured for this run and carried by load, result and the timer. For example, start
		// makes run 1, stop makes it 2, and a body tagged 1 that arrives later is dropped.
		final int r = ++this.run;
		Log.d("start");
		if (ua == null) {
			try {
				// Only possible on the main thread; elsewhere the request goes without it.
				ua = Http.getUA(getContext());
			} catch (Exception e) {
				Log.d(e);
			}
		}
		load(r);
	}

	/**
	 * Stops loading and reloading. The page shown stays.
	 */
	protected synchronized void stop() {
		Log.d("stop");
		this.isStart = false;
		this.run++;
		// Removes every pending post on this handler, including a posted result and the reload
		// timer. A fetch already under way is caught by the run check in result instead.
		handler.removeCallbacksAndMessages(null);
	}

	private void load(final int r) {
		GooglePlayId.getGooglePlayId(getContext(), new GooglePlayId.GooglePlayIdListenner() {
			@Override
			public void returnGooglePlayId(String gid) {
				String url = null;
				try {
					// An exception from getUrl is treated like a null URL, which reports
					// INVALID_REQUEST.
					url = getUrl(gid);
				} catch (Exception e) {
					Log.e(e);
				}
				final String u = url;
				// No request is made without a URL.
				final String body = (url == null) ? null : Http.getHttp(url, TIMEOUT, ua);
				// Hands over to the main thread, because result touches views and the listener.
				handler.post(new Runnable() {
					@Override
					public void run() {
						result(r, u, body);
					}
				});
			}
		});
	}

	private void result(final int r, String url, String body) {
		// A result from a stopped or restarted run is dropped without calling the listener or
		// scheduling a reload.
		if (r != this.run) {
			return;
		}
		if (url == null || body == null) {
			// A null URL means the request could not be built; a URL with no body means the
			// request went unanswered.
			AdErrorCode code = (url == null) ? AdErrorCode.INVALID_REQUEST : AdErrorCode.NETWORK_ERROR;
			Log.e("ad load error " + code);
			if (listener != null) {
				listener.onError(this, code);
			}
		} else {
			String html = makeHTML(body);
			if (html == null) {
				Log.i("no ad");
				if (listener != null) {
					listener.onFailed(this);
				}
			} else {
				// An empty page means an adapter shows the ad, so the old page goes.
				if (html.length() == 0) {
					removeWebView();
				} else {
					showPage(url, html);
				}
				if (listener != null) {
					listener.onReceived(this);
				}
			}
		}
		// The listener may have stopped the view.
		if (r == this.run && interval > 0) {
			// A reload is scheduled whatever the outcome, error included. For example, an interval
			// of 60 posts the next load 60000 ms after this result. Because it is queued on
			// handler, stop cancels it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (r == BaseAdView.this.run) {
						// The reload keeps the same run number, so its result still counts as
						// current.
						load(r);
					}
				}
			}, interval * 1000);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showPage(String url, String html) {
		// The WebView is made once and reused for later pages. Its gravity is set only here, so a
		// setCenter call after the first page leaves the placement as it was.
		if (webView == null) {
			webView = new WebView(getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String link) {
					// Followed links open outside; a link that could not be sent loads in place.
					return sendIntent(link, android.content.Intent.ACTION_VIEW);
				}
			});
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = isCenter() ? (Gravity.CENTER_HORIZONTAL | Gravity.TOP) : (Gravity.LEFT | Gravity.TOP);
			layout.addView(webView, lp);
		}
		// Relative links in the page resolve against the ad's URL.
		webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
	}

	/**
	 * Removes and destroys the WebView, so the next page builds a fresh one.
	 */
	private void removeWebView() {
		if (webView != null) {
			layout.removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * The request URL, built off the main thread. gid is the advertising id or null.
	 */
	protected abstract String getUrl(String gid);

	/**
	 * Called on the main thread with the answer. Returns the page to show, "" when the ad is shown
	 * otherwise, or null for no ad. A blank answer is no ad.
	 */
	protected String makeHTML(String body) {
		if (body == null || body.trim().length() == 0) {
			return null;
		}
		return body;
	}

	/**
	 * Opens a link followed in the page. Returns false if it could not be sent.
	 */
	protected boolean sendIntent(String url, String action) {
		// Always returns true, so in this class the WebView never loads a followed link itself; a
		// subclass that returns false lets it load.
		Intent.send(getContext(), action, url, null);
		return true;
	}
}
