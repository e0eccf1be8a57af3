/*
 * Stand-in for the AdMob mediation API's AdSize: the size in dp that a custom event is asked to
 * fill.
 */
package com.google.ads;

public class AdSize
{
	private final int width;
	private final int height;

	public AdSize(final int width, final int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
