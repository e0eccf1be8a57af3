/*
 * GooglePlayId is expected to hand its callback the advertising id run through encodeAES. The test
 * fetches that id itself on a worker thread and encodes it to compare, and a blocking queue
 * carries the callback's value back from whatever thread it runs on.
 */
package com.jalreza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIdTest
{
	@Test
	public void callbackGetsTheEncodedDeviceId() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// String.valueOf turns a null id into "null", so the queue, which rejects null elements,
		// always receives something.
		GooglePlayId.getGooglePlayId(context, gid -> got.add(String.valueOf(gid)));
		final String gid = got.poll(10, TimeUnit.SECONDS);

		final String[] deviceId = new String[1];
		// The id is read on a new thread because getAdvertisingIdInfo blocks; join waits up to 10
		// s.
		final Thread t = new Thread(() -> deviceId[0] = AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
		t.start();
		t.join(10000);
		assertEquals(GooglePlayId.encodeAES(deviceId[0]), gid);
		// A 36-character id gives 48 bytes of AES, 64 characters of URL-safe Base64.
		assertTrue(gid, gid.matches("[A-Za-z0-9_-]{64}"));
		// encodeAES maps null to null.
		assertNull(GooglePlayId.encodeAES(null));
	}
}
