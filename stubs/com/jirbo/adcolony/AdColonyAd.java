/*
 * Stand-in for the AdColony SDK's AdColonyAd: how an ad's attempt to show ended.
 */
package com.jirbo.adcolony;

public class AdColonyAd
{
	static final int SHOWN = 1;
	static final int SKIPPED = 2;
	static final int NO_FILL = 3;

	/** 0 until the attempt has finished. */
	int outcome = 0;

	public boolean shown()
	{
		return outcome == SHOWN;
	}

	public boolean notShown()
	{
		return outcome == NO_FILL;
	}

	public boolean skipped()
	{
		return outcome == SKIPPED;
	}

	public boolean noFill()
	{
		return outcome == NO_FILL;
	}

	/** No confirmation is asked before a view here, so none is canceled. */
	public boolean canceled()
	{
		return false;
	}
}
