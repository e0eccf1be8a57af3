/*
 * Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial: preload() gets an ad on the
 * main looper (received when the SDK key is well-formed, else failed); show() plays it once, as
 * AppLovinSdk.play does, with its reward verified.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial
{
	/** The error code of a load that found no ad. */
	private static final int NO_AD = -1;

	private final AppLovinSdk sdk;
	private AppLovinAd ad;

	private AppLovinIncentivizedInterstitial(final AppLovinSdk sdk)
	{
		this.sdk = sdk;
	}

	public static AppLovinIncentivizedInterstitial create(final AppLovinSdk sdk)
	{
		return new AppLovinIncentivizedInterstitial(sdk);
	}

	public void preload(final AppLovinAdLoadListener listener)
	{
		AppLovinSdk.post(() -> {
			ad = sdk.newAd();
			if (ad != null)
				listener.adReceived(ad);
			else
				listener.failedToReceiveAd(NO_AD);
		});
	}

	public boolean isAdReadyToDisplay()
	{
		return ad != null;
	}

	public void show(final Activity activity, final AppLovinAdRewardListener reward,
					 final AppLovinAdVideoPlaybackListener playback, final AppLovinAdDisplayListener display,
					 final AppLovinAdClickListener click)
	{
		if (ad == null)
			return;
		AppLovinSdk.play(ad, reward, playback, display, click, () -> { });
		ad = null;
	}
}
