/*
 * Stand-in for every outside host the app names (see README): one loopback HTTP server that the
 * app reaches through its proxy setting. Requests arrive with absolute URIs and are routed on
 * their host and port; each stand-in host registers its handler here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {

    private static StandInServer instance;

    private final HttpServer server;
    private final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();

    /**
     * Starts the server once per JVM and points the device's HTTP proxy setting at it.
     */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
            AppsPortal.register(instance);
            ContactsLogin.register(instance);
            UpdateServer.register(instance);
            FeedbackServer.register(instance);
            AnalyticsServer.register(instance);
            instance.addHost(ConferenceServer.HOST, ConferenceServer.getInstance());
            instance.addHost("203.0.113.35", new ContactBackupServer());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.port()));
        return instance;
    }

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Registers the handler for "host" or "host:port" (port 80 is written without it). */
    public synchronized void addHost(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : exchange.getRequestHeaders().getFirst("Host");
            if (uri.getHost() != null && uri.getPort() != -1 && uri.getPort() != 80) {
                host = host + ":" + uri.getPort();
            }
            HttpHandler handler;
            synchronized (this) {
                handler = hosts.get(host);
            }
            if (handler == null) {
                reply(exchange, 502, "text/plain", ("no stand-in for " + host).getBytes("UTF-8"));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** Reads the whole request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes a query string or a form body (application/x-www-form-urlencoded). */
    public static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.length() == 0) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    /** The query parameters plus, for a form POST, the body's fields. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> map = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            map.putAll(form(new String(body(exchange), "UTF-8")));
        }
        return map;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
