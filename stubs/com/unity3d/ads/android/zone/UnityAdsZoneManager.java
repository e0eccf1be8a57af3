/*
 * Stand-in for the Unity Ads SDK's UnityAdsZoneManager: any well-formed (not empty) zone id names
 * a zone of the game.
 */
package com.unity3d.ads.android.zone;

public class UnityAdsZoneManager
{
	/** The zone, by its id, or null when there is no such zone. */
	public String getZone(final String zoneId)
	{
		// Gives back the id itself, a String, where Unity Ads returns a UnityAdsZone.
		return zoneId == null || zoneId.length() == 0 ? null : zoneId;
	}
}
