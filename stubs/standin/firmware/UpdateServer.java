package standin.firmware;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackHttpServer;

/**
 * Stand-in for the firmware update server on 127.0.0.1: it holds the releases its caller gives
 * it (project, version, forced or not) and answers GET {@code /firmware/check?project=P&version=V}
 * with the newest release of P above V and the address of its file, or with code 1 when there is
 * none.
 */
public final class UpdateServer {

    /** The queries asked, e.g. "project=M30&amp;version=4.2.1". */
    public final List<String> checks = new CopyOnWriteArrayList<>();

    private final Map<String, String[]> releases = new ConcurrentHashMap<>();
    private final LoopbackHttpServer server;

    public UpdateServer() throws IOException {
        server = new LoopbackHttpServer()
                .route("/firmware/check", this::check)
                .start();
    }

    /** Publishes a release of a project; a newer one replaces an older one. */
    public UpdateServer release(String project, String version, boolean forced) {
        String[] known = releases.get(project);
        if (known == null || compare(version, known[0]) > 0) {
            releases.put(project, new String[] {version, String.valueOf(forced)});
        }
        return this;
    }

    /** The base address the app's {@code UpgradeServer} takes. */
    public String baseUrl() {
        return server.url("/");
    }

    public String fileUrl(String project) {
        return server.url("/firmware/files/" + project + "/" + releases.get(project)[0] + ".bin");
    }

    public void stop() {
        server.stop();
    }

    private String[] check(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        checks.add(exchange.getRequestURI().getQuery());
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String project = params.get("project");
        String version = params.get("version");
        if (project == null || version == null) {
            return LoopbackHttpServer.reply(400, "{\"code\":-1}");
        }
        String[] release = releases.get(project);
        try {
            JSONObject answer = new JSONObject();
            if (release == null || compare(release[0], version) <= 0) {
                answer.put("code", 1).put("forced", false);
            } else {
                answer.put("code", 0).put("forced", Boolean.parseBoolean(release[1])).put("url", fileUrl(project));
            }
            return LoopbackHttpServer.reply(200, answer.toString());
        } catch (JSONException e) {
            return LoopbackHttpServer.reply(500, "");
        }
    }

    /** Compares dotted versions number by number, e.g. 4.10.0 is above 4.9.2. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
