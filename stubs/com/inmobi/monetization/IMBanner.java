/*
 * Stand-in for the InMobi SDK's IMBanner: a banner view for an app id and a size code (10, 11,
 * 12, 13 or 15) that requests its ad when loadBanner() is called. With an app id and a known size
 * it shows a colored banner and reports onBannerRequestSucceeded, otherwise onBannerRequestFailed
 * with INVALID_REQUEST, on the main looper.
 */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMBanner extends View
{
	private IMBannerListener listener;
	private final boolean ok;

	public IMBanner(final Activity activity, final String appId, final int adSize)
	{
		super(activity);
		ok = appId != null && appId.trim().length() > 0
			&& (adSize >= 10 && adSize <= 13 || adSize == 15);
	}

	public void loadBanner()
	{
		// The outcome rests only on the constructor's checks, and no request goes out as it does
		// in the InMobi SDK.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (ok)
				setBackgroundColor(0xff2c7fb8);
			if (listener == null)
				return;
			if (ok)
				listener.onBannerRequestSucceeded(IMBanner.this);
			else
				listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.INVALID_REQUEST);
		});
	}

	public void setIMBannerListener(final IMBannerListener listener)
	{
		this.listener = listener;
	}
}
