/*
 * Stand-in for the AdMob mediation API's CustomEventBanner: a banner custom event that AdMob
 * mediation asks for an ad with its server parameter, and destroys when done.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner
{
	void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
						 String serverParameter, AdSize adSize, MediationAdRequest request,
						 Object customEventExtra);

	void destroy();
}
