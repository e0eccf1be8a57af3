/*
 * Stand-in for the maio SDK's FailNotificationReason: why the SDK failed.
 */
package jp.maio.sdk.android;

public enum FailNotificationReason
{
	/** The media id is empty or not known to the network. */
	UNKNOWN_MEDIA
}
