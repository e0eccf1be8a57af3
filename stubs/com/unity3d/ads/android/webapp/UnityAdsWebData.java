/*
 * Stand-in for the Unity Ads SDK's UnityAdsWebData: the zones come with the game's fetched ads.
 */
package com.unity3d.ads.android.webapp;

import com.unity3d.ads.android.UnityAds;
import com.unity3d.ads.android.zone.UnityAdsZoneManager;

public class UnityAdsWebData
{
	/** Null until the game's ads are fetched. */
	public static UnityAdsZoneManager getZoneManager()
	{
		return UnityAds.canShow() ? new UnityAdsZoneManager() : null;
	}
}
