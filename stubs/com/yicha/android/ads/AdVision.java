/*
 * Stand-in for the AdVision SDK's AdVision view: AdStart(sid) shows a colored banner, on the main
 * looper, when the sid is given; without one the view stays empty. It reports nothing back.
 */
package com.yicha.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdVision extends View
{
	public AdVision(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void AdStart(final String sid)
	{
		if (sid == null || sid.trim().length() == 0)
			return;
		new Handler(Looper.getMainLooper()).post(() -> setBackgroundColor(0xff5fa55a));
	}
}
