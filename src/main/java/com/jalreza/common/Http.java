/*
 * Builds SDK endpoint URLs and query strings and performs GET or form-encoded POST requests that
 * block up to a timeout. getHttp and getHttpPost run an HttpRunnable on a new thread, wait for it
 * up to the timeout, then return whatever response it has stored. The runnable opens the
 * connection, applies timeouts, user agent and POST body, and reads the whole body as UTF-8 text.
 * The static TEST flag selects the domain used by the endpoint methods, and getUA caches the
 * WebView user agent after its first call.
 */
package com.jalreza.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class Http
{
	private Http()
	{
		// noop.
	}

	public static final String ADSTIR_REPORT()
	{
		// TEST is read on every call, so changing it switches the endpoints returned from then on.
		if (TEST)
			return ADSTIR_TEST_DOMAIN + "report/";
		else
			return ADSTIR_DOMAIN + "report/";
	}

	public static final String ADSTIR_SDKCONFIG()
	{
		if (TEST)
			return ADSTIR_TEST_DOMAIN + "sc/";
		else
			return ADSTIR_DOMAIN + "sc/";
	}

	public static final String ADSTIR_INTER()
	{
		if (TEST)
			return ADSTIR_TEST_DOMAIN + "inter/";
		else
			return ADSTIR_DOMAIN + "inter/";
	}

	public static boolean TEST = false;

	public static final String ADSTIR_DOMAIN = "http://api.sdk.example/";
	public static final String ADSTIR_TEST_DOMAIN = "http://test.sdk.example/sdk/";

	public static String encodeURIComponent(final String str)
	{
		String rtn = null;

		try {
            // URLEncoder produces form encoding, and the replacements turn it into JavaScript
            // encodeURIComponent style. A '+' for a space becomes %20, and ( ) ' ! ~ stay literal.
            // For example, "a b(c)" becomes "a+b%28c%29" and then "a%20b(c)".
            rtn = URLEncoder.encode(str, "UTF-8")
                    .replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\+", "%20").replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            rtn = str;
        }

        return rtn;
    }

    public static String makeURL(final String url, final Map<String, String> param)
    {
    	boolean first = true;

    	// If the base URL already has a query, parameters are joined with '&' from the start. For
    	// example, "a?x=1" with {y=2} gives "a?x=1&y=2", while "a" gives "a?y=2". Parameter order
    	// follows the map's iteration order.
    	if (url.contains("?"))
    		first = false;

    	StringBuilder sb = new StringBuilder();
    	sb.append(url);

    	for (Map.Entry<String, String> kv : param.entrySet()) {
    		if (first) {
    			sb.append("?");
    			first = false;
    		} else {
    			sb.append("&");
    		}

    		sb.append(Http.encodeURIComponent(kv.getKey()));
    		sb.append("=");
    		sb.append(Http.encodeURIComponent(kv.getValue()));
    	}

    	return sb.toString();
    }

    private static String uaString = null;

    public static String getUA(final Context context)
    {
    	// Only the first call creates a WebView to read its default user agent. Later calls return
    	// the cached string and ignore their context.
    	if (uaString == null) {
    		final android.webkit.WebView webView = new android.webkit.WebView(context);
    		uaString = webView.getSettings().getUserAgentString();
    	}

    	return uaString;
    }

    public static String getHttp(final String url, final int timeoutSecond, final String userAgent)
    {
    	try {
	    	final HttpRunnable httpRun = new HttpRunnable(url, timeoutSecond, userAgent);
	    	final Thread thread = new Thread(httpRun);
	    	thread.start();
	    	// Waits at most timeoutSecond seconds, and a value of 0 waits without limit. If the
	    	// request is still running when the wait ends, the response read here is still null.
	    	thread.join(timeoutSecond * 1000);
	    	return httpRun.getResponse();
    	}
    	catch (InterruptedException e) {
    		// An interrupted wait returns null.
    		return null;
    	}
    }

    /**
     * data is written as-is as the request body, so the caller must already have it form-encoded.
     */
    public static String getHttpPost(final String url, final int timeoutSecond, final String userAgent, final String data)
    {
    	try {
	    	final HttpRunnable httpRun = new HttpRunnable(url, timeoutSecond, userAgent, data);
	    	final Thread thread = new Thread(httpRun);
	    	thread.start();
	    	thread.join(timeoutSecond * 1000);
	    	return httpRun.getResponse();
    	}
    	catch (InterruptedException e) {
    		return null;
    	}
    }

    private static class HttpRunnable implements Runnable
    {
    	private final String url;
    	private final int timeoutSecond;
    	private final String ua;
    	private final boolean post;
    	private final String data;

    	private String response;

    	public HttpRunnable(final String url, final int timeoutSecond, final String ua)
    	{
    		this.url = url;
    		this.timeoutSecond = timeoutSecond;
    		this.ua = ua;

    		this.post = false;
    		this.data = null;
    	}

    	public HttpRunnable(final String url, final int timeoutSecond, final String ua, final String data)
    	{
    		this.url = url;
    		this.timeoutSecond = timeoutSecond;
    		this.ua = ua;

    		this.post = true;
    		this.data = data;
    	}

    	@Override
    	public void run()
    	{
    		BufferedReader br = null;
    		String ret = null;
    		try {
    			URL urlValue = new URL(url);
    			URLConnection conn = urlValue.openConnection();
    			// Connect and read timeouts are each timeoutSecond, applied separately from the
    			// join wait in the callers.
    			conn.setConnectTimeout(timeoutSecond * 1000);
    			conn.setReadTimeout(timeoutSecond * 1000);

    			// Only HTTP(S) connections get the user agent and POST setup; other URL schemes
    			// are simply read.
    			if (conn instanceof HttpURLConnection) {
    				HttpURLConnection httpconn = (HttpURLConnection) conn;
    				if (ua != null)
    					httpconn.setRequestProperty("User-Agent", ua);
                    if (this.post) {
                        httpconn.setRequestMethod("POST");
                        httpconn.setDoOutput(true);
                        httpconn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        final OutputStream st = httpconn.getOutputStream();
                        final OutputStreamWriter r = new OutputStreamWriter(st);
                        r.write(data);
                        r.close();
                        st.close();
                    }
    			}

    			// Every line gets a trailing "\n", so a non-empty body always ends with a newline
    			// and CRLF line endings become "\n".
    			br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
    			final StringBuffer buf = new StringBuffer();
    			String str = "";
    			while ((str = br.readLine()) != null) {
    				buf.append(str);
    				buf.append("\n");
    			}
    			ret = buf.toString();
    		} catch (Exception e) {
    			Log.e("URL: " + url);
    			Log.e(e);
    		} finally {
    			try {
    				if (br != null)
    					br.close();
    			} catch (IOException ioe)
    			{
    				// ignore.
    			}
    		}

    		this.response = ret;
    	}

    	public String getResponse()
    	{
    		return this.response;
    	}
    }
}
