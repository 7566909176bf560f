/*
 * Stand-in for the editions' content server, for this build: serves the files under a folder (the sample catalogue
 * in stubs/content) as static files on the loopback address. GET and HEAD only, Content-Type from the file
 * extension, Last-Modified from the file's mtime with If-Modified-Since answered 304, 404 for anything that is not a
 * file under the folder (no directory listings). The other files of this folder answer its computed endpoints. Run it
 * alone with:
 *     javac -d target/cs stubs/contentserver/*.java && java -cp target/cs contentserver.ContentServer stubs/content 8000
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

public class ContentServer {
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static final Map<String, String> TYPES = Map.ofEntries(
        Map.entry("xml", "application/atom+xml"),
        Map.entry("manifest", "text/cache-manifest"),
        Map.entry("html", "text/html"),
        Map.entry("css", "text/css"),
        Map.entry("js", "application/javascript"),
        Map.entry("png", "image/png"),
        Map.entry("jpg", "image/jpeg"),
        Map.entry("epub", "application/epub+zip"),
        Map.entry("opf", "application/opf"),
        Map.entry("ncx", "application/x-dtbncx+xml"),
        Map.entry("zip", "application/zip"));

    private final File root;
    private final HttpServer server;

    private ContentServer(File root, HttpServer server) {
        this.root = root;
        this.server = server;
    }

    /** Serves the files under root on 127.0.0.1:port (port 0 = any free one) until stop(). */
    public static ContentServer start(File root, int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ContentServer contentServer = new ContentServer(root.getCanonicalFile(), server);
            server.createContext("/", contentServer::handle);
            server.createContext("/auth/", SignInService::handle);
            server.createContext("/search", new SearchHandler(contentServer.root));
            server.createContext("/editions/market/products.json", new ProductsFeed(contentServer.root));
            server.start();
            return contentServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long modified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
            if (notModifiedSince(exchange.getRequestHeaders().getFirst("If-Modified-Since"), modified)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static boolean notModifiedSince(String since, long modified) {
        if (since == null) {
            return false;
        }
        try {
            return DateTimeFormatter.RFC_1123_DATE_TIME.parse(since.trim(), Instant::from).toEpochMilli() >= modified;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return TYPES.getOrDefault(extension, "application/octet-stream");
    }

    /** Arguments: the folder to serve (default stubs/content) and the port (default 8000). */
    public static void main(String[] args) {
        File root = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        ContentServer server = start(root, port);
        System.out.println("Serving " + server.root + " on http://127.0.0.1:" + server.port() + "/");
    }
}
