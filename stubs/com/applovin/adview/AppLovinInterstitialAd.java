/*
 * Stand-in for the AppLovin SDK's AppLovinInterstitialAd: makes an interstitial dialog.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd
{
	public static AppLovinInterstitialAdDialog create(final AppLovinSdk sdk, final Activity activity)
	{
		// The activity is ignored in this stub, unlike AppLovin, whose dialog is shown over it.
		return new AppLovinInterstitialAdDialog(sdk);
	}
}
