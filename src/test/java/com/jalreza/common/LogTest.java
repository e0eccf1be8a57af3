/*
 * Log's level filter is checked: messages below the current level are dropped, the Exception
 * overload included, and a change of level affects only later calls. Each message is written under
 * the AdSdk tag with a leading <...> prefix, which is stripped before comparing. @After puts the
 * level back to INFO because it is shared static state.
 */
package com.jalreza.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest
{
	@After
	public void restore()
	{
		Log.setLogLevel(android.util.Log.INFO);
	}

	@Test
	public void levelHidesLowerMessages()
	{
		Log.setLogLevel(android.util.Log.WARN);
		Log.d("d1");
		Log.i("i1");
		Log.i(new Exception("i1"));
		Log.w("w1");
		Log.e("e1");
		Log.setLogLevel(android.util.Log.DEBUG);
		Log.d("d2");
		Log.v("v2");
		Log.setLogLevel(android.util.Log.ERROR);
		Log.w("w3");
		Log.e("e3");

		final List<String> shown = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdk"))
			shown.add(item.msg.replaceFirst("^<[^>]*> ", ""));
		// WARN keeps w1 and e1; DEBUG lets d2 through but not v2, as VERBOSE is lower; ERROR drops
		// w3.
		assertEquals(List.of("w1", "e1", "d2", "e3"), shown);
	}
}
