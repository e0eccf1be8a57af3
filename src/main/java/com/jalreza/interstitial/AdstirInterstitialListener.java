/*
 * Callbacks keyed by spot number for interstitial load, failure, close, start and finish events.
 */
package com.jalreza.interstitial;

public interface AdstirInterstitialListener {

	public void onLoad(int spotNo);
	
	public void onFailed(int spotNo);
	
	public void onClose(int spotNo);
	
	public void onStart(int spotNo);
	
	public void onStartFailed(int spotNo);
	
	public void onFinished(int spotNo);
}
