package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in HTTP server on 127.0.0.1 for the online services that can't be had here: each path
 * is answered by a route that records what it needs and returns the status and body to send.
 */
public final class LoopbackHttpServer {

    /** Answers one request with {status, body}. */
    public interface Route {
        String[] answer(HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;

    public LoopbackHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    /** A route that records each request's URI and answers by path from answers, else 404 "{}". */
    public static Route byPath(Map<String, String[]> answers, List<String> requests) {
        return exchange -> {
            requests.add(exchange.getRequestURI().toString());
            return answers.getOrDefault(exchange.getRequestURI().getPath(), reply(404, "{}"));
        };
    }

    public static String[] reply(int status, String body) {
        return new String[]{String.valueOf(status), body};
    }

    /** The request's query parameters, decoded, in their order. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public LoopbackHttpServer route(String path, Route route) {
        server.createContext(path, exchange -> {
            String[] answer = route.answer(exchange);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public LoopbackHttpServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
