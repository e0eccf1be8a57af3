/*
 * Stand-in for the Vungle SDK's EventListener.
 */
package com.vungle.publisher;

public interface EventListener
{
	void onAdEnd(boolean wasCallToActionClicked);

	void onAdPlayableChanged(boolean isAdPlayable);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
