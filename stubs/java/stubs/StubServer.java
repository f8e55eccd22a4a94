// Common part of the stand-in servers (gateway, OAuth provider, cloud Quick ID lookup): an HTTPS
// server (JDK com.sun.net.httpserver) with the self-signed certificate kept in
// stubs/stubs-keystore.p12, and the form and answer helpers they share.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class StubServer {

    public static final String KEYSTORE_FILE = "stubs-keystore.p12";
    public static final String KEYSTORE_PASSWORD = "stubs-pass";

    public final StubData data;
    private HttpsServer server;
    private ExecutorService executor;

    protected StubServer(StubData data) {
        this.data = data;
    }

    /** The path this stand-in serves, e.g. "/gateway/". */
    protected abstract String path();

    /** Answers one request; runs while holding the lock of the shared data. */
    protected abstract void handle(HttpExchange exchange, byte[] body) throws IOException;

    public StubServer start(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(data.bind, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(path(), exchange -> {
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (data) {
                    handle(exchange, body);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                throw e;
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = java.nio.file.Files.newInputStream(data.folder.resolve(KEYSTORE_FILE))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            // The JDK's own TLS, also when a test's class path adds another security provider.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("Cannot load " + KEYSTORE_FILE + ": " + e.getMessage(), e);
        }
    }

    /** Parses "a=1&b=2" (URL-encoded, empty pairs skipped) into a map. */
    public static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null) return params;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "text/xml; charset=UTF-8", xml);
    }

    protected static String error(String message, int code) {
        return "<error><msg>" + xml(message) + "</msg><code>" + code + "</code></error>";
    }
}
