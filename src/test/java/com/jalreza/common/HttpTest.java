/*
 * Http's GET and POST helpers are run against the local AdServer, and makeURL's encoding is
 * compared with JavaScript's encodeURIComponent. The helpers return the body with each line ended
 * by a single \n, so CRLF becomes LF and a trailing newline is added, and they return null for a
 * path with no answer. makeURL joins parameters in map order and uses & when the base already has
 * a query.
 */
package com.jalreza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import adserver.AdServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	private AdServer server;

	@Before
	public void start() throws Exception
	{
		server = AdServer.start();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void getHttpReadsWhatTheServerAnswers()
	{
		server.answer("api.sdk.example/sc/", 200, "{\"a\":1}\r\nend");
		server.answer("tr.sdk.example/rd", 200, "ok");
		assertEquals("{\"a\":1}\nend\n", Http.getHttp(Http.ADSTIR_SDKCONFIG() + "?app_id=m", 5, "UA"));
		assertEquals("ok\n", Http.getHttp("https://tr.sdk.example/rd?x=1", 5, null));
		// No answer was set for this path, so getHttp yields null rather than throwing.
		assertNull(Http.getHttp("http://api.sdk.example/none", 5, null));
		assertEquals("ok\n", Http.getHttpPost("http://tr.sdk.example/rd", 5, "UA", "a=1&b=2"));
		assertEquals(List.of("http://api.sdk.example/sc/?app_id=m"), server.requests("api.sdk.example/sc/"));
		// Recorded URLs leave out the POST's form body, so the GET and the POST show in the order
		// they were sent.
		assertEquals(List.of("http://tr.sdk.example/rd?x=1", "http://tr.sdk.example/rd"), server.requests("tr.sdk.example/rd"));
	}

	@Test
	public void makeURLEncodesLikeEncodeURIComponent()
	{
		final Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("q", "a b(c)!'~*");
		param.put("k&", "x=y/\u00e9");
		// é becomes its two UTF-8 bytes %C3%A9, space becomes %20, and & and = are escaped so they
		// cannot split parameters; ( ) ! ' ~ * stay as they are.
		assertEquals("http://h/p?q=a%20b(c)!'~*&k%26=x%3Dy%2F%C3%A9", Http.makeURL("http://h/p", param));
		assertEquals("http://h/p?z=1&q=a%20b(c)!'~*&k%26=x%3Dy%2F%C3%A9", Http.makeURL("http://h/p?z=1", param));
	}
}
