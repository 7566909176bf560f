/*
 * Stand-in for the remote config server, for this build: serves the downloaded config bundles under a folder
 * (stubs/content/config) over TLS on the loopback address, as https://localhost:<port>/. Files are served as they are
 * (Publish_properties.json names the active and latest bundle versions); a bundle
 * /publish/config/<version>/<store>/config.zip that is no file is zipped on request from the folder of that path
 * without ".zip". GET only, Last-Modified (the newest file) with If-Modified-Since answered 304, 404 for anything
 * else. The certificate, for "localhost", is made at start with the JDK's keytool; certificate() gives it to the run
 * that is to trust it, as a device's trust store would. Run it alone with:
 *     java stubs/contentserver/ConfigServer.java stubs/content/config 8443
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final File root;
    private final HttpsServer server;
    private final Certificate certificate;

    private ConfigServer(File root, HttpsServer server, Certificate certificate) {
        this.root = root;
        this.server = server;
        this.certificate = certificate;
    }

    /** Serves the bundles under root on 127.0.0.1:port (port 0 = any free one) until stop(). */
    public static ConfigServer start(File root, int port) {
        try {
            char[] password = Long.toHexString(Double.doubleToLongBits(Math.random())).toCharArray();
            KeyStore keys = makeKeyStore(password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            ConfigServer configServer = new ConfigServer(root.getCanonicalFile(), server, keys.getCertificate("localhost"));
            server.createContext("/", configServer::handle);
            server.start();
            return configServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new self-signed key pair for localhost, made by keytool in a scratch folder. */
    private static KeyStore makeKeyStore(char[] password) throws IOException, GeneralSecurityException, InterruptedException {
        Path dir = Files.createTempDirectory("configserver");
        Path file = dir.resolve("localhost.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // The key pair is self-signed and valid for two days, so a client accepts it only after
        // trusting certificate(), unlike a device that trusts a real server through its usual
        // trust store.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            keys.load(in, password);
        }
        Files.delete(file);
        Files.delete(dir);
        return keys;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The server's certificate, for the trust store of the run that talks to it. */
    public Certificate certificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            File folder = path.endsWith(".zip") ? new File(root, path.substring(0, path.length() - 4)).getCanonicalFile() : null;
            List<File> files = new ArrayList<File>();
            if (file.toPath().startsWith(root.toPath()) && file.isFile()) {
                files.add(file);
            } else if (folder != null && folder.toPath().startsWith(root.toPath()) && folder.isDirectory()) {
                try (Stream<Path> walk = Files.walk(folder.toPath())) {
                    walk.filter(Files::isRegularFile).sorted().forEach(p -> files.add(p.toFile()));
                }
            }
            if (files.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long modified = 0;
            for (File f : files) {
                modified = Math.max(modified, f.lastModified() / 1000 * 1000);
            }
            exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
            if (notModifiedSince(exchange.getRequestHeaders().getFirst("If-Modified-Since"), modified)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            byte[] body = files.get(0) == file ? Files.readAllBytes(file.toPath()) : zip(folder, files);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".zip") ? "application/zip" : "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The files as a zip archive, named by their paths under the folder. */
    private static byte[] zip(File folder, List<File> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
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

    /** Arguments: the folder to serve (default stubs/content/config) and the port (default 8443). */
    public static void main(String[] args) {
        File root = new File(args.length > 0 ? args[0] : "stubs/content/config");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        ConfigServer server = start(root, port);
        System.out.println("Serving " + server.root + " on https://localhost:" + server.port() + "/");
    }
}
