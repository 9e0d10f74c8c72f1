package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain stand-in for the maker's servers (update and voice lists, the map service, the account
 * sign-in, the crash reports): one HTTPS server on 127.0.0.1:443. stubs/hosts maps their names to
 * this machine (-Djdk.net.hosts.file), and its certificate, made with keytool at build time
 * (stubs/make-cert.sh), is trusted through -Djavax.net.ssl.trustStore. Each area adds its routes.
 */
public class WebStandIn {
    public static final int PORT = 443;

    /** One area's routes. */
    public interface Routes {
        void register(WebStandIn web, HttpsServer server);
    }

    /** The bodies of the crash reports received. */
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());
    private final HttpsServer server;

    private WebStandIn(String host) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stub-certs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), PORT), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/crash.php", exchange -> {
            crashReports.add(new String(body(exchange), "UTF-8"));
            reply(exchange, 200, "text/plain", "OK".getBytes());
        });
        for (Routes routes : new Routes[] {new FirmwareVoiceRoutes(), new MapRoutes(), new AccountRoutes()}) {
            routes.register(this, server);
        }
        server.start();
    }

    public static WebStandIn start(String host) throws Exception {
        return new WebStandIn(host);
    }

    public void stop() {
        server.stop(0);
    }

    /** A data file of the stand-ins (stubs/data/NAME). */
    public static byte[] data(String name) throws java.io.IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/data"), name));
    }

    public static Map<String, String> query(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    public static byte[] body(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in by itself until the process is ended. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("server stand-in: https on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
