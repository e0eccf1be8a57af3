/*
 * Callbacks for the HTML interstitial's fetch, show and close outcomes.
 */
package com.jalreza.interstitial;

public interface AdstirInterstitialHtmlAdListener {
	public void onFetched();
	public void onFetchedFailed();
	public void onShow();
	public void onShowFailed();
	public void onClose();
}
