/*
 * Drives one rewarded video ad for an Activity. load hands the video's media URL to
 * AdstirVideoCache; once cacheCompleted stores the local path and reports onFetched, show packs
 * the video and display settings into an Intent for AdstirFullscreenActivity. Events from that
 * screen come back as broadcasts on one shared action, tagged with this instance's random classId,
 * and are relayed to the listener. The flags isDownloading, cacheCompleted, isShown and isRunning
 * fix the call order: load, wait for the fetch, show once, then load again for another showing.
 * destroy unregisters the receiver that the constructor registers.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.UUID;

import com.jalreza.common.Log;

/*
 * This class presents the incentive ad.
 */
public class AdstirIncentivizedVideoAd implements AdstirVideoCacheListener {

	// communicate key between AdstirFullscreenActivity and AdstirIncentivizedVideoAd
	protected final static String ADSTIR_INCENTIVIZED_VIDEO_ACTION = "ADSTIR_INCENTIVIZED_VIDEO_ACTION";
	/**
	 * Extra keys and the action string shared with the fullscreen screen. Both sides must use the
	 * same values, or the launch parameters and the returned events are lost.
	 */
	protected final static String INCENTIVIZED_VIDEO_ACTION_RESULT = "INCENTIVIZED_VIDEO_ACTION_RESULT";
	protected final static String THIS_CLASS_ID = "THIS_CLASS_ID";
	protected final static String MEDIA_ID = "MEDIA_ID";
	protected final static String SPOT_NO = "SPOT_NO";
	protected final static String CLOSABLE = "CLOSABLE";
	protected final static String CLICKABLE = "CLICKABLE";

	// message type between AdstirFullscreenActivity and AdstirIncentivizedVideoAd
	protected enum IncentivizedVideoAction {
		/**
		 * Sent as a Serializable extra under the action key. The receiver maps each value to one
		 * listener call, and DESTORY also ends the running state.
		 */
		STARTED, COMPLETED, SHOW, HIDE, INCENTIVIZED, DESTORY
	}

	// ad parameter
	private String mediaId;
	private int spotNo;
	private boolean closable;
	private boolean clickable;

	// class state
	private boolean cacheCompleted = false;
	/**
	 * Static, so one value is shared by every instance in the process.
	 */
	private static String userIdentifier;
	private boolean isRunning = false;
	private boolean isShown = false;
	private boolean isRegistered = false;
	private boolean isDownloading = false;
	/**
	 * A random value for each instance. It goes out with the launch Intent and is compared with
	 * each broadcast's THIS_CLASS_ID, so two ads alive at once do not see each other's events.
	 */
	private final String classId = UUID.randomUUID().toString();

	// parameters and reference
	private AdstirVideo video;
	private Activity activity;
	private AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener;

	public AdstirIncentivizedVideoAd(Activity act, String id, int spot) {
		Log.d("Construct AdstirIncentivizedVideoAd");

		activity = act;
		mediaId = id;
		spotNo = spot;

		// On API 33 and above the receiver is registered as not exported, so only broadcasts from
		// this app reach it. isRegistered lets destroy unregister it once.
		if (!isRegistered) {
			Log.d("Register the Broadcastreceiver.");
			IntentFilter filter = new IntentFilter();
			filter.addAction(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(broadcastReceiver, filter);
			}
			isRegistered = true;
		}
	}

	// ad unit and user identifier
	public static void setUserIdentifier(String userIdentifier) {
		AdstirIncentivizedVideoAd.userIdentifier = userIdentifier;
	}

	public static String getUserIdentifier() {
		return AdstirIncentivizedVideoAd.userIdentifier;
	}

	// download incentive video
	public void load(AdstirVideo vdo) {
		// A second load while a download is pending is dropped and the first video is kept. The
		// flag is cleared by cacheCompleted or cacheFailed.
		if (isDownloading) {
			return;
		}
		isDownloading = true;

		video = vdo;
		// A newly loaded video may be shown once again, after its own cache completes.
		isShown = false;
		cacheCompleted = false;
		// The result comes back to this object through cacheCompleted or cacheFailed.
		AdstirVideoCache.cache(activity, vdo.getMediaUrl(), this);
	}

