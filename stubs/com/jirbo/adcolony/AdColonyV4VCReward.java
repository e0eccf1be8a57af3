/*
 * Stand-in for the AdColony SDK's AdColonyV4VCReward: whether a V4VC view earned its reward.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward
{
	private final boolean success;

	AdColonyV4VCReward(final boolean success)
	{
		this.success = success;
	}

	public boolean success()
	{
		return success;
	}
}
