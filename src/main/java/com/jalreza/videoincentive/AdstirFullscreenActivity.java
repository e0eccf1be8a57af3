/*
 * onCreate reads the video and settings from the intent, then builds a black FrameLayout holding
 * the VideoView and a close button, setting the video path only after every listener is
 * registered. The first preparation starts checker, which polls the position every CHECK_INTERVAL
 * ms and passes it to track; completion flushes the points not yet reached, fires COMPLETED and
 * reports the reward. The started and completed flags are shared by every callback and lifecycle
 * method to decide whether to pause, resume, allow back or report a lost reward. All tracking goes
 * through request on a fresh thread, so no callback waits on the network.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd.IncentivizedVideoAction;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * This activity plays the cached video full screen, requests its tracking URLs and shows the
 * companion at the end. It reports to AdstirIncentivizedVideoAd by broadcasts carrying THIS_CLASS_ID.
 */
public class AdstirFullscreenActivity extends Activity {

	// seconds for each tracking request
	private final static int TIMEOUT = 10;
	// milliseconds between checks of the playing position
	private final static int CHECK_INTERVAL = 250;

	/**
	 * Set once in onCreate from the intent; the other methods read video without a null check, so
	 * onCreate must receive it.
	 */
	private AdstirVideo video;
	/**
	 * Echoed in every broadcast under THIS_CLASS_ID.
	 */
	private String classId;
	private String mediaId;
	private int spotNo;
	/**
	 * closable shows the close button and allows back from the start; clickable attaches the
	 * handler that opens video.getClick().
	 */
	private boolean closable;
	private boolean clickable;
	private String userAgent;

	private FrameLayout layout;
	private VideoView videoView;
	private TextView closeButton;
	/**
	 * Created along with the activity, so checker runs on the main thread, where the VideoView is
	 * queried.
	 */
	private Handler handler = new Handler();

