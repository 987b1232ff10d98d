/*
 * A small HTTP server bound to a fixed local port, answering only the paths given through serve.
 * The handler looks up the request path in two maps, filled by serve from the test thread and read
 * on the server's threads. bind retries while the port is busy, so runs on one machine take turns
 * instead of failing. close stops the server at once.
 */
package con.tube.video.download.play.download.mp.down;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote hosts of the tests and of the manual run: serves the registered paths on 127.0.0.1:18080,
 * the port the playlist arrays name. Unregistered paths answer 404.
 */
public class LocalServer implements AutoCloseable {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private final HttpServer server;
    /**
     * Concurrent maps are used because paths can be added after start while requests are already
     * being handled.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server = bind();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path is used, so any query string is ignored.
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The exact byte length is sent as the content length before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Waits while another test run on this machine holds the port. */
    static HttpServer bind() throws IOException {
        // 120 retries 500 ms apart give up after about 60 seconds by throwing the last
        // BindException.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (attempt == 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the wait by throwing the bind failure rather than the
                    // InterruptedException.
                    throw e;
                }
            }
        }
    }

    /**
     * A later call for the same path replaces its type and body, and the return value allows
     * chained calls.
     */
    public LocalServer serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    public LocalServer serve(String path, String contentType, String body) {
        // Text bodies are sent as UTF-8 bytes.
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of zero stops at once, without waiting for exchanges that are still open.
        server.stop(0);
    }
}
