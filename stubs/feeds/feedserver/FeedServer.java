/*
 * Stand-in for the operator's feed servers, which can't be had: the app fixes the host names
 * offers.example (plan feed) and apps.example (apps feed and its icons), so this serves their
 * documents from files instead.
 *
 * It is a small plain HTTP proxy on 127.0.0.1. The JVM is pointed at it with the system
 * properties http.proxyHost=127.0.0.1 and http.proxyPort=<port()> (set by the caller, never by
 * this class), so the JDK's HttpURLConnection sends it requests with an absolute URI, such as
 * "GET http://offers.example/api/mb.php". A GET of http://HOST/PATH answers with the file
 * HOST/PATH under the root folder given to start, e.g. root/offers.example/api/mb.php:
 *   - 200 with the file's bytes;
 *   - 404 when there is no such file, it is a folder, or the path tries to leave the root.
 * The query string is ignored. A request with a relative URI uses the Host header instead.
 * Content type: a feed (a file whose content starts with '<', after an optional UTF-8 BOM and
 * whitespace) is "text/xml; charset=UTF-8"; any other file is "application/octet-stream", for
 * which the JDK has no content handler, so URLConnection.getContent() returns the InputStream
 * that FVApps casts to (an image/* type would turn into something else).
 *
 * Tests that want other content start another server on another folder.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FeedServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path root;

    private FeedServer(HttpServer server, ExecutorService executor, Path root) {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    /** Starts serving files under root on 127.0.0.1, on any free port (see port()). */
    public static FeedServer start(File root) throws IOException {
        Path rootPath = root.toPath().toAbsolutePath().normalize();
        if (!Files.isDirectory(rootPath)) {
            throw new IOException("not a folder: " + rootPath);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool, so a client may open a second request (an icon) while still reading the first.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FeedServer");
            t.setDaemon(true);
            return t;
        });
        FeedServer feedServer = new FeedServer(server, executor, rootPath);
        server.createContext("/", feedServer::handle);
        server.setExecutor(executor);
        server.start();
        return feedServer;
    }

    /** The port to put in http.proxyPort. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean head = method.equalsIgnoreCase("HEAD");
            if (!head && !method.equalsIgnoreCase("GET")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                sendText(exchange, 405, "method not allowed\n", false);
                return;
            }
            Path file = resolve(exchange);
            if (file == null || !Files.isRegularFile(file)) {
                sendText(exchange, 404, "not found\n", head);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    isFeed(body) ? "text/xml; charset=UTF-8" : "application/octet-stream");
            send(exchange, 200, body, head);
        } finally {
            exchange.close();
        }
    }

    /** The file for http://HOST/PATH, or null when the request names none inside the root. */
    private Path resolve(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                return null;
            }
            int colon = host.lastIndexOf(':');
            if (colon >= 0 && host.indexOf(']') < colon) {
                host = host.substring(0, colon);
            }
        }
        host = host.toLowerCase(Locale.ROOT);
        String path = uri.getPath();
        if (host.isEmpty() || path == null) {
            return null;
        }
        try {
            Path hostDir = root.resolve(host).normalize();
            if (!root.equals(hostDir.getParent())) {
                return null;
            }
            String relative = path.replaceFirst("^/+", "");
            Path file = hostDir.resolve(relative).normalize();
            if (!file.startsWith(hostDir) || file.equals(hostDir)) {
                return null;
            }
            return file;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static boolean isFeed(byte[] body) {
        int i = 0;
        if (body.length >= 3 && (body[0] & 0xff) == 0xEF && (body[1] & 0xff) == 0xBB
                && (body[2] & 0xff) == 0xBF) {
            i = 3;
        }
        while (i < body.length && Character.isWhitespace(body[i])) {
            i++;
        }
        return i < body.length && body[i] == '<';
    }

    private static void sendText(HttpExchange exchange, int status, String text, boolean head)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8), head);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, boolean head)
            throws IOException {
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