	// playing state
	private boolean started = false;
	private boolean completed = false;
	/**
	 * Playback position in ms, saved by onPause and sought back to by onResume.
	 */
	private int position = 0;
	/**
	 * Media events that track has already requested; AdstirMediaEvent does not override equals, so
	 * entries compare by identity and each position event is requested at most once.
	 */
	private HashSet<AdstirMediaEvent> fired = new HashSet<AdstirMediaEvent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		video = (AdstirVideo) intent.getSerializableExtra(AdstirVideo.ADSTIR_VIDEO);
		classId = intent.getStringExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID);
		mediaId = intent.getStringExtra(AdstirIncentivizedVideoAd.MEDIA_ID);
		spotNo = intent.getIntExtra(AdstirIncentivizedVideoAd.SPOT_NO, 0);
		closable = intent.getBooleanExtra(AdstirIncentivizedVideoAd.CLOSABLE, false);
		clickable = intent.getBooleanExtra(AdstirIncentivizedVideoAd.CLICKABLE, false);
		userAgent = Http.getUA(getApplicationContext());

		layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);

		videoView = new VideoView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		layout.addView(videoView, lp);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
				// Only the first preparation reports STARTED, requests impressions, fires START
				// and starts the checker; later preparations just start playback.
				if (!started) {
					started = true;
					broadcast(IncentivizedVideoAction.STARTED, false);
					request(video.getImplessionUrls());
					fire(MediaTrackEvent.START);
					handler.post(checker);
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Keeps COMPLETED and INCENTIVIZED true from being reported twice.
				if (completed) {
					return;
				}
				completed = true;
				// The points that the last check did not reach are passed at the end.
				int duration = videoView.getDuration();
				// Example: if the checker last saw 14900 of 20000 ms, THIRD_QUARTILE at 15000 is
				// requested here.
				track(duration, duration);
				fire(MediaTrackEvent.COMPLETED);
				broadcast(IncentivizedVideoAction.COMPLETED, false);
				// INCENTIVIZED true is sent only here; onDestroy sends false while completed is
				// still false.
				broadcast(IncentivizedVideoAction.INCENTIVIZED, true);
				showCompanion();
				closeButton.setVisibility(View.VISIBLE);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// A video that can't be played is not watched: no completion follows.
				request(video.getErrorUrls());
				// finish leads to onDestroy, which reports INCENTIVIZED false because completed
				// stays false; returning true keeps the player from also calling the completion
				// listener.
				finish();
				return true;
			}
		});
		if (clickable) {
			videoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored when there is no click URL; otherwise the URL is opened
					// with the media id and spot, and the CLICK card events are requested.
					if (video.getClick() != null) {
						com.jalreza.common.Intent.send(getApplicationContext(), Intent.ACTION_VIEW, video.getClick(), null,
								mediaId, spotNo);
						fire(CardTrackEvent.CLICK);
					}
				}
			});
		}

		closeButton = new TextView(this);
		closeButton.setText("\u00d7");
		closeButton.setTextSize(32);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setPadding(24, 0, 24, 0);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A closable ad can be closed at any time, another one once the video has ended.
		closeButton.setVisibility(closable ? View.VISIBLE : View.GONE);
		layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setContentView(layout);

		Log.d("Play: " + video.getMediaFile());
		videoView.setVideoPath(video.getMediaFile());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SHOW and HIDE are sent on every resume and pause, including the first resume before
		// playback.
		broadcast(IncentivizedVideoAction.SHOW, false);
		// Before the first preparation there is no position to restore, and after completion the
		// companion is on screen, so only a started, unfinished video seeks back and plays.
		if (started && !completed) {
			fire(MediaTrackEvent.RESUME);
			videoView.seekTo(position);
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		if (started && !completed) {
			position = videoView.getCurrentPosition();
			videoView.pause();
			fire(MediaTrackEvent.PAUSE);
		}
		broadcast(IncentivizedVideoAction.HIDE, false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The checker is removed first so it stops polling a VideoView whose playback is being
		// stopped.
		handler.removeCallbacks(checker);
		videoView.stopPlayback();
		// Leaving before completion, by the close button, back or an error, reports the reward as
		// not earned before DESTORY is sent.
		if (!completed) {
			broadcast(IncentivizedVideoAction.INCENTIVIZED, false);
		}
		broadcast(IncentivizedVideoAction.DESTORY, false);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a non-closable video is still playing, matching its hidden close
		// button.
		if (closable || completed) {
			super.onBackPressed();
		}
	}

	// checks the playing position until the video ends
	private Runnable checker = new Runnable() {
		@Override
		public void run() {
			// Once the video has completed, the checker ends by not posting itself again.
			if (completed) {
				return;
			}
			// A paused or preparing video is skipped, but polling continues.
			if (videoView.isPlaying()) {
				track(videoView.getCurrentPosition(), videoView.getDuration());
			}
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	// requests the quartile, midpoint and progress events that position (ms) has passed
	private void track(int position, int duration) {
		// With no events, or a zero or negative duration, nothing is requested.
		if (video.getMediaEvents() == null || duration <= 0) {
			return;
		}
		for (AdstirMediaEvent event : video.getMediaEvents()) {
			int at;
			if (event.getName() == MediaTrackEvent.FIRST_QUARTILE) {
				at = duration / 4;
			} else if (event.getName() == MediaTrackEvent.MID_POINT) {
				at = duration / 2;
			} else if (event.getName() == MediaTrackEvent.THIRD_QUARTILE) {
				// Division comes first: a 10 ms video gives 10 / 4 * 3 = 6, not 7, while a 20000
				// ms video gives 5000, 10000 and 15000 for the three points.
				at = duration / 4 * 3;
			} else if (event.getName() == MediaTrackEvent.PROGRESS) {
				// The offset is in seconds and must be an Integer; an offset of 5 becomes 5000 ms.
				at = ((Integer) event.getParams().get("offset")) * 1000;
			} else {
				// Kinds fired by lifecycle, such as START or PAUSE, are left to fire.
				continue;
			}
			// fired.add is evaluated only after the position check, so an event is marked only
			// once the position has reached it.
			if (position >= at && fired.add(event)) {
				request(event.getUrls());
			}
		}
	}

	/**
	 * Requests every event with this name and keeps no record of past firing, so PAUSE and RESUME
	 * repeat on each pause and resume.
	 */
	private void fire(MediaTrackEvent name) {
		if (video.getMediaEvents() == null) {
			return;
		}
		for (AdstirMediaEvent event : video.getMediaEvents()) {
			if (event.getName() == name) {
				request(event.getUrls());
			}
		}
	}

	/**
	 * Same for card events, so CLICK repeats on every tap.
	 */
	private void fire(CardTrackEvent name) {
		if (video.getCardEvents() == null) {
			return;
		}
		for (AdstirCardEvent event : video.getCardEvents()) {
			if (event.getName() == name) {
				request(event.getUrls());
			}
		}
	}

	private void showCompanion() {
		// Without a companion, the finished video view stays on screen with the close button.
		if (!video.hasCompanion()) {
			return;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A URL companion is loaded directly; otherwise the HTML is loaded as UTF-8 with a null
		// base URL.
		if (video.isCompanionUrl()) {
			webView.loadUrl(video.getCompanionUrl());
		} else {
			webView.loadDataWithBaseURL(null, video.getCompanionHTML(), "text/html", "UTF-8", null);
		}
		// Hiding the video leaves the companion as the full-screen content.
		videoView.setVisibility(View.GONE);
		// under the close button
		layout.addView(webView, layout.indexOfChild(closeButton), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		fire(CardTrackEvent.CREATIVE_VIEW);
	}

	// requests the tracking URLs off the main thread
	private void request(final ArrayList<String> urls) {
		// A null or empty list starts no thread.
		if (urls == null || urls.isEmpty()) {
			return;
		}
		// Each call gets its own thread, which requests its URLs in order with a limit of TIMEOUT
		// seconds each, so a slow URL delays only the URLs after it in the same list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					Log.d("Tracking: " + url);
					Http.getHttp(url, TIMEOUT, userAgent);
				}
			}
		}).start();
	}

	// tells AdstirIncentivizedVideoAd what happened
	private void broadcast(IncentivizedVideoAction action, boolean result) {
		Intent intent = new Intent(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION);
		// Restricted to this app's package, so only receivers in the app get it.
		intent.setPackage(getPackageName());
		intent.putExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID, classId);
		intent.putExtra(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION, action);
		// The result carries meaning for INCENTIVIZED; every other action sends false.
		intent.putExtra(AdstirIncentivizedVideoAd.INCENTIVIZED_VIDEO_ACTION_RESULT, result);
		sendBroadcast(intent);
	}
}
