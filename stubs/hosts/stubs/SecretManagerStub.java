package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Cloud Secret Manager, which is not on this machine.
 * It holds one version ("1", also reached as "latest") of each secret it was started with, in one
 * project, and answers the HTTP/JSON access call of the real google-cloud-secretmanager client:
 * {@code GET /v1/projects/{project}/secrets/{secret}/versions/{version}:access} with
 * {@code {"name": ..., "payload": {"data": <base64>}}}, and 404 for anything it does not hold.
 * <p>
 * Run: {@code java stubs/hosts/stubs/SecretManagerStub.java <port> <project> <secret>=<value> ...}
 */
public final class SecretManagerStub implements AutoCloseable {
    private static final Pattern ACCESS_PATH = Pattern.compile("/v1/projects/([^/]+)/secrets/([^/]+)/versions/([^/]+):access");

    private final HttpServer server;
    private final String project;
    private final Map<String, String> secrets;

    private SecretManagerStub(int port, String project, Map<String, String> secrets) throws IOException {
        this.project = project;
        this.secrets = Map.copyOf(secrets);
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on localhost; port 0 takes a free port.
     */
    public static SecretManagerStub start(int port, String project, Map<String, String> secrets) throws IOException {
        return new SecretManagerStub(port, project, secrets);
    }

    /**
     * The endpoint to give the client's settings.
     */
    public String getEndpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher access = ACCESS_PATH.matcher(exchange.getRequestURI().getPath());
            String value = null;
            if ("GET".equals(exchange.getRequestMethod()) && access.matches() && project.equals(access.group(1))
                    && ("latest".equals(access.group(3)) || "1".equals(access.group(3)))) {
                value = secrets.get(access.group(2));
            }
            if (value == null) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Secret version not found\",\"status\":\"NOT_FOUND\"}}");
                return;
            }
            String name = "projects/" + project + "/secrets/" + access.group(2) + "/versions/1";
            String data = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, "{\"name\":\"" + name + "\",\"payload\":{\"data\":\"" + data + "\"}}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: SecretManagerStub <port> <project> <secret>=<value> ...");
            System.exit(2);
        }
        Map<String, String> secrets = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] secret = args[i].split("=", 2);
            secrets.put(secret[0], secret[1]);
        }
        SecretManagerStub stub = start(Integer.parseInt(args[0]), args[1], secrets);
        System.out.println("Secret Manager stand-in listening on " + stub.getEndpoint());
    }
}
