package standin.qqfm;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.LoopbackHttpServer;

/**
 * Stand-in for the QQ FM API on 127.0.0.1: it holds the categories (a tree), albums and shows its
 * caller gives it and answers category/list (the categories under one), album/list (a category's
 * albums) and album/shows (one page of an album's shows) from them. Point the app at
 * {@link #baseUrl()} with QQFMApi.baseUrl.
 */
public final class QQFMServer {

    private final List<String[]> categories = new ArrayList<>();
    private final List<String[]> albums = new ArrayList<>();
    private final List<String[]> shows = new ArrayList<>();
    private final LoopbackHttpServer server;

    public QQFMServer() throws IOException {
        server = new LoopbackHttpServer().route("/api/", this::answer).start();
    }

    /** Adds a category under parentId ("0" for the top). */
    public QQFMServer category(String parentId, String id, String name) {
        categories.add(new String[]{parentId, id, name});
        return this;
    }

    /** Adds an album to a category. */
    public QQFMServer album(String categoryId, String id, String name) {
        albums.add(new String[]{categoryId, id, name});
        return this;
    }

    /** Adds a show, with its stream, to an album. */
    public QQFMServer show(String albumId, String name, String stream) {
        shows.add(new String[]{albumId, name, stream});
        return this;
    }

    public String baseUrl() {
        return server.url("/api/");
    }

    public void stop() {
        server.stop();
    }

    private String[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LoopbackHttpServer.query(exchange);
        JSONArray list = new JSONArray();
        String name;
        try {
            if (path.equals("/api/category/list")) {
                name = "categories";
                for (String[] c : categories) {
                    if (c[0].equals(query.get("category_id"))) {
                        list.put(new JSONObject().put("category_id", c[1]).put("category_name", c[2]));
                    }
                }
            } else if (path.equals("/api/album/list")) {
                name = "albums";
                for (String[] a : albums) {
                    if (a[0].equals(query.get("category_id"))) {
                        list.put(new JSONObject().put("album_id", a[1]).put("album_name", a[2]).put("album_cover", ""));
                    }
                }
            } else if (path.equals("/api/album/shows") && query.containsKey("page") && query.containsKey("pagesize")) {
                name = "shows";
                int size = Integer.parseInt(query.get("pagesize"));
                int skip = (Integer.parseInt(query.get("page")) - 1) * size;
                for (String[] s : shows) {
                    if (s[0].equals(query.get("album_id")) && skip-- <= 0 && list.length() < size) {
                        list.put(new JSONObject().put("show_name", s[1]).put("play_url", new JSONObject().put("medium", s[2])));
                    }
                }
            } else {
                return LoopbackHttpServer.reply(404, "{\"ret\":404}");
            }
            return LoopbackHttpServer.reply(200, new JSONObject().put("ret", 0)
                    .put("data", new JSONObject().put(name, list)).toString());
        } catch (JSONException | NumberFormatException e) {
            return LoopbackHttpServer.reply(400, "{\"ret\":400}");
        }
    }
}
