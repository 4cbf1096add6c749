/*
 * STAND-IN for the config service (and the metrics endpoints it names), a small HTTP server on
 * 127.0.0.1. It serves {env}/config/{appId} from the config document stored as {appId}.json in its
 * folder, with {{service}} replaced by its own address (an unknown app id is a 404);
 * {env}/ip as {"externalIpAddress": <the caller's address>}; {env}/applet/{id} from
 * applets/{id}.json; and it takes metrics GETs on /metrics/{endpoint}?data=<base64 json>, reading
 * the query value URL-decoded as a web server does, and prints each decoded event.
 */
package tv.belsario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService {

    /** A metrics event as it arrived: the endpoint name and the decoded payload. */
    public static final class MetricsHit {
        public final String endpoint;
        public final JSONObject payload;

        MetricsHit(String endpoint, JSONObject payload) {
            this.endpoint = endpoint;
            this.payload = payload;
        }
    }

    private final Path folder;
    private final PrintStream out;
    private final HttpServer server;
    /** Every path requested, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<MetricsHit> metrics = new CopyOnWriteArrayList<>();

    public ConfigService(Path folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String[] parts = path.substring(1).split("/");
        try {
            if (parts.length == 2 && parts[0].equals("metrics")) {
                takeMetrics(parts[1], exchange.getRequestURI().getRawQuery());
                reply(exchange, 200, "{\"status\":1}");
            } else if (parts.length == 2 && parts[1].equals("ip")) {
                reply(exchange, 200, new JSONObject().put("externalIpAddress",
                        exchange.getRemoteAddress().getAddress().getHostAddress()).toString());
            } else if (parts.length == 3 && parts[1].equals("config")) {
                serveFile(exchange, folder.resolve(parts[2] + ".json"));
            } else if (parts.length == 3 && parts[1].equals("applet")) {
                serveFile(exchange, folder.resolve("applets").resolve(parts[2] + ".json"));
            } else {
                reply(exchange, 404, "no such resource");
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!file.normalize().startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "unknown id");
            return;
        }
        String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        reply(exchange, 200, body.replace("{{service}}", url()));
    }

    private void takeMetrics(String endpoint, String query) throws JSONException {
        String data = null;
        for (String pair : null == query ? new String[0] : query.split("&")) {
            if (pair.startsWith("data=")) {
                data = pair.substring(5);
            }
        }
        if (null == data) {
            throw new IllegalArgumentException("no data parameter");
        }
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(
                URLDecoder.decode(data, StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        metrics.add(new MetricsHit(endpoint, payload));
        out.println("[metrics " + endpoint + "] " + payload);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
