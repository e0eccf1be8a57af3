/*
 * Stand-in for the AMoAd SDK's AdCallback: the outcome of an AMoAdView request. The stand-in
 * always has an ad for a sid, so it never reports an empty one.
 */
package com.amoad;

public interface AdCallback
{
	void didReceiveAd();

	void didReceiveEmptyAd();

	void didFailToReceiveAdWithError();
}
