/*
 * Checks no app id, which the Qobuz API asks for on every request; the user comes only from the
 * user_auth_token query parameter.
 */
package standin.qobuz;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.AccountService;
import standin.Catalogue;
import standin.Catalogue.Track;
import standin.LoopbackHttpServer;

/**
 * Stand-in for the Qobuz web API on 127.0.0.1 (point {@code qobuz.base_url} at {@link #baseUrl()}):
 * it answers the catalogue search, an album with its tracks and the featured albums from the
 * catalogue its caller gives it, and signs accounts in for the speaker, which hands the account
 * and its token back to the app. A request with a token it did not give is refused. Each signed-in
 * user keeps playlists: he creates them (from track ids or an album), lists his own, gets one with
 * its tracks and adds tracks to it, each track taken from the catalogue by its id; a playlist
 * call without his token is refused.
 */
public final class QobuzStandIn implements AccountService {

    private final Catalogue catalogue;
    private final LoopbackHttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The users' playlists by id, in the order they were made. */
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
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
                "user", Catalogue.object("id", userId(name), "login", name, "email", name,
                        "credential", Catalogue.object("parameters", Catalogue.object("hires_purchases_streaming", true)))));
    }

    private String[] answer(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring("/api.json/0.2/".length());
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        Map<String, String> query = Catalogue.query(exchange);
        String token = query.get("user_auth_token");
        String user = token == null ? null : tokens.get(token);
        boolean usersOwn = path.startsWith("playlist/") && !path.equals("playlist/getFeatured");
        if (user == null && (usersOwn || token != null && !token.isEmpty())) {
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
                return notFound();
            }
            Map<String, Object> album = album(tracks.get(0));
            album.put("tracks", page(tracks(tracks)));
            return ok(album);
        }
        if (path.equals("album/getFeatured")) {
            return ok(Catalogue.object("albums", page(albums(Catalogue.albums(catalogue.tracks)))));
        }
        if (path.equals("playlist/getFeatured")) {
            return ok(Catalogue.object("playlists", page(new ArrayList<>())));
        }
        if (usersOwn) {
            synchronized (playlists) {
                return playlist(path.substring("playlist/".length()), user, query);
            }
        }
        return notFound();
    }

    /** One user's playlist call: getUserPlaylists, create, get or addTracks. */
    private String[] playlist(String call, String user, Map<String, String> query) {
        if (call.equals("getUserPlaylists")) {
            List<Object> items = new ArrayList<>();
            for (Playlist p : playlists.values()) {
                if (p.owner.equals(user)) {
                    items.add(playlist(p));
                }
            }
            return ok(Catalogue.object("playlists", page(items)));
        }
        if (call.equals("create")) {
            List<Track> tracks = query.containsKey("album_id") ? catalogue.album(query.get("album_id")) : byIds(query.get("track_ids"));
            if (tracks == null || tracks.isEmpty()) {
                return notFound();
            }
            Playlist p = new Playlist(String.valueOf(playlists.size() + 1), user, query.get("name"), query.get("description"),
                    "true".equals(query.get("is_public")), "true".equals(query.get("is_collaborative")));
            p.tracks.addAll(tracks);
            playlists.put(p.id, p);
            return ok(playlist(p));
        }
        Playlist p = playlists.get(query.getOrDefault("playlist_id", ""));
        if (call.equals("get") && p != null && (p.owner.equals(user) || p.isPublic || p.isCollaborative)) {
            int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), p.tracks.size());
            int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
            Map<String, Object> answer = playlist(p);
            answer.put("tracks", Catalogue.object("offset", offset, "limit", limit, "total", p.tracks.size(),
                    "items", tracks(p.tracks.subList(offset, Math.min(p.tracks.size(), offset + limit)))));
            return ok(answer);
        }
        List<Track> tracks = byIds(query.get("track_ids"));
        if (call.equals("addTracks") && p != null && (p.owner.equals(user) || p.isCollaborative) && tracks != null) {
            p.tracks.addAll(tracks);
            return ok(playlist(p));
        }
        return notFound();
    }

    /** The catalogue's tracks of the comma-separated ids; null when one is not in it. */
    private List<Track> byIds(String ids) {
        List<Track> found = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            Track track = catalogue.findTrack(id);
            if (track == null) {
                return null;
            }
            found.add(track);
        }
        return found;
    }

    private static Map<String, Object> playlist(Playlist p) {
        return Catalogue.object("id", p.id, "name", p.name, "description", p.description,
                "owner", Catalogue.object("id", userId(p.owner), "name", p.owner), "tracks_count", p.tracks.size(),
                "duration", p.tracks.stream().mapToInt(t -> t.seconds).sum(), "is_public", p.isPublic,
                "is_collaborative", p.isCollaborative);
    }

    private static String userId(String name) {
        return String.valueOf(Math.abs(name.hashCode()));
    }

    private static String[] notFound() {
        return LoopbackHttpServer.reply(404, "{\"status\":\"error\",\"code\":404,\"message\":\"No result available\"}");
    }

    private static String[] ok(Object body) {
        return LoopbackHttpServer.reply(200, new Gson().toJson(body));
    }

    /**
     * Ignores any limit and offset the caller sends and always reports the whole list from offset
     * 0, where the Qobuz API pages its search and featured results by those parameters.
     */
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

    /** A user's playlist: its owner's name, name, privacy and tracks. */
    private static final class Playlist {
        final String id;
        final String owner;
        final String name;
        final String description;
        final boolean isPublic;
        final boolean isCollaborative;
        final List<Track> tracks = new ArrayList<>();

        Playlist(String id, String owner, String name, String description, boolean isPublic, boolean isCollaborative) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.isPublic = isPublic;
            this.isCollaborative = isCollaborative;
        }
    }

    private static List<Object> artists(List<Track> firsts) {
        List<Object> items = new ArrayList<>();
        for (Track t : firsts) {
            items.add(Catalogue.object("id", t.artistId(), "name", t.artist));
        }
        return items;
    }
}
