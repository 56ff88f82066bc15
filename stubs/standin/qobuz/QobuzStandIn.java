package standin.qobuz;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Catalogue;
import standin.Catalogue.Track;
import standin.LoopbackHttpServer;

/**
 * Stand-in for the Qobuz web API on 127.0.0.1 (point {@code qobuz.base_url} at {@link #baseUrl()}):
 * it answers the catalogue search, an album with its tracks and the featured albums from the
 * catalogue its caller gives it, and signs accounts in for the speaker, which hands the account
 * and its token back to the app. A request with a token it did not give is refused.
 */
public final class QobuzStandIn {

    private final Catalogue catalogue;
    private final LoopbackHttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Each request's path and query, in order. */
    public final List<String> requests = new ArrayList<>();

    public QobuzStandIn(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        server = new LoopbackHttpServer().route("/api.json/0.2/", this::answer).start();
    }

    public String baseUrl() {
        return server.url("/api.json/0.2/");
    }

    public void stop() {
        server.stop();
    }

    /** The account as the speaker reports it after signing in, with its token; null when refused. */
    public String signIn(String name, String password) {
        if (!catalogue.signIn(name, password)) {
            return null;
        }
        String token = "TOK-" + name;
        tokens.put(token, name);
        return new Gson().toJson(Catalogue.object("msg", "Auto_Define", "user_auth_token", token,
                "user", Catalogue.object("id", String.valueOf(Math.abs(name.hashCode())), "login", name, "email", name,
                        "credential", Catalogue.object("parameters", Catalogue.object("hires_purchases_streaming", true)))));
    }

    private String[] answer(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring("/api.json/0.2/".length());
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        Map<String, String> query = Catalogue.query(exchange);
        String token = query.get("user_auth_token");
        if (token != null && !token.isEmpty() && !tokens.containsKey(token)) {
            return LoopbackHttpServer.reply(401, "{\"status\":\"error\",\"code\":401,\"message\":\"User authentication is required.\"}");
        }
        if (path.equals("catalog/search")) {
            List<Track> found = catalogue.search(query.get("query"));
            return ok(Catalogue.object("albums", page(albums(Catalogue.albums(found))), "tracks", page(tracks(found)),
                    "artists", page(artists(Catalogue.artists(found)))));
        }
        if (path.equals("album/get")) {
            List<Track> tracks = catalogue.album(query.get("album_id"));
            if (tracks.isEmpty()) {
                return LoopbackHttpServer.reply(404, "{\"status\":\"error\",\"code\":404,\"message\":\"No result available\"}");
            }
            Map<String, Object> album = album(tracks.get(0));
            album.put("tracks", page(tracks(tracks)));
            return ok(album);
        }
        if (path.equals("album/getFeatured")) {
            return ok(Catalogue.object("albums", page(albums(Catalogue.albums(catalogue.tracks)))));
        }
        if (path.endsWith("Playlists") || path.equals("playlist/getFeatured")) {
            return ok(Catalogue.object("playlists", page(new ArrayList<>())));
        }
        return LoopbackHttpServer.reply(404, "{\"status\":\"error\",\"code\":404,\"message\":\"No result available\"}");
    }

    private static String[] ok(Object body) {
        return LoopbackHttpServer.reply(200, new Gson().toJson(body));
    }

    private static Map<String, Object> page(List<Object> items) {
        return Catalogue.object("offset", 0, "limit", items.size(), "total", items.size(), "items", items);
    }

    private List<Object> tracks(List<Track> tracks) {
        List<Object> items = new ArrayList<>();
        for (Track t : tracks) {
            items.add(Catalogue.object("id", t.id, "title", t.title, "duration", t.seconds,
                    "performer", Catalogue.object("id", t.artistId(), "name", t.artist), "album", album(t)));
        }
        return items;
    }

    private List<Object> albums(List<Track> firsts) {
        List<Object> items = new ArrayList<>();
        for (Track t : firsts) {
            items.add(album(t));
        }
        return items;
    }

    private Map<String, Object> album(Track t) {
        List<Track> all = catalogue.album(t.albumId);
        return Catalogue.object("id", t.albumId, "title", t.album,
                "artist", Catalogue.object("id", t.artistId(), "name", t.artist), "tracks_count", all.size(),
                "media_count", 1, "duration", all.stream().mapToInt(one -> one.seconds).sum());
    }

    private static List<Object> artists(List<Track> firsts) {
        List<Object> items = new ArrayList<>();
        for (Track t : firsts) {
            items.add(Catalogue.object("id", t.artistId(), "name", t.artist));
        }
        return items;
    }
}
