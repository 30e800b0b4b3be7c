// Stand-in for the DaltaVel ingest API (a server that can't be had here): takes the plugin's reports on localhost.
// Start: java stubs/stub/ingest/IngestServer.java PORT API_KEY
package stub.ingest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Answers 404 to another path, 405 to another method, 401 to a missing or wrong X-API-Key, 415 to a body not sent as JSON. */
public class IngestServer {
    static final Set<String> PATHS = Set.of(
        "/api/v1/ingest/builds",
        "/api/v1/ingest/tests",
        "/api/v1/ingest/agents",
        "/api/v1/ingest/build-logs",
        "/api/v1/metrics/daily-report");

    /** Every request, accepted (status 200) or refused. */
    public record Report(String path, int status, String body) {}

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final String apiKey;
    private final HttpServer server;

    public IngestServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int status = !PATHS.contains(path) ? 404
            : !exchange.getRequestMethod().equals("POST") ? 405
            : !apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key")) ? 401
            : type == null || !type.startsWith("application/json") ? 415
            : 200;
        reports.add(new Report(path, status, body));
        System.out.println(status == 200 ? "POST " + path + " " + body : "refused " + path + " (HTTP " + status + ")");
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        IngestServer ingest = new IngestServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Ingest stand-in on http://localhost:" + ingest.port());
    }
}
