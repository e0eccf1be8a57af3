/*
 * Adds reward and reward-canceled callbacks, each keyed by spot number, to the interstitial
 * callbacks.
 */
package com.jalreza.videoreward;

import com.jalreza.interstitial.AdstirInterstitialListener;

public interface AdstirVideoRewardListener extends AdstirInterstitialListener {
	@Override
	public void onFinished(int spot_no);
	public void onReward(int spot_no);
	public void onRewardCanceled(int spot_no);
}
