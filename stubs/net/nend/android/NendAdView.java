/*
 * Stand-in for the nend SDK's NendAdView: a banner view for a spot id and api key. A load with a
 * positive spot id and an api key shows a colored banner and reports onReceiveAd, otherwise
 * onFailedToReceiveAd, on the main looper.
 */
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NendAdView extends View
{
	private final int spotId;
	private final String apiKey;
	private NendAdListener listener;

	public NendAdView(final Context context, final int spotId, final String apiKey)
	{
		super(context);
		this.spotId = spotId;
		this.apiKey = apiKey;
	}

	public void setListener(final NendAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		final boolean ok = spotId > 0 && apiKey != null && apiKey.trim().length() > 0;
		// The outcome rests only on the spot id and api key, and no ad is requested over the
		// network as in nend.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (ok)
				setBackgroundColor(0xff27ae60);
			if (listener == null)
				return;
			if (ok)
				listener.onReceiveAd(NendAdView.this);
			else
				listener.onFailedToReceiveAd(NendAdView.this);
		});
	}
}
