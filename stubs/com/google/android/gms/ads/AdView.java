/*
 * Stand-in for Google Mobile Ads' AdView: a banner view that loads an ad for its ad unit id and
 * size. A load with an ad unit id and a size succeeds and the view shows a colored banner; one
 * without fails. The AdListener hears the outcome on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A plain View here, where Google Mobile Ads' AdView is a ViewGroup that holds the ad.
 */
public class AdView extends View
{
	private static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdSize adSize;
	private AdListener listener;

	public AdView(final Context context)
	{
		super(context);
	}

	public void setAdUnitId(final String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSize(final AdSize adSize)
	{
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdListener(final AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(final AdRequest request)
	{
		// A missing size or ad unit id is reported to the listener as a failed load here, whereas
		// Google Mobile Ads throws IllegalStateException from loadAd.
		final boolean ok = request != null && adSize != null
			&& adUnitId != null && adUnitId.trim().length() > 0;
		handler.post(() -> {
			if (ok)
				setBackgroundColor(0xff3f7fbf);
			if (listener == null)
				return;
			if (ok)
				listener.onAdLoaded();
			else
				listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
		});
	}

	/** Nothing refreshes in the background, so there is nothing to hold. */
	public void pause()
	{
	}

	/** Drops any outcome not yet delivered and the shown banner. */
	public void destroy()
	{
		handler.removeCallbacksAndMessages(null);
		listener = null;
		setBackground(null);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		final float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density + 0.5f), (int) (adSize.height * density + 0.5f));
	}
}
