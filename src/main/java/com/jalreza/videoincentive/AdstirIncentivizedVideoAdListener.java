package com.jalreza.videoincentive;

/*
 * This is a listener that receives ad events.
 * You can change the behavior of the application by monitoring events.
 */
public interface AdstirIncentivizedVideoAdListener {

	/*
	 * This event occurs when ad has been fetched.
	 */
	void onFetched(AdstirIncentivizedVideoAd ad);

	/*
	 * This event occurs when fetching ad has been failed.
	 */
	void onFetchedFailed(AdstirVideoIncentivizedError error);

	/*
	 * This event occurs when the ad starts playing.
	 */
	void onVideoStarted();

	/*
	 * This event occurs when failing to start ad.
	 */
	void onVideoStartFailed(AdstirVideoIncentivizedError error);

	/*
	 * This event occurs when the ad stops playing.
	 */
	void onVideoCompleted();

	/*
	 * This event occurs when ad is shown on screen.
	 */
	void onShow();

	/*
	 * This event occurs when ad is hidden from screen.
	 */
	void onHide();

	/*
	 * This event occurs when ad is closed.
	 */
	void onClose();

	/*
	 * This event occurs when viewers watch the ad to the end.
	 */
	void onIncentivized(boolean result);
}
