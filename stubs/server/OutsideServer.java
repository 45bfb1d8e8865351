// Stand-in of the outside web servers that the app calls at fixed addresses (Facebook profile
// pictures; later the map's web APIs), for runs and tests. Runs and tests map those host names to
// this machine (the JVM's jdk.net.hosts.file, see pom.xml); this server then answers each request,
// by its Host header and path, with what the run gave it, and 404 for anything else.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class OutsideServer {
    private final HttpServer http;
    /** Bodies and their content types by "host/path" (no query). */
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    private final Map<String, String> types = new HashMap<String, String>();

    private OutsideServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port the app's URLs name (80 for http). */
    public static OutsideServer start(int port) throws IOException {
        return new OutsideServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    /** What a GET of http://host/path answers. */
    public synchronized void put(String host, String path, String contentType, byte[] body) {
        bodies.put(host + path, body);
        types.put(host + path, contentType);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String key = host + exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        synchronized (this) {
            body = bodies.get(key);
            type = types.get(key);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
