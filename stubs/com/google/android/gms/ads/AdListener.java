/*
 * Stand-in for Google Mobile Ads' AdListener: what an AdView tells about its load.
 */
package com.google.android.gms.ads;

/**
 * Only load outcomes here; Google's AdListener also reports the ad opening, closing and leaving
 * the app.
 */
public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(final int errorCode)
	{
	}
}
