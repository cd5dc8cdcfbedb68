/*
 * Stand-in for the remote GDPR consent service, for tests and the example only: a small HTTPS
 * server on the JDK's com.sun.net.httpserver, bound to a free loopback port, with the certificate
 * that the build makes and the test JVM trusts (javax.net.ssl.trustStore). It answers the three
 * requests that ApAgreement builds: it records decisions (/consent/status/change), reports what it
 * recorded (/consent/status/check) and serves a plain consent page (/consent/agreement).
 */
package consentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConsentServiceStub {
    /** Recorded decisions ("true" or "false"), keyed by user, app and consent type. */
    private final Map<String, String> decisions = new ConcurrentHashMap<>();
    private HttpsServer server;

    /**
     * Starts the service on a free loopback port.
     *
     * @return host:port to give as the system property com.ap.gdpr.host
     */
    public String start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/consent/status/change", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange);
                String flag = query.get("flag");
                if (!"true".equals(flag) && !"false".equals(flag)) {
                    respond(exchange, 400, "text/plain", "flag must be true or false");
                    return;
                }
                decisions.put(key(query), flag);
                respond(exchange, 200, "text/plain", "OK");
            }
        });
        server.createContext("/consent/status/check", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String decision = decisions.get(key(parseQuery(exchange)));
                respond(exchange, 200, "application/json",
                        "{\"agree\":\"" + (decision == null ? "" : decision) + "\"}");
            }
        });
        server.createContext("/consent/agreement", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>Your consent</title></head>\n"
                        + "<body><h1>Your consent</h1>\n"
                        + "<p>May this app and its partners use your data to personalise ads?</p>\n"
                        + "<button onclick=\"GdprSdk.agree()\">Agree</button>\n"
                        + "<button onclick=\"GdprSdk.disagree()\">Disagree</button>\n"
                        + "<button onclick=\"GdprSdk.later()\">Later</button>\n"
                        + "</body></html>\n");
            }
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String key(Map<String, String> query) {
        return query.get("userId") + "/" + query.get("appId") + "/" + query.get("consentId");
    }

    private static Map<String, String> parseQuery(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
