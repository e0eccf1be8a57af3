/*
 * Stand-in for the AMoAd SDK's AMoAdView: a banner view for an ad spot id (sid). A request with a
 * sid shows a colored banner and reports didReceiveAd; one without reports
 * didFailToReceiveAdWithError, each on the main looper. While rotating it requests a fresh ad
 * every minute.
 */
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AMoAdView extends View
{
	private static final long ROTATION_MILLIS = 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String sid;
	private AdCallback callback;
	private final Runnable rotation = new Runnable() {
		@Override
		public void run()
		{
			requestFreshAd();
			handler.postDelayed(this, ROTATION_MILLIS);
		}
	};

	public AMoAdView(final Context context)
	{
		super(context);
	}

	public void setSid(final String sid)
	{
		this.sid = sid;
	}

	public void setCallback(final AdCallback callback)
	{
		this.callback = callback;
	}

	public void requestFreshAd()
	{
		final boolean ok = sid != null && sid.trim().length() > 0;
		handler.post(() -> {
			if (ok)
				setBackgroundColor(0xffe8743b);
			if (callback == null)
				return;
			if (ok)
				callback.didReceiveAd();
			else
				callback.didFailToReceiveAdWithError();
		});
	}

	public void startRotation()
	{
		handler.removeCallbacks(rotation);
		handler.postDelayed(rotation, ROTATION_MILLIS);
	}

	public void stopRotation()
	{
		handler.removeCallbacks(rotation);
	}
}
