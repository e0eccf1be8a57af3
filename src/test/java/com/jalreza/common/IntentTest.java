/*
 * Intent.send starts an activity for a link. An http link with a media id and a positive spot
 * goes, on the first send, through the tracking redirect, which carries a device id, the media and
 * the spot, with the link as r. The same link sent again opens directly. A market link, a null
 * media id or spot 0 opens as given, and a MIME type passed in stays on the intent.
 */
package com.jalreza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentTest
{
	private static final String VIEW = android.content.Intent.ACTION_VIEW;
	private static final String LP = "http://lp.example/a?b=1";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstTapOfTheWeekGoesThroughTheTracker() throws Exception
	{
		// The tracked intent is started some time after send returns, so nextStarted polls for it.
		Intent.send(app, VIEW, LP, null, "MEDIA-1", 2);
		final android.content.Intent first = nextStarted();
		final Uri u = first.getData();
		assertEquals("https://tr.sdk.example/rd", u.getScheme() + "://" + u.getHost() + u.getPath());
		assertEquals("google", u.getQueryParameter("uid_type"));
		assertFalse(u.getQueryParameter("uid").isEmpty());
		assertEquals("MEDIA-1", u.getQueryParameter("app_id"));
		assertEquals("2", u.getQueryParameter("spot_no"));
		assertEquals(LP, u.getQueryParameter("r"));
		// Started from the application, the intent carries FLAG_ACTIVITY_NEW_TASK and no other
		// flag.
		assertEquals(android.content.Intent.FLAG_ACTIVITY_NEW_TASK, first.getFlags());

		Intent.send(app, VIEW, LP, null, "MEDIA-1", 2);
		// A second send of the same link skips the tracker.
		assertEquals(LP, nextStarted().getDataString());
	}

	@Test
	public void otherLinksOpenAsGiven()
	{
		Intent.send(app, VIEW, "market://details?id=x", null, "MEDIA-1", 2);
		assertEquals("market://details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
		Intent.send(app, VIEW, LP, "text/html", null, 2);
		final android.content.Intent noMedia = shadowOf(app).getNextStartedActivity();
		assertEquals(LP, noMedia.getDataString());
		assertEquals("text/html", noMedia.getType());
		Intent.send(app, VIEW, LP, null, "MEDIA-1", 0);
		assertEquals(LP, shadowOf(app).getNextStartedActivity().getDataString());
		// The three sends above started exactly three activities, with nothing queued later.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private android.content.Intent nextStarted() throws InterruptedException
	{
		// Polls up to 200 times 50 ms apart, about 10 s, because the tracked intent arrives after
		// send returns.
		for (int i = 0; i < 200; i++) {
			final android.content.Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(50);
		}
		// Always fails here with the message, so the return below is never reached.
		assertNotNull("no activity started", null);
		return null;
	}
}
