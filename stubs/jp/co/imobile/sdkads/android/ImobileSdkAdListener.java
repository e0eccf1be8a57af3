/*
 * Stand-in for the i-mobile SDK's ImobileSdkAdListener.
 */
package jp.co.imobile.sdkads.android;

public interface ImobileSdkAdListener
{
	void onAdReadyCompleted();

	void onFailed(FailNotificationReason reason);

	void onAdShowCompleted();

	void onAdCliclkCompleted();

	void onAdCloseCompleted();

	void onDismissAdScreen();
}
