/*
 * Stand-in for the SDK's ad server, used by the tests and the example: a loopback HTTP server
 * that answers each host and path with the status and body its caller registered (404 for any
 * other), and keeps the URLs it was asked for. start() points the JVM's http proxy at it and
 * opens https:// URLs as http://, so the SDK's own hosts reach it unchanged.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer
{
	private final HttpServer server;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	private final List<String> requests = new ArrayList<String>();

	private AdServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server and sends every http:// and https:// request of this JVM to it. */
	public static AdServer start() throws IOException
	{
		final AdServer s = new AdServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException
				{
					return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// A factory set by an earlier start stays in force; it does the same.
		}
		return s;
	}

	/** Answers "host/path" (no query), e.g. "api.sdk.example/sc/", with this status and body. */
	public void answer(final String hostAndPath, final int status, final String body)
	{
		answer(hostAndPath, status, body.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	public void answer(final String hostAndPath, final int status, final byte[] body, final String contentType)
	{
		answers.put(hostAndPath, new Object[] { status, body, contentType });
	}

	/** The URLs asked for so far, in order, each as "http://host/path?query". */
	public synchronized List<String> requests()
	{
		return new ArrayList<String>(requests);
	}

	/** The URLs asked for so far whose "host/path" is this one. */
	public synchronized List<String> requests(final String hostAndPath)
	{
		final List<String> r = new ArrayList<String>();
		for (String url : requests)
			if (key(URI.create(url)).equals(hostAndPath))
				r.add(url);
		return r;
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String key(final URI uri)
	{
		return uri.getHost() + uri.getPath();
	}

	private void handle(final HttpExchange ex) throws IOException
	{
		URI uri = ex.getRequestURI();
		if (uri.getHost() == null)
			uri = URI.create("http://" + ex.getRequestHeaders().getFirst("Host") + uri.getRawPath()
							 + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		synchronized (this) {
			requests.add("http://" + uri.getHost() + uri.getRawPath()
						 + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		}
		ex.getRequestBody().readAllBytes();
		final Object[] a = answers.get(key(uri));
		final int status = a == null ? 404 : (Integer) a[0];
		final byte[] body = a == null ? new byte[0] : (byte[]) a[1];
		if (a != null)
			ex.getResponseHeaders().set("Content-Type", (String) a[2]);
		ex.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
