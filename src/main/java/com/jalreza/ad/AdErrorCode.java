package com.jalreza.ad;

/**
 * Why a load of a BaseAdView reported onError rather than onFailed.
 */
public enum AdErrorCode {
	/** No request URL could be built, e.g. the view's media or spot was missing. */
	INVALID_REQUEST,
	/** The request was sent but no answer came: no network, a timeout or an HTTP error. */
	NETWORK_ERROR
}
