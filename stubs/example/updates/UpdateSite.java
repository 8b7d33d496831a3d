/*
 * Stand-in for the update site https://updates.example/ (the app's page, version.json and the apk),
 * which can't be reached here. It serves the files of one folder over HTTP on a loopback port,
 * 404 for a file it does not have, and inside this JVM routes https://updates.example/... to that
 * port, so that Updater's own code, with its https and host checks and its no-redirect rule, runs
 * as it is. Other hosts keep the JDK's own https.
 */
package example.updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateSite {

    private static final String HOST = "updates.example";
    /** Where https://updates.example/ goes; a system property, so every class loader sees it. */
    private static final String PORT = "updates.example.port";

    private final HttpServer server;
    /** Requests that reached the site. */
    public final AtomicInteger requests = new AtomicInteger();

    /** Serves the files under dir: https://updates.example/download/x is dir/download/x. */
    public UpdateSite(File dir) throws IOException {
        route();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            File f = new File(dir, ex.getRequestURI().getPath());
            if (f.isFile()) {
                byte[] body = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            }
            ex.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    /** The site goes away: connections are refused from now on. */
    public void stop() {
        server.stop(0);
    }

    private static void route() throws IOException {
        URL direct = new URL("https://" + HOST + "/"); // made before the factory: the JDK's handler
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOST.equals(u.getHost())) {
                        return new URL(direct, u.toString()).openConnection();
                    }
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // An earlier test (or class loader) routed this JVM; its handler reads PORT as well.
        }
    }
}
