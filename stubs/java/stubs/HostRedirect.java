/*
 * Stands in for the internet's name lookup and TLS for the web services' hosts: a
 * URLStreamHandlerFactory, installed once per JVM, that sends http and https URLs of mapped hosts
 * to the local stand-in server (WebServices) over plain HTTP, the original host becoming the first
 * path segment (https://lrclib.net/api/get?x becomes http://127.0.0.1:port/lrclib.net/api/get?x).
 * Every other URL goes to the JDK's own handlers. Robolectric loads this class again in each
 * sandbox, so the installed flag and the host map live in System properties
 * ("stubs.redirect.installed", "stubs.host.<host>" = port); the connection handed back is a plain
 * HttpURLConnection, never an HttpsURLConnection.
 */
package stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class HostRedirect implements URLStreamHandlerFactory {

    /** URLs made before the factory is installed, so they carry the JDK's own handlers. */
    private final URL http, https;

    private HostRedirect() throws IOException {
        http = new URL("http://localhost/");
        https = new URL("https://localhost/");
    }

    /** Installs the factory unless some sandbox of this JVM already did, then maps the hosts. */
    public static synchronized void install(int port, String... hosts) {
        if (System.getProperty("stubs.redirect.installed") == null) {
            try { URL.setURLStreamHandlerFactory(new HostRedirect()); }
            catch (IOException e) { throw new IllegalStateException(e); }
            System.setProperty("stubs.redirect.installed", "true");
        }
        for (String h : hosts) System.setProperty("stubs.host." + h, String.valueOf(port));
    }

    /** Makes a mapped host refuse connections (false) or answer again (true). */
    public static void reachable(String host, boolean yes) {
        System.setProperty("stubs.host." + host, yes ? System.getProperty("stubs.web.port") : "1");
    }

    @Override public URLStreamHandler createURLStreamHandler(final String protocol) {
        if (!"http".equals(protocol) && !"https".equals(protocol)) return null;   // JDK default
        final URL base = "http".equals(protocol) ? http : https;
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return target(u).openConnection();
            }
            @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return target(u).openConnection(p);
            }
            @Override protected int getDefaultPort() { return base.getDefaultPort(); }
            /** The local URL for a mapped host, else the same URL on the JDK's handler. */
            private URL target(URL u) throws IOException {
                String port = System.getProperty("stubs.host." + u.getHost().toLowerCase());
                if (port == null) return new URL(base, u.toExternalForm());
                return new URL(http, "http://127.0.0.1:" + port + "/" + u.getHost().toLowerCase() + u.getFile());
            }
        };
    }
}
