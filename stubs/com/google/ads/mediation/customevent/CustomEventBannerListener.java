/*
 * Stand-in for the AdMob mediation API's CustomEventBannerListener: how a banner custom event
 * hands AdMob mediation its view or tells it that no ad came.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener
{
	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
