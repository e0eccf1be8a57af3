/*
 * Callback pair for a native ad request: onReceive carries the response, and onFailed carries
 * nothing.
 */
package com.jalreza.nativead;

/**
 * Hears the result of AdstirNativeAd.getAd(). Both methods are called on the request's worker
 * thread, not on the main thread.
 */
public interface AdstirNativeAdListener {
	public void onReceive(AdstirNativeAdResponse response);
	public void onFailed();
}
