/*
 * Stand-in for the nend SDK's NendAdListener: what a NendAdView tells about its load and taps.
 */
package net.nend.android;

public interface NendAdListener
{
	void onReceiveAd(NendAdView adView);

	void onFailedToReceiveAd(NendAdView adView);

	void onClick(NendAdView adView);

	void onDismissScreen(NendAdView adView);
}
