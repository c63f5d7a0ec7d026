/*
 * Stand-in for the operator's feed servers, which can't be had: the app fixes the host names
 * offers.example (plan feed) and apps.example (apps feed and its icons), so this serves their
 * documents from files instead.
 *
 * It is a small plain HTTP proxy on 127.0.0.1. The JVM is pointed at it with the system
 * properties http.proxyHost=127.0.0.1 and http.proxyPort=<port()> (set by the caller), so the
 * JDK's HttpURLConnection asks it for absolute URIs, such as "GET http://offers.example/api/mb.php".
 * It answers http://HOST/PATH with the file HOST/PATH under the folder given to start, or 404.
 * A feed (a file that starts with '<') goes as XML; any other file as application/octet-stream,
 * for which the JDK has no content handler, so URLConnection.getContent() returns the InputStream
 * that FVApps casts to (an image/* type would turn into something else).
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public final class FeedServer {

    private final HttpServer server;
    private final Path root;

    private FeedServer(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Starts serving files under root on 127.0.0.1, on any free port (see port()). */
    public static FeedServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        FeedServer feedServer = new FeedServer(server, root.toPath().toAbsolutePath().normalize());
        server.createContext("/", feedServer::handle);
        // A pool, so an icon can be fetched while the feed is still being read.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return feedServer;
    }

    /** The port to put in http.proxyPort. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Path file = uri.getHost() == null ? null : root.resolve(uri.getHost() + uri.getPath()).normalize();
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        boolean feed = body.length > 0 && body[0] == '<';
        exchange.getResponseHeaders().set("Content-Type", feed ? "text/xml; charset=UTF-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
