/*
 * Opens a URL through an Android intent, optionally rewriting http(s) links into a tracking
 * redirect. The six-argument send asks GooglePlayId for the encrypted advertising ID. When the ID
 * arrives, on GooglePlayId's worker thread after send has returned, it builds the redirect with
 * trackUrlGenerate and delegates to the basic send. trackUrlGenerate stores the last tracking time
 * in shared preferences, so the redirect is produced at most once per week.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class Intent
{
	private Intent()
	{
	}

	public static final void send(final Context context,
								  final String action,
								  final String url, final String mime)
	{
		try {
			final android.content.Intent i = new android.content.Intent(action);
			if (mime == null)
				i.setData(Uri.parse(url));
			else
				i.setDataAndType(Uri.parse(url), mime);
			// NEW_TASK is needed for startActivity to work from a non-Activity context such as the
			// application context.
			i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(i);
		} catch (Exception e) {
			Log.d(e);
		}
	}

	public static final void send(final Context context,
								  final String action,
								  final String url, final String mime, final String mediaId, final int spotNo)
	{
		// Non-web URLs, a missing media ID or a spot number below 1 skip tracking and open the URL
		// directly.
		if (url == null
			|| !(url.startsWith("http://") || url.startsWith("https://"))) {
			send(context, action, url, mime);
			return;
		}

		if (mediaId == null
			|| !(spotNo >= 1)) {
			send(context, action, url, mime);
			return;
		}

		GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {
			@Override
			public void returnGooglePlayId(String advertiseId) {
				// Without an advertising ID, the original URL is opened unchanged.
				if (advertiseId == null) {
					send(context, action, url, mime);
					return;
				}

				final String r = trackUrlGenerate(context, url, mediaId, spotNo, advertiseId);
				send(context, action, r, mime);
			}
		});
	}

	private static final int MAX_URL_LENGTH = 2048;
	private static final String TIMESTAMP_LAST_TRACK = "adstir_timestamp_last_track";
	private static final String TIMESTAMP = "timestamp";

	public static String trackUrlGenerate(final Context context,
										  final String url,
										  final String mediaId, final int spotNo,
										  final String gid)
	{
		// user will send once a week.
		final long now = System.currentTimeMillis();
		final SharedPreferences pref
			= context.getSharedPreferences(TIMESTAMP_LAST_TRACK, Context.MODE_PRIVATE);
		final long timestamp = pref.getLong(TIMESTAMP, 0L);
		// With no stored time the default 0 makes the gap huge, so the first call tracks. Any call
		// within seven days of the last tracked one returns url unchanged.
		if (now - timestamp <= DateUtils.WEEK_IN_MILLIS)
			return url;

		String r = "";

		try {
			// cb is a fresh random number on each call, so no two generated links share it. The
			// original URL is encoded as the r parameter.
			r = String.format(Locale.getDefault(), TRACK_POINT_URL_FORMAT,
							  "google",
							  URLEncoder.encode(gid, "UTF-8"),
							  URLEncoder.encode(mediaId, "UTF-8"),
							  spotNo,
							  new Random().nextInt(Integer.MAX_VALUE - 1),
							  URLEncoder.encode(url, "UTF-8"));
		} catch (Exception e) {
			Log.e(e);
			return url;
		}

		// An over-long link returns the original URL without saving the time, so the next click
		// tries tracking again.
		if (r.length() > MAX_URL_LENGTH)
			return url;

		Log.d(r);

		// Save last send time.
		pref.edit().putLong(TIMESTAMP, now).commit();

		return r;
	}

	private static final String TRACK_POINT_URL_FORMAT =
		"https://tr.sdk.example/rd" +
		"?uid_type=%s" +
		"&uid=%s" +
		"&app_id=%s" +
		"&spot_no=%d" +
		"&cb=%d" +
		"&r=%s";
}
