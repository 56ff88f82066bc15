/*
 * Serves only the categories and stations added through category and station, in the order they
 * were added. Unlike the live directory, it holds no catalogue of its own, so a browse, tune or
 * search finds nothing the caller did not add first, and an unknown category or station id gets a
 * 404.
 */
package standin.tunein;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.LoopbackHttpServer;

/**
 * Stand-in for the TuneIn radio directory (OPML rendered as JSON) on 127.0.0.1: it holds the
 * categories and stations its caller gives it and answers Browse.ashx (the categories, or one
 * category's stations by id), Tune.ashx (a station's stream) and Search.ashx (the stations whose
 * name holds the query) from them. Point the app at {@link #baseUrl()} with TuneInConfig.setBaseUrl.
 */
public final class TuneInDirectory {

    /** One station: its guide id, name and stream. */
    private static final class Station {
        final String id;
        final String name;
        final String stream;

        Station(String id, String name, String stream) {
            this.id = id;
            this.name = name;
            this.stream = stream;
        }
    }

    private final Map<String, String> categoryNames = new LinkedHashMap<>();
    private final Map<String, List<Station>> stations = new LinkedHashMap<>();
    private final LoopbackHttpServer server;

    public TuneInDirectory() throws IOException {
        server = new LoopbackHttpServer().route("/", this::answer).start();
    }

    /** Adds a category of the root directory. */
    public TuneInDirectory category(String id, String name) {
        categoryNames.put(id, name);
        stations.put(id, new ArrayList<Station>());
        return this;
    }

    /** Adds a station to a category. */
    public TuneInDirectory station(String categoryId, String id, String name, String stream) {
        stations.get(categoryId).add(new Station(id, name, stream));
        return this;
    }

    public String baseUrl() {
        return server.url("/");
    }

    public void stop() {
        server.stop();
    }

    private String[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LoopbackHttpServer.query(exchange);
        JSONArray body = new JSONArray();
        String title = "";
        try {
            if (path.equals("/Browse.ashx") && !query.containsKey("id")) {
                title = "Browse";
                for (Map.Entry<String, String> c : categoryNames.entrySet()) {
                    body.put(new JSONObject().put("element", "outline").put("type", "link").put("text", c.getValue())
                            .put("URL", baseUrl() + "Browse.ashx?id=" + c.getKey()).put("key", c.getKey()));
                }
            } else if (path.equals("/Browse.ashx") && stations.containsKey(query.get("id"))) {
                title = categoryNames.get(query.get("id"));
                for (Station s : stations.get(query.get("id"))) {
                    body.put(outline(s));
                }
            } else if (path.equals("/Tune.ashx") && find(query.get("id")) != null) {
                body.put(new JSONObject().put("element", "audio").put("url", find(query.get("id")).stream));
            } else if (path.equals("/Search.ashx")) {
                title = "Search";
                String words = query.getOrDefault("query", "").toLowerCase();
                for (List<Station> list : stations.values()) {
                    for (Station s : list) {
                        if (s.name.toLowerCase().contains(words)) {
                            body.put(outline(s));
                        }
                    }
                }
            } else {
                return LoopbackHttpServer.reply(404, "{\"head\":{\"status\":\"404\"}}");
            }
            return LoopbackHttpServer.reply(200, new JSONObject().put("head", new JSONObject().put("title", title))
                    .put("body", body).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject outline(Station s) throws org.json.JSONException {
        return new JSONObject().put("element", "outline").put("type", "audio").put("text", s.name)
                .put("URL", baseUrl() + "Tune.ashx?id=" + s.id).put("guide_id", s.id);
    }

    private Station find(String id) {
        for (List<Station> list : stations.values()) {
            for (Station s : list) {
                if (s.id.equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }
}
