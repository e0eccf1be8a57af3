/*
 * Stand-in for Google Mobile Ads' AdSize: a banner size in dp, the standard ones or any other.
 */
package com.google.android.gms.ads;

/**
 * No getWidth or getHeight here, unlike Google Mobile Ads' AdSize.
 */
public final class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	public AdSize(final int width, final int height)
	{
		this.width = width;
		this.height = height;
	}
}
