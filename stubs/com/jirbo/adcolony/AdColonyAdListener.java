/*
 * Stand-in for the AdColony SDK's AdColonyAdListener: an ad started, and its attempt finished.
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener
{
	void onAdColonyAdStarted(AdColonyAd ad);

	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
