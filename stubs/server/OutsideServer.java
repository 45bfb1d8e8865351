// Stand-in of the outside web servers that the app calls at fixed addresses (Facebook profile
// pictures, the map's web APIs), for runs and tests. Runs and tests map those host names to this
// machine (the JVM's jdk.net.hosts.file, see pom.xml); this server then answers each request, by
// its Host header and path, with what the run gave it, and 404 for anything else. For https it
// shows the certificate of a key store given at its start (src/test/resources/outside-servers.p12
// for the tests, made for the host names of the hosts file), which the JVM must trust (trust()).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OutsideServer {
    private final HttpServer http;
    /** Bodies and their content types by "host/path" (no query). */
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    private final Map<String, String> types = new HashMap<String, String>();
    /** Answers made from the query, by "host/path" (their content types are in types). */
    private final Map<String, Answer> answers = new HashMap<String, Answer>();

    /** Makes the body that a GET answers from its query parameters; null answers 404. */
    public interface Answer {
        byte[] body(Map<String, String> query);
    }

    private OutsideServer(HttpServer http) {
        this.http = http;
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port the app's URLs name (80 for http). */
    public static OutsideServer start(int port) throws IOException {
        return new OutsideServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** Starts https on the port the app's URLs name (443), with the key of the PKCS12 key store. */
    public static OutsideServer startHttps(int port, File keyStore, String password) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(keyStore, password), password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return new OutsideServer(https);
    }

    /**
     * Makes the certificates of the key store the ones this JVM trusts, for the https clients made
     * from then on.
     */
    public static void trust(File keyStore, String password) {
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    /** What a GET of http://host/path answers. */
    public synchronized void put(String host, String path, String contentType, byte[] body) {
        bodies.put(host + path, body);
        types.put(host + path, contentType);
    }

    /** What a GET of http(s)://host/path?query answers: the body the answer makes from the query. */
    public synchronized void answer(String host, String path, String contentType, Answer answer) {
        answers.put(host + path, answer);
        types.put(host + path, contentType);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        // The key leaves out the query and the method is never checked, so a body from put()
        // answers every method and every query alike, while the real web APIs this stands in for
        // answer by method and query.
        String key = host + exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        Answer answer;
        synchronized (this) {
            body = bodies.get(key);
            type = types.get(key);
            answer = answers.get(key);
        }
        if (answer != null) {
            body = answer.body(Form.pairs(exchange.getRequestURI().getRawQuery(), true));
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
