/*
 * Stand-in for the maio SDK's MaioAdsListener.
 */
package jp.maio.sdk.android;

public interface MaioAdsListener
{
	void onInitialized();

	void didChangeCanShow(String zoneId, boolean newValue);

	void onOpenAd(String zoneId);

	void onStartedAd(String zoneId);

	void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

	void onCloseAd(String zoneId);

	void onClickAd(String zoneId);

	void onFailed(FailNotificationReason reason, String zoneId);
}
