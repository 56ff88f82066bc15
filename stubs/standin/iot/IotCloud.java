package standin.iot;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackHttpServer;

/**
 * Plain stand-in for the IoT account cloud (a sign-in service) on 127.0.0.1, enough for the app's
 * account and skill pages to run: it signs in the accounts its caller adds, handing out a token
 * pair, lists the projects and skills the caller adds to a signed-in account, and answers every
 * other request with an empty success. Each request is kept as "METHOD path?query body".
 */
public final class IotCloud {

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> skills = new ConcurrentHashMap<>();
    private final LoopbackHttpServer server;

    public IotCloud() throws IOException {
        server = new LoopbackHttpServer().route("/", this::answer).start();
    }

    /** The address to set as the system property {@code iot.cloud.url}. */
    public String url() {
        return server.url("");
    }

    public IotCloud account(String username, String password) {
        passwords.put(username, password);
        return this;
    }

    /** Adds a project with skills given as id, name, id, name... */
    public IotCloud project(String projectId, String... skillIdsAndNames) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i + 1 < skillIdsAndNames.length; i += 2) {
            list.put(new JSONObject().put("skillId", skillIdsAndNames[i]).put("skillName", skillIdsAndNames[i + 1])
                    .put("stage", "live"));
        }
        skills.put(projectId, list);
        return this;
    }

    public void stop() {
        server.stop();
    }

    private String[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        try {
            if (path.equals("/user/login")) {
                JSONObject login = new JSONObject(body);
                String username = login.optString("username");
                if (!login.optString("password").equals(passwords.get(username))) {
                    return reply(new JSONObject().put("code", "1").put("message", "Wrong username or password"));
                }
                String access = "at-" + (tokens.size() + 1);
                tokens.put(access, username);
                return reply(new JSONObject().put("code", "0").put("message", "ok").put("result",
                        new JSONObject().put("accessToken", access).put("refreshToken", "rt-" + tokens.size())));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean signedIn = auth != null && tokens.containsKey(auth.substring(auth.indexOf(' ') + 1));
            if (path.startsWith("/project/") && !signedIn) {
                return new String[] {"401", new JSONObject().put("code", "401").put("message", "Not signed in").toString()};
            }
            if (path.equals("/project/list")) {
                JSONArray projects = new JSONArray();
                for (String id : skills.keySet()) {
                    projects.put(new JSONObject().put("projectId", id));
                }
                return reply(new JSONObject().put("code", "0").put("result", projects));
            }
            if (path.equals("/project/skills")) {
                String id = query == null ? "" : query.substring(query.indexOf('=') + 1);
                return reply(new JSONObject().put("code", "0").put("result", skills.getOrDefault(id, new JSONArray())));
            }
            return reply(new JSONObject().put("code", "0").put("message", "ok").put("result", new JSONObject()));
        } catch (JSONException e) {
            return LoopbackHttpServer.reply(400, "{\"code\":\"400\",\"message\":\"Bad request\"}");
        }
    }

    private static String[] reply(JSONObject body) {
        return LoopbackHttpServer.reply(200, body.toString());
    }
}
