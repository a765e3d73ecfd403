package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud auth service, a sign-in service that is not on this machine.
 * It issues a new Cloud Auth Token, valid for the lifetime it was started with, on:
 * <ul>
 * <li>{@code POST /cloudauthsvcs/v1/token} and {@code /cloudauthsvcs/v1/provisioning/token}
 * for the HTTP Basic client credentials it was started with and a client_credentials body with
 * an owner_id;</li>
 * <li>{@code POST /cloudauthsvcs/v1/fat/token} for a Bearer FAT, and
 * {@code /cloudauthsvcs/v1/fat/domain/token} for a Bearer FAT with an orgId query param.</li>
 * </ul>
 * Wrong or missing credentials get 401. Each token names what it was issued for, e.g.
 * {@code s2s:<owner>:<uuid>} or {@code fat:<fat>:<uuid>}.
 * <p>
 * Run: {@code java stubs/hosts/stubs/CloudAuthServiceStub.java <port> <clientId> <clientSecret> <expiresInSeconds>}
 */
public final class CloudAuthServiceStub implements AutoCloseable {
    private static final String BASE_PATH = "/cloudauthsvcs/v1/";
    private static final Pattern CLIENT_CREDENTIALS_GRANT = Pattern.compile("\"grant_type\"\\s*:\\s*\"client_credentials\"");
    private static final Pattern OWNER_ID = Pattern.compile("\"owner_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern ORG_ID = Pattern.compile("(?:^|&)orgId=([^&]+)");

    private final HttpServer server;
    private final String expectedBasicAuthorization;
    private final long expiresInSeconds;

    private CloudAuthServiceStub(int port, String clientId, String clientSecret, long expiresInSeconds) throws IOException {
        this.expectedBasicAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        this.expiresInSeconds = expiresInSeconds;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on localhost; port 0 takes a free port.
     */
    public static CloudAuthServiceStub start(int port, String clientId, String clientSecret, long expiresInSeconds) throws IOException {
        return new CloudAuthServiceStub(port, clientId, clientSecret, expiresInSeconds);
    }

    /**
     * The value for the library's cloudAuthHostname property.
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(BASE_PATH)) {
                send(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String subject;
            switch (path.substring(BASE_PATH.length())) {
                case "token":
                    subject = clientCredentialsSubject("s2s", authorization, body);
                    break;
                case "provisioning/token":
                    subject = clientCredentialsSubject("provisioning", authorization, body);
                    break;
                case "fat/token":
                    subject = fatSubject("fat", authorization);
                    break;
                case "fat/domain/token":
                    subject = domainFatSubject(authorization, exchange.getRequestURI().getRawQuery());
                    break;
                default:
                    send(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
            }
            if (subject == null) {
                send(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            String accessToken = subject + ":" + UUID.randomUUID();
            send(exchange, 200, "{\"access_token\":\"" + escape(accessToken) + "\",\"token_type\":\"Bearer\",\"expires_in\":" + expiresInSeconds + "}");
        }
    }

    private String clientCredentialsSubject(String kind, String authorization, String body) {
        Matcher owner = OWNER_ID.matcher(body);
        if (!expectedBasicAuthorization.equals(authorization) || !CLIENT_CREDENTIALS_GRANT.matcher(body).find() || !owner.find()) {
            return null;
        }
        return kind + ":" + owner.group(1);
    }

    private static String fatSubject(String kind, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            return null;
        }
        return kind + ":" + authorization.substring(7).trim();
    }

    private static String domainFatSubject(String authorization, String query) {
        Matcher orgId = ORG_ID.matcher(query == null ? "" : query);
        String subject = fatSubject("domain", authorization);
        if (subject == null || !orgId.find()) {
            return null;
        }
        return subject + ":" + URLDecoder.decode(orgId.group(1), StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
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
        if (args.length != 4) {
            System.err.println("Usage: CloudAuthServiceStub <port> <clientId> <clientSecret> <expiresInSeconds>");
            System.exit(2);
        }
        CloudAuthServiceStub stub = start(Integer.parseInt(args[0]), args[1], args[2], Long.parseLong(args[3]));
        System.out.println("Cloud auth service stand-in listening on " + stub.getUrl());
    }
}
