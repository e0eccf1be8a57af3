/*
 * Wraps a single HttpURLConnection GET. The constructor keeps the URL, one timeout used for both
 * connect and read, and optional headers. get opens the connection, sets the headers, reads the
 * stream that matches the status, and returns the code and body as an AdStirHttpResponse. Any
 * exception is logged and gives null, and the connection is disconnected in every case.
 */
package com.jalreza.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One GET request with headers. get() gives the status code and body of any answer, an error
 * status included, and null when no answer came.
 */
public class AdStirHttpClient
{
	private final String url;
	/**
	 * Milliseconds, used for the connect timeout and the read timeout alike.
	 */
	private final int timeoutMillis;
	private final Map<String, String> headers;

	public AdStirHttpClient(final String url, final int timeoutMillis, final Map<String, String> headers)
	{
		this.url = url;
		this.timeoutMillis = timeoutMillis;
		this.headers = headers;
	}

	/**
	 * Blocks until the answer is read, so call it off the main thread. A 204 or any answer without
	 * a body gives an empty body.
	 */
	public AdStirHttpResponse get()
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			if (headers != null) {
				for (Map.Entry<String, String> kv : headers.entrySet()) {
					// Headers with a null value are skipped; a null map sends no extra headers.
					if (kv.getValue() != null)
						conn.setRequestProperty(kv.getKey(), kv.getValue());
				}
			}
			final int code = conn.getResponseCode();
			// Status 400 and above is read from the error stream, so the body of an error answer
			// is kept. That stream may be null, which leaves the body empty.
			final InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				final byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1)
					buf.write(b, 0, n);
				in.close();
			}
			// Decoded as UTF-8, whatever charset the answer declares.
			return new AdStirHttpResponse(code, buf.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("URL: " + url);
			Log.e(e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Immutable pair of a status code and a body.
	 */
	public static class AdStirHttpResponse
	{
		private final int responseCode;
		private final String responseBody;

		public AdStirHttpResponse(final int responseCode, final String responseBody)
		{
			this.responseCode = responseCode;
			this.responseBody = responseBody;
		}

		public int getResponseCode()
		{
			return responseCode;
		}

		public String getResponseBody()
		{
			return responseBody;
		}
	}
}
