/*
 * A reward-video ad built on AdstirInterstitial. The static init must run first to choose the
 * endpoint set, the user agent and the initial media id, and each instance is then bound to one
 * spot. Callbacks come from two sources, the incentivized video ad through aivaListener and
 * mediation adapters through getAdapterListener. Both feed the same onLoad, onStart, onReward and
 * onFinished handlers, which forward to the AdstirVideoRewardListener with the spot number.
 */
package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialException;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;

public class AdstirVideoReward extends AdstirInterstitial{
	/**
	 * Read only inside init, so changing it after init has no effect until init runs again; it
	 * indexes EndPoint's sets.
	 */
	public static int TEST = EndPoint.PRODUCTION;
	/**
	 * Static and shared by all instances; set it before init, because both init and getDist read
	 * it.
	 */
	protected static String userId;
	/**
	 * Passed to getDistReceiveUrl as the list of supported formats.
	 */
	protected static String supports = "vrm,vr";
	protected AdstirVideoRewardListener listener;
	
	protected AdstirVideoRewardStaticParams staticParams = new AdstirVideoRewardStaticParams();
	
	@Override
	protected String getClassType() {
		return AdstirVideoRewardStaticParams.TYPE;
	}
	
	/**
	 * リワード広告用の初期化
	 * @param activity
	 * @param mediaId
	 * @param spotNos
	 */
	public static void init(final Activity activity, final String mediaId, int[] spotNos) {
		Log.d("AdstirVideoReward::init");
		endPoint = EndPoint.change(TEST);
		
		userAgent = Http.getUA(activity.getApplicationContext());
		
		// The constructor compares against this value, so an instance created before init, or with
		// another media id, throws.
		initialMediaId = mediaId;
		
		initRequest(activity, mediaId, spotNos, new AdstirVideoRewardStaticParams(), getMediaUserID());
	}
	
	/**
	 * Bridges incentivized-video callbacks. Unlike the adapter path, onIncentivized(true) calls
	 * onReward without calling incentive() first.
	 */
	protected AdstirIncentivizedVideoAdListener aivaListener = new AdstirIncentivizedVideoAdListener(){
		@Override
		public void onClose() {
			// Stored tracking URLs are sent on a background thread before the close reaches the
			// listener.
			hitStoredUrl();
			AdstirVideoReward.this.onClose();
		}

		@Override
		public void onFetched(AdstirIncentivizedVideoAd ad) {
			AdstirVideoReward.this.onLoad(spotNo);
		}

		@Override
		public void onFetchedFailed(AdstirVideoIncentivizedError error) {
			AdstirVideoReward.this.onFailed(spotNo);
		}

		@Override
		public void onHide() {
			// Hide and show map to pause and resume of the inherited state.
			AdstirVideoReward.this.pause();
		}

		@Override
		public void onIncentivized(boolean success) {
			if(success) {
				AdstirVideoReward.this.onReward();
			} else {
				AdstirVideoReward.this.onRewardCanceled();
			}
		}

		@Override
		public void onShow() {
			AdstirVideoReward.this.resume();
			
		}

		@Override
		public void onVideoCompleted() {
			AdstirVideoReward.this.onFinished(new AdstirVideoRewardResult());
		}

		@Override
		public void onVideoStartFailed(AdstirVideoIncentivizedError error) {
			AdstirVideoReward.this.onStartFailed(spotNo);
		}

		@Override
		public void onVideoStarted() {
			// impression() is called before onStart reaches the listener.
			AdstirVideoReward.this.impression();
			AdstirVideoReward.this.onStart();
		}
	};
	
	public AdstirVideoReward(final Activity activity, String mediaId, int spotNo) throws AdstirInterstitialException {
		Log.d("Construct AdstirVideoReward");
		this.activity = activity;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		
		// A null mediaId throws NullPointerException here instead of the mismatch exception.
		if (!mediaId.equals(initialMediaId)) {
			throw new AdstirInterstitialException("Media Id is not match. Now you set MEDIA-ID " + mediaId + ". But init MEDIA-ID is " + initialMediaId);
		}
	}
	
