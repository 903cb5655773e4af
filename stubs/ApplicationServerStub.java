/*
 * Stand-in for the application server, for trying the service where the real one can't be had.
 * It serves only the authentication endpoints that the service calls, for one system user, and
 * keeps its sessions in memory. JDK only; run it with
 *
 *   java stubs/ApplicationServerStub.java PORT USERNAME PASSWORD [AUTH_TOKEN_SECONDS] [REFRESH_TOKEN_SECONDS]
 *
 * and point abs.server.uri at localhost:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Authenticating with the configured username and password, plus any applicationName, creates a
 * session keyed by a new random refresh token. It answers with a fixed system user and language
 * id, and sets HttpOnly authToken and refreshToken cookies plus two plain cookies holding their
 * expiry as epoch seconds. A refresh with an unexpired refreshToken cookie replaces only the auth
 * token and its expiry, keeping the refresh token. Logout removes the session whose current auth
 * token matches and has not expired, then clears all four cookies with Max-Age 0. Unknown routes
 * get 404, runtime errors get 500, and every request is logged with its X-Abs-Session header and
 * status.
 */
public class ApplicationServerStub {

    private static final long SYSTEM_USER_ID = 7;
    private static final long LANGUAGE_ID = 2;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String username;
    private static String password;
    private static long authTokenSeconds;
    private static long refreshTokenSeconds;

    /** Live sessions by refresh token. */
    private static final Map<String, Session> sessions = new HashMap<>();

    private static class Session {
        String authToken;
        long authTokenExpires;
        long refreshTokenExpires;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: java stubs/ApplicationServerStub.java PORT USERNAME PASSWORD [AUTH_TOKEN_SECONDS] [REFRESH_TOKEN_SECONDS]");
            System.exit(2);
        }
        username = args[1];
        password = args[2];
        authTokenSeconds = args.length > 3 ? Long.parseLong(args[3]) : 300;
        refreshTokenSeconds = args.length > 4 ? Long.parseLong(args[4]) : 3600;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ApplicationServerStub::handle);
        server.start();
        System.out.println("Application server stub listening on localhost:" + args[0] + " for user " + username);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            if (method.equals("POST") && path.equals("/auth/authenticate")) {
                status = authenticate(exchange);
            } else if (method.equals("GET") && path.equals("/auth/refresh")) {
                status = refresh(exchange);
            } else if (method.equals("DELETE") && path.equals("/auth/logout")) {
                status = logout(exchange);
            } else {
                status = send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = send(exchange, 500, null);
        }
        System.out.println(Instant.now() + " " + method + " " + path + " X-Abs-Session=" + exchange.getRequestHeaders().getFirst("X-Abs-Session") + " -> " + status);
    }

    private static int authenticate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!username.equals(jsonString(body, "username")) || !password.equals(jsonString(body, "password"))
                || jsonString(body, "applicationName") == null) {
            return send(exchange, 401, null);
        }
        long now = Instant.now().getEpochSecond();
        Session session = new Session();
        String refreshToken = newToken();
        session.authToken = newToken();
        session.authTokenExpires = now + authTokenSeconds;
        session.refreshTokenExpires = now + refreshTokenSeconds;
        sessions.put(refreshToken, session);

        setCookie(exchange, "authToken", session.authToken, authTokenSeconds, true);
        setCookie(exchange, "authTokenExpires", String.valueOf(session.authTokenExpires), authTokenSeconds, false);
        setCookie(exchange, "refreshToken", refreshToken, refreshTokenSeconds, true);
        setCookie(exchange, "refreshTokenExpires", String.valueOf(session.refreshTokenExpires), refreshTokenSeconds, false);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        return send(exchange, 200, "{\"systemUser\":{\"id\":" + SYSTEM_USER_ID + ",\"language\":{\"id\":" + LANGUAGE_ID + "}}}");
    }

    private static int refresh(HttpExchange exchange) throws IOException {
        long now = Instant.now().getEpochSecond();
        Session session = sessions.get(cookie(exchange, "refreshToken"));
        if (session == null || session.refreshTokenExpires < now) {
            return send(exchange, 401, null);
        }
        session.authToken = newToken();
        session.authTokenExpires = now + authTokenSeconds;
        setCookie(exchange, "authToken", session.authToken, authTokenSeconds, true);
        setCookie(exchange, "authTokenExpires", String.valueOf(session.authTokenExpires), authTokenSeconds, false);
        return send(exchange, 200, null);
    }

    private static int logout(HttpExchange exchange) throws IOException {
        long now = Instant.now().getEpochSecond();
        String authToken = cookie(exchange, "authToken");
        boolean removed = authToken != null && sessions.values().removeIf(s -> s.authToken.equals(authToken) && s.authTokenExpires >= now);
        if (!removed) {
            return send(exchange, 401, null);
        }
        for (String name : List.of("authToken", "authTokenExpires", "refreshToken", "refreshTokenExpires")) {
            setCookie(exchange, name, "", 0, name.endsWith("Token"));
        }
        return send(exchange, 200, null);
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void setCookie(HttpExchange exchange, String name, String value, long maxAge, boolean httpOnly) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Max-Age=" + maxAge + (httpOnly ? "; HttpOnly" : ""));
    }

    /** The value of the named cookie of the request, or null. */
    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    /** The string value of the named member of a flat JSON object, or null. */
    private static String jsonString(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static int send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }
}