	// start to display incentive video from AdstirFullscreenActivity
	public boolean show() {
		// Before the loaded video's cache has completed, or while a showing is still open, show
		// returns false without telling the listener. isRunning is cleared only by the DESTORY action.
		if (!cacheCompleted || isRunning) {
			Log.d("Cache is not completed.");
			return false;
		}

		// A video shows at most once per load. A second show on it reports INTERNAL_ERROR through
		// onVideoStartFailed.
		if (isShown) {
			Log.d("This video has been played.");
			if (adstirIncentivizedVideoAdListener != null) {
				adstirIncentivizedVideoAdListener.onVideoStartFailed(AdstirVideoIncentivizedError.INTERNAL_ERROR);
			}
			return false;
		}
		// Both flags are set before the launch, so a repeat call while the screen is opening is
		// refused.
		isRunning = true;
		isShown = true;

		try {
			Intent intent = new Intent(activity.getApplicationContext(), AdstirFullscreenActivity.class);

			// update beloning parameters
			AdstirMediaEventList mediaEvents = video.getMediaEvents();
			// updateBelongs runs on both event lists before the video is serialized into the
			// Intent, so the screen receives the updated lists.
			if (mediaEvents != null) {
				video.getMediaEvents().updateBelongs();
			}

			AdstirCardEventList cardEvents = video.getCardEvents();
			if (cardEvents != null) {
				video.getCardEvents().updateBelongs();
			}

			// send parameters
			intent.putExtra(AdstirVideo.ADSTIR_VIDEO, video);
			intent.putExtra(THIS_CLASS_ID, classId);
			intent.putExtra(MEDIA_ID, mediaId);
			intent.putExtra(SPOT_NO, spotNo);
			intent.putExtra(CLOSABLE, closable);
			intent.putExtra(CLICKABLE, clickable);

			activity.startActivity(intent);

			return true;
		} catch (ActivityNotFoundException e) {
			// When the screen is not declared, isShown stays true, so this video cannot be
			// retried. A new load is needed before show can succeed.
			isRunning = false;
			isShown = true;
			Log.e("There has no definition of AdstirFullscreenActivity. Please update the AndroidManifest.xml.");
			Log.e(e);
		}
		return false;
	}

	// stop receiving events by unregistering the broadcast receiver
	public void destroy() {
		if (isRegistered) {
			Log.d("Unregister the Broadcastreceiver.");
			activity.unregisterReceiver(broadcastReceiver);
			isRegistered = false;
		}
	}

	// set listener
	public void setAdstirIncentivizedVideoAdListener(AdstirIncentivizedVideoAdListener listener) {
		adstirIncentivizedVideoAdListener = listener;
	}

	// update whether the ad is clickable or not
	public void setClickable(boolean click) {
		clickable = click;
	}

	// update whether the ad is closable or not
	public void setClosable(boolean close) {
		closable = close;
	}

	// receive the incentive ad result from AdstirFullscreenActivity
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Action Received: " + ADSTIR_INCENTIVIZED_VIDEO_ACTION);
			if (intent.getAction().equals(ADSTIR_INCENTIVIZED_VIDEO_ACTION)) {
				String classId = intent.getStringExtra(THIS_CLASS_ID);
				// Broadcasts from every instance share one action, so the classId decides which
				// instance reacts. A mismatch is only logged.
				if (AdstirIncentivizedVideoAd.this.classId.equals(classId)) {
					Log.d("Class is matched: " + classId);
					IncentivizedVideoAction action = (IncentivizedVideoAction) intent
							.getSerializableExtra(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
					Log.d("Intent Received: " + action.toString());
					if (adstirIncentivizedVideoAdListener != null) {
						if (action == IncentivizedVideoAction.STARTED) {
							adstirIncentivizedVideoAdListener.onVideoStarted();
						} else if (action == IncentivizedVideoAction.COMPLETED) {
							adstirIncentivizedVideoAdListener.onVideoCompleted();
						} else if (action == IncentivizedVideoAction.SHOW) {
							adstirIncentivizedVideoAdListener.onShow();
						} else if (action == IncentivizedVideoAction.HIDE) {
							adstirIncentivizedVideoAdListener.onHide();
						} else if (action == IncentivizedVideoAction.INCENTIVIZED) {
							// A missing result extra counts as false.
							boolean result = intent.getBooleanExtra(INCENTIVIZED_VIDEO_ACTION_RESULT, false);
							adstirIncentivizedVideoAdListener.onIncentivized(result);
							Log.d("Incentivized: " + result);
						} else if (action == IncentivizedVideoAction.DESTORY) {
							adstirIncentivizedVideoAdListener.onClose();
							// Only this action clears isRunning, which lets show run again after a
							// new load.
							isRunning = false;
						}
					}
				} else {
					Log.d("Class is not matched: " + AdstirIncentivizedVideoAd.this.toString() + ":" + classId);
				}
			}
		}
	};

	@Override
	public void cacheCompleted(String path) {
		isDownloading = false;
		cacheCompleted = true;
		Log.d("cacheCompleted:" + path);
		// Stores the local cached path in the video, which show later serializes into the launch
		// Intent.
		video.setMediaFile(path);

		if (adstirIncentivizedVideoAdListener != null) {
			adstirIncentivizedVideoAdListener.onFetched(this);
		}
	}

	@Override
	public void cacheFailed(AdstirVideoIncentivizedError error) {
		isDownloading = false;

		if (adstirIncentivizedVideoAdListener != null) {
			Log.d("Failed to cache. Delete cache");
			// Before reporting the failure, this removes any file under this URL's cache name. It
			// happens only when a listener is set.
			AdstirVideoCache.deleteFile(activity, video.getMediaUrl());
			adstirIncentivizedVideoAdListener.onFetchedFailed(error);
		}
	}
}
