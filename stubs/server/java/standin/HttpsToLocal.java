/*
 * Stand-in network route for the app's servers, used by the start command and the tests: a
 * URLStreamHandlerFactory that handles https only and sends https://HOST/PATH?QUERY to the
 * stand-in server as http://127.0.0.1:PORT/HOST/PATH?QUERY. It returns null for every other
 * protocol, so plain http keeps Java's own handler. The connection returned is the JDK's own
 * HttpURLConnection, so callers set method and headers on it as usual.
 */
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class HttpsToLocal implements URLStreamHandlerFactory {

    /** Installs the factory once per JVM; the system property standin.factory marks the attempt. */
    public static void install() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.factory") != null) return;
            try {
                URL.setURLStreamHandlerFactory(new HttpsToLocal());
                System.setProperty("standin.factory", "installed");
            } catch (Error e) {
                System.setProperty("standin.factory", "unavailable: " + e.getMessage());
            }
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? new Handler() : null;
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            String port = System.getProperty("standin.port");
            int n = port != null ? Integer.parseInt(port) : StandInServer.ensureStarted();
            return new URL("http", "127.0.0.1", n, "/" + u.getHost().toLowerCase() + u.getFile()).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
