package com.jalreza.ad;

/**
 * Hears the result of each load of a BaseAdView, on the main thread.
 */
public interface AdListener {
	/** An ad was received and is shown, in the web view or by an adapter. */
	public void onReceived(BaseAdView ad);

	/** The server answered, but with no ad. */
	public void onFailed(BaseAdView ad);

	/** The request could not be made or was not answered. */
	public void onError(BaseAdView ad, AdErrorCode code);
}
