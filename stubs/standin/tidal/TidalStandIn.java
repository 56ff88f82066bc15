package standin.tidal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Catalogue;
import standin.Catalogue.Track;
import standin.LoopbackHttpServer;

/**
 * Stand-in for the TIDAL web API on 127.0.0.1 (point {@code tidal.api.base} at {@link #apiBase()}):
 * it answers searches, an album's tracks and the browse lists from the catalogue its caller gives
 * it (a browse page such as "featured" has a section for each album, which lists that album; an
 * artist's top tracks are its tracks, its albums of the filter ALBUMS its albums), and
 * signs accounts in for the speaker, which holds the session the app then uses. A user's favourites
 * of a kind are kept as the app adds them (POST users/ID/favorites/KIND with the id in its form) and
 * listed from the catalogue.
 */
public final class TidalStandIn {

    private final Catalogue catalogue;
    private final LoopbackHttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The ids each user ("userId/kind") added to favourites. */
    private final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
    /** Each request's path and query, in order. */
    public final List<String> requests = new ArrayList<>();

    public TidalStandIn(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        server = new LoopbackHttpServer().route("/v1/", this::answer).start();
    }

    public String apiBase() {
        return server.url("/v1/");
    }

    public void stop() {
        server.stop();
    }

    /**
     * Signs an account in as the speaker does for the app: its session ("userId", "sessionId",
     * "countryCode") as JSON, or null when the name or password is wrong.
     */
    public String signIn(String name, String password) {
        if (!catalogue.signIn(name, password)) {
            return null;
        }
        String session = "S-" + name;
        sessions.put(session, name);
        return new Gson().toJson(Catalogue.object("userId", String.valueOf(Math.abs(name.hashCode())),
                "sessionId", session, "countryCode", "US", "username", name));
    }

    private String[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        String session = exchange.getRequestHeaders().getFirst("X-Tidal-SessionId");
        if (session != null && !sessions.containsKey(session)) {
            return LoopbackHttpServer.reply(401, "{\"status\":401,\"userMessage\":\"Session is not valid\"}");
        }
        Map<String, String> query = Catalogue.query(exchange);
        String[] parts = path.split("/");
        if (parts[0].equals("search") && (parts.length == 1 || parts[1].isEmpty())) {
            String types = query.getOrDefault("types", "TRACKS").toLowerCase();
            Map<String, Object> all = Catalogue.object();
            for (String type : types.split(",")) {
                all.put(type, page(type, catalogue.search(query.get("query"))));
            }
            return ok(all);
        }
        if (parts[0].equals("search")) {
            return ok(page(parts[1], catalogue.search(query.get("query"))));
        }
        if (parts[0].equals("albums") && parts.length == 3 && parts[2].equals("tracks")) {
            return ok(page("tracks", catalogue.album(parts[1])));
        }
        if (parts.length == 4 && parts[0].equals("users") && parts[2].equals("favorites")) {
            Set<String> ids = favorites.computeIfAbsent(parts[1] + "/" + parts[3], k -> ConcurrentHashMap.newKeySet());
            if (exchange.getRequestMethod().equals("POST")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ids.add(URLDecoder.decode(form.substring(form.indexOf('=') + 1), StandardCharsets.UTF_8));
                return ok(Catalogue.object());
            }
            List<Track> kept = new ArrayList<>();
            for (Track t : catalogue.tracks) {
                if (ids.contains(parts[3].equals("albums") ? t.albumId
                        : parts[3].equals("artists") ? String.valueOf(artist(t).get("id")) : t.id)) {
                    kept.add(t);
                }
            }
            return ok(page(parts[3], kept));
        }
        if (parts[0].equals("artists") && parts.length == 3) {
            List<Track> own = new ArrayList<>();
            for (Track t : catalogue.tracks) {
                if (String.valueOf(artist(t).get("id")).equals(parts[1])) {
                    own.add(t);
                }
            }
            boolean albums = parts[2].equals("albums");
            return ok(page(albums ? "albums" : "tracks", albums && !"ALBUMS".equals(query.get("filter")) ? new ArrayList<Track>() : own));
        }
        if (parts.length == 1) {
            List<Object> sections = new ArrayList<>();
            for (Track t : Catalogue.albums(catalogue.tracks)) {
                sections.add(Catalogue.object("name", t.album, "path", t.albumId, "hasAlbums", true, "hasTracks", true));
            }
            return ok(sections);
        }
        String last = parts[parts.length - 1];
        List<Track> album = parts.length == 3 ? catalogue.album(parts[1]) : new ArrayList<Track>();
        if (last.equals("tracks") || last.equals("albums") || last.equals("artists") || last.equals("playlists")) {
            return ok(page(last, album.isEmpty() ? catalogue.tracks : album));
        }
        return LoopbackHttpServer.reply(404, "{\"status\":404,\"userMessage\":\"not found\"}");
    }

    private static String[] ok(Object body) {
        return LoopbackHttpServer.reply(200, new Gson().toJson(body));
    }

    /** One page of items of a kind made from the tracks: the tracks, their albums or their artists. */
    private static Map<String, Object> page(String type, List<Track> tracks) {
        List<Object> items = new ArrayList<>();
        if (type.equals("tracks")) {
            for (Track t : tracks) {
                items.add(Catalogue.object("id", Long.parseLong(t.id), "title", t.title, "duration", t.seconds,
                        "artist", artist(t), "album", Catalogue.object("id", Long.parseLong(t.albumId), "title", t.album)));
            }
        } else if (type.equals("albums")) {
            for (Track t : Catalogue.albums(tracks)) {
                items.add(Catalogue.object("id", Long.parseLong(t.albumId), "title", t.album, "artist", artist(t)));
            }
        } else if (type.equals("artists")) {
            for (Track t : Catalogue.artists(tracks)) {
                items.add(artist(t));
            }
        }
        return Catalogue.object("offset", 0, "totalNumberOfItems", items.size(), "items", items);
    }

    private static Map<String, Object> artist(Track t) {
        return Catalogue.object("id", Math.abs(t.artist.hashCode()), "name", t.artist, "picture", "");
    }
}
