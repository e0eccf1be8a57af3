/*
 * Checks whether this app's own manifest declares every given activity class name. It reads the
 * app's package info with activity details through PackageManager and matches each requested name
 * against the declared activity names.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AndroidManifest
{
	public static boolean hasActivities(final Context context, final String ... packageNames)
	{
		// Counts matches over all requested names, so the answer is true only when every requested
		// name matched. For example, ("a.B", "a.C") with only a.B declared gives 1 of 2, which is
		// false.
		int result = 0;

		final ActivityInfo[] ai = getActivities(context);

		// A null here means either the package lookup failed or no activities are declared. In
		// both cases the answer is false, even when no names were requested.
		if (ai == null)
			return false;

		for (int i = 0; i < packageNames.length; ++i) {
			for (int j = 0; j < ai.length; ++j) {
				final String name = ai[j].name;

				Log.d("Activity name:" + name);

				if (packageNames[i].equals(name))
					result += 1;
			}
		}

		return result == packageNames.length;
	}

	/**
	 * Returns this app's own declared activities. Returns null both when the package lookup fails
	 * and when there are none.
	 */
	public static ActivityInfo[] getActivities(final Context context)
	{
		final PackageManager pm = context.getPackageManager();
		ActivityInfo[] ai = null;

		try {
			final PackageInfo pi =
						pm.getPackageInfo(context.getPackageName(),
										  PackageManager.GET_ACTIVITIES);

			ai = pi.activities;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(e);
			return null;
		}

		if (ai == null || ai.length < 1)
			return null;
		else
			return ai;
	}
}
