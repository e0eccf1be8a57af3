/*
 * Stand-in for the InMobi SDK's InMobi entry point: initialize(context, appId) is kept only as
 * the call an app makes first; the stand-in's banners load from their own app id.
 */
package com.inmobi.commons;

import android.content.Context;

public final class InMobi
{
	private InMobi()
	{
	}

	/**
	 * Does nothing here; the InMobi SDK sets itself up for the app id in this call.
	 */
	public static void initialize(final Context context, final String appId)
	{
	}
}
