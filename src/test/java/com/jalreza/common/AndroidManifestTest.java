/*
 * AndroidManifest.hasActivities is checked against the test application's manifest, which must
 * declare every name it is given for the result to be true.
 */
package com.jalreza.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidManifestTest
{
	@Test
	public void hasActivitiesReadsTheManifest()
	{
		final Context context = RuntimeEnvironment.getApplication();
		assertTrue(AndroidManifest.hasActivities(context,
			"com.jirbo.adcolony.AdColonyOverlay", "com.vungle.publisher.FullScreenAdActivity",
			"com.jalreza.interstitial.AdstirInterstitialActivity"));
		// One undeclared name among declared ones turns the result false.
		assertFalse(AndroidManifest.hasActivities(context,
			"com.jirbo.adcolony.AdColonyOverlay", "com.example.NotDeclaredActivity"));
	}
}
