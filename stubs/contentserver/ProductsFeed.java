/*
 * Stand-in for a shop's products feed, for this build: answers GET/HEAD for an edition's products JSON (any path
 * ending in products.json under the served folder) with the file, writing the server's own address as the client
 * reached it (http://<Host header>) where the file says {server}, since the refresh link a shop sends is absolute.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ProductsFeed implements HttpHandler {
    private final File root;

    public ProductsFeed(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile() || !file.getName().equals("products.json")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
            byte[] body = Files.readString(file.toPath()).replace("{server}", server).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
