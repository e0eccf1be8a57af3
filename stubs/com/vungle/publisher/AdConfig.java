/*
 * Stand-in for the Vungle SDK's AdConfig: how an ad is played. The stand-in plays every ad the
 * same way, so it only keeps the settings.
 */
package com.vungle.publisher;

public class AdConfig
{
	private boolean immersiveMode;
	private String placement;
	private boolean incentivized;
	private boolean backButtonImmediatelyEnabled;

	public void setImmersiveMode(final boolean immersiveMode)
	{
		this.immersiveMode = immersiveMode;
	}

	public void setPlacement(final String placement)
	{
		this.placement = placement;
	}

	public void setIncentivized(final boolean incentivized)
	{
		this.incentivized = incentivized;
	}

	public void setBackButtonImmediatelyEnabled(final boolean enabled)
	{
		this.backButtonImmediatelyEnabled = enabled;
	}
}
