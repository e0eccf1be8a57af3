/*
 * Tells whether the device has a connected active network. The reward tracking code uses it to
 * skip sending while offline.
 */
package com.jalreza.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network
{
	private Network()
	{
	}

	/**
	 * True when the active network is connected. Without the ConnectivityManager, or without the
	 * permission to ask it, the answer is false.
	 */
	public static boolean isConnected(final Context context)
	{
		try {
			final ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			final NetworkInfo info = cm.getActiveNetworkInfo();
			// A null active network means no network is up.
			return info != null && info.isConnected();
		} catch (Exception e) {
			Log.d(e);
			return false;
		}
	}
}
