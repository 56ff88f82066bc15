package standin.amazon;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.LoopbackHttpServer;

/**
 * Plain stand-in for Login with Amazon and the Amazon Music API (sign-in services) on 127.0.0.1,
 * enough for the app's Alexa and Amazon Music pages to run. The sign-in page {@code /ap/oa} issues
 * a new code and sends it, with the scope asked for, to the redirect it is given, and refuses a
 * request naming no client or redirect; {@code /auth/o2/token} trades an authorization code it or
 * its caller issued, once, for a token pair and refuses any other code;
 * {@code /music/PATH} answers, for a token it handed out or its caller accepted, the page its
 * caller put at PATH, and refuses other tokens. Each request is kept as "METHOD path?query body",
 * and a music request's Authorization header after it.
 */
public final class AmazonSignIn {

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    private final AtomicInteger signIns = new AtomicInteger();
    private final LoopbackHttpServer server;

    public AmazonSignIn() throws IOException {
        server = new LoopbackHttpServer().route("/ap/oa", this::signIn).route("/auth/o2/token", this::token)
                .route("/music/", this::music).start();
    }

    /** For the system property {@code amazon.signin.url}. */
    public String signInUrl() {
        return server.url("/ap/oa");
    }

    /** For the system property {@code amazon.auth.url}. */
    public String tokenUrl() {
        return server.url("/auth/o2/token");
    }

    /** For the system property {@code amazon.music.url}. */
    public String musicUrl() {
        return server.url("/music/");
    }

    public AmazonSignIn issueCode(String code) {
        codes.add(code);
        return this;
    }

    public AmazonSignIn acceptToken(String token) {
        tokens.add(token);
        return this;
    }

    /** Puts the answer (status and body) for the music page at path, e.g. "catalog". */
    public AmazonSignIn page(String path, int status, String body) {
        pages.put("/music/" + path, LoopbackHttpServer.reply(status, body));
        return this;
    }

    public void stop() {
        server.stop();
    }

    private String[] signIn(HttpExchange exchange) throws IOException {
        record(exchange);
        Map<String, String> query = LoopbackHttpServer.query(exchange);
        String redirect = query.getOrDefault("redirect_uri", "");
        if (query.getOrDefault("client_id", "").isEmpty() || redirect.isEmpty()) {
            return LoopbackHttpServer.reply(400, "{\"error\":\"invalid_request\"}");
        }
        String code = "signin-" + signIns.incrementAndGet();
        codes.add(code);
        exchange.getResponseHeaders().add("Location", redirect + "?code=" + code
                + "&scope=" + URLEncoder.encode(query.getOrDefault("scope", ""), StandardCharsets.UTF_8));
        return LoopbackHttpServer.reply(302, "");
    }

    private String[] token(HttpExchange exchange) throws IOException {
        String body = record(exchange);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean refresh = "refresh_token".equals(form.get("grant_type"));
        if (refresh ? !refreshTokens.contains(form.getOrDefault("refresh_token", ""))
                : !"authorization_code".equals(form.get("grant_type")) || !codes.remove(form.getOrDefault("code", ""))) {
            return LoopbackHttpServer.reply(400, "{\"error\":\"invalid_grant\",\"error_description\":\"The code is not valid\"}");
        }
        String access = "Atza-" + (tokens.size() + 1);
        tokens.add(access);
        String renewal = refresh ? form.get("refresh_token") : "Atzr-" + tokens.size();
        refreshTokens.add(renewal);
        return LoopbackHttpServer.reply(200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + renewal
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    private String[] music(HttpExchange exchange) throws IOException {
        record(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(auth);
        if (auth == null || !tokens.contains(auth.substring(auth.indexOf(' ') + 1))) {
            return LoopbackHttpServer.reply(401, "{\"message\":\"Unauthorized\"}");
        }
        exchange.getResponseHeaders().add("Cache-Control", "public, max-age=300");
        return pages.getOrDefault(exchange.getRequestURI().getPath(), LoopbackHttpServer.reply(404, "{\"message\":\"Not found\"}"));
    }

    private String record(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (query == null ? "" : "?" + query) + " " + body);
        return body;
    }
}