	public AdstirVideoRewardListener getAdstirVideoRewardListener() {
		return getAdstirInterstitialListener();
	}
	
	public void setAdstirVideoRewardListener(AdstirVideoRewardListener listener) {
		this.listener = listener;
	}
	
	@Override
	public AdstirVideoRewardListener getAdstirInterstitialListener() {
		return listener;
	}
	
	@Override
	protected AdapterListener getAdapterListener() {
		// Created once on first use and reused for every adapter.
		if (adapterListener == null) { 
			adapterListener = new AdapterListener() {

				@Override
				public void onLoad(int spot_no) {
					AdstirVideoReward.this.onLoad(spot_no);
				}

				@Override
				public void onFailed(int spot_no) {
					AdstirVideoReward.this.onFailed(spot_no);
				}

				@Override
				public void onClicked() {
					AdstirVideoReward.this.transition();
				}

				@Override
				public void onFinished(AdstirVideoRewardResult result) {
					AdstirVideoReward.this.onFinished(result);
				}

				@Override
				public void onStart() {
					AdstirVideoReward.this.impression();
					AdstirVideoReward.this.onStart();
				}

				@Override
				public void onStartFailed(int spot_no) {
					AdstirVideoReward.this.onStartFailed(spot_no);
				}
				
				@Override
				public void onReward() {
					// Adapter rewards call incentive() first and then notify the listener.
					AdstirVideoReward.this.incentive();
					AdstirVideoReward.this.onReward();
				}

				@Override
				public void onRewardCanceled() {
					AdstirVideoReward.this.onRewardCanceled();
				}
				
				@Override
				public void onClose() {
					AdstirVideoReward.this.onClose();
				}
			};
		}
		return adapterListener;
	}
	
	protected void onFinished(AdstirVideoRewardResult result) {
		Log.d("isPlaying:false");
		// Both flags are cleared before the listener is notified, so the ad must be loaded again
		// before another show.
		isPlaying = false;
		canShow = false;
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		if (listener != null) {
			listener.onFinished(spotNo);
		}
	}
	
	protected void onReward() {
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		
		if (listener != null) {
			listener.onReward(spotNo);
		}
	}
	
	protected void onRewardCanceled() {
		AdstirVideoRewardListener listener = getAdstirVideoRewardListener();
		
		if (listener != null) {
			listener.onRewardCanceled(spotNo);
		}
	}
	
	public void showRewardVideo() {
		super.show();
	}
	
	@Override
	protected void getDist() {
		// The media user id is read on every request, so an id set after init applies to later
		// requests.
		String targetUrl = getDistReceiveUrl(supports,
                getMediaUserID());
		
		new AdstirInterstitial.GetDistTask(this.activity.getApplicationContext(), userAgent, TIMEOUT, AdstirVideoRewardStaticParams.TYPE) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Stored tracking URLs are flushed before each request.
				hitStoredUrl();
			}
			
			@Override
			protected void onPostExecute(AdStirHttpClient.AdStirHttpResponse response) {
				// Set before super.onPostExecute, so aivaL is already in place when the inherited
				// handling runs.
				aivaL = AdstirVideoReward.this.aivaListener;
				super.onPostExecute(response);
			}
		}.execute(targetUrl);
	}
	
	/**
	 * Runs on a new thread, so the tracking hits never block the caller. It passes the application
	 * context.
	 */
	private void hitStoredUrl() {
		// イベントトラッキング
		new Thread(new Runnable() {

			@Override
			public void run() {
				AdapterBase.hitStoredTrackUrl(AdstirVideoReward.this.activity.getApplicationContext());
			}
		}).start();
	}
	
	public static void setMediaUserID(String user_id) {
        userId = user_id;
    }
    
    public static String getMediaUserID() {
        return userId;
    }

}
