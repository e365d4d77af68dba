/*
 * Stands in for Yahoo Finance's servers for tests and the start class (AppStart): the setting that
 * routes the app's https requests for Yahoo's hosts (*.yahoo.com) to the running YahooServer as
 * http://127.0.0.1:<port><path and query>, the original host passed in the header X-Yahoo-Host.
 * Other hosts and protocols keep the JDK's own handlers. Installed once per JVM; the running server's
 * port is kept in a system property, so every class loader's copy (Robolectric sandboxes) shares it.
 */
package yahoo.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class YahooRouting implements URLStreamHandlerFactory {

	static final String PORT_PROPERTY = "yahoo.standin.port";
	static final String HOST_HEADER = "X-Yahoo-Host";
	private static final String INSTALLED_PROPERTY = "yahoo.standin.routing";
	/** Characters a request target may carry as they are; the rest are percent-encoded. */
	private static final String URI_CHARS = "-._~!$&'()*+,;=:@/?%";

	/** A URL made before the factory is set: it holds the JDK's https handler. */
	private final URL jdkHttps;

	private YahooRouting(URL jdkHttps) {
		this.jdkHttps = jdkHttps;
	}

	static void install() throws MalformedURLException {
		if (System.getProperty(INSTALLED_PROPERTY) != null) {
			return;
		}
		URL jdkHttps = new URL("https://localhost/");
		URL.setURLStreamHandlerFactory(new YahooRouting(jdkHttps));
		System.setProperty(INSTALLED_PROPERTY, "installed");
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return "https".equalsIgnoreCase(protocol) ? new Handler() : null;
	}

	private static boolean isYahoo(String host) {
		String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
		return h.equals("yahoo.com") || h.endsWith(".yahoo.com");
	}

	/** Percent-encodes what the server's request parsing refuses (e.g. "^" of "^DJI", spaces). */
	private static String escape(String file) {
		StringBuilder sb = new StringBuilder();
		for (byte b : file.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c < 0x80 && (Character.isLetterOrDigit(c) || URI_CHARS.indexOf(c) >= 0)) {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}

	private final class Handler extends URLStreamHandler {

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, null);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
			if (!isYahoo(u.getHost())) {
				URL jdk = new URL(jdkHttps, u.toExternalForm());
				return proxy == null ? jdk.openConnection() : jdk.openConnection(proxy);
			}
			String port = System.getProperty(PORT_PROPERTY);
			if (port == null) {
				return new RefusedConnection(u);
			}
			String file = u.getFile().isEmpty() ? "/" : u.getFile();
			URLConnection c = new URL("http://127.0.0.1:" + port + escape(file)).openConnection(Proxy.NO_PROXY);
			c.setRequestProperty(HOST_HEADER, u.getHost().toLowerCase(Locale.ROOT));
			return c;
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}

	/** A Yahoo request while no stand-in runs: refused, as an unreachable host's would be. */
	private static final class RefusedConnection extends HttpURLConnection {

		RefusedConnection(URL u) {
			super(u);
		}

		@Override
		public void connect() throws IOException {
			throw new ConnectException("Connection refused: " + url.getHost());
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return null;
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}
}
