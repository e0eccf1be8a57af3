/*
 * Stand-in for the AdColony SDK's AdColonyV4VCAd, a rewarded video of one zone. show() plays it:
 * on the main looper the listener hears it started, the V4VC listeners hear the reward (a success
 * when watched to the end), and the listener hears the attempt finished. A zone with no ad
 * finishes at once, not shown.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd
{
	private final String zoneId;
	private AdColonyAdListener listener;

	public AdColonyV4VCAd(final String zoneId)
	{
		this.zoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(final AdColonyAdListener listener)
	{
		this.listener = listener;
		return this;
	}

	public void show()
	{
		// No video plays here: the outcome rests only on the zone's status and AdColony.skipView.
		final boolean available = "active".equals(AdColony.statusForZone(zoneId));
		final boolean skipped = AdColony.skipView;
		if (available) {
			AdColony.post(() -> {
				if (listener != null)
					listener.onAdColonyAdStarted(this);
			});
			AdColony.post(() -> AdColony.reward(!skipped));
		}
		AdColony.post(() -> {
			outcome = !available ? NO_FILL : skipped ? SKIPPED : SHOWN;
			if (listener != null)
				listener.onAdColonyAdAttemptFinished(this);
		});
	}
}
