/*
 * Stand-in for the i-mobile SDK's FailNotificationReason: why a spot's ad failed.
 */
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason
{
	/** The spot's ids are missing or empty. */
	PARAM,
	/** No ad was ready to show. */
	NOT_READY,
	/** The ad could not be fetched: no network. */
	NETWORK_NOT_READY
}
