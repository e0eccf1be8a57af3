/*
 * Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog: it gets its ad when made (ready
 * to display when the SDK key is well-formed); show() plays it once, as AppLovinSdk.play does.
 */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog
{
	private AppLovinAd ad;
	private boolean showing = false;
	private AppLovinAdVideoPlaybackListener playbackListener;
	private AppLovinAdDisplayListener displayListener;
	private AppLovinAdClickListener clickListener;

	AppLovinInterstitialAdDialog(final AppLovinSdk sdk)
	{
		ad = sdk.newAd();
	}

	public boolean isAdReadyToDisplay()
	{
		return ad != null;
	}

	public boolean isShowing()
	{
		return showing;
	}

	public void setAdVideoPlaybackListener(final AppLovinAdVideoPlaybackListener listener)
	{
		playbackListener = listener;
	}

	public void setAdDisplayListener(final AppLovinAdDisplayListener listener)
	{
		displayListener = listener;
	}

	public void setAdClickListener(final AppLovinAdClickListener listener)
	{
		clickListener = listener;
	}

	public void show()
	{
		if (ad == null || showing)
			return;
		showing = true;
		AppLovinSdk.play(ad, null, playbackListener, displayListener, clickListener, () -> showing = false);
		ad = null;
	}
}
