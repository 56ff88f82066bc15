package standin.deezer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.AccountService;
import standin.Catalogue;
import standin.Catalogue.Track;
import standin.LoopbackHttpServer;

/**
 * Stand-in for the Deezer service on 127.0.0.1 (point {@code deezer.base_url} at {@link #baseUrl()}):
 * entries as the app reads them ({"id", "title" (a search's query, an album's name), "url" (its own address), "data": {"items"}}), answered from the catalogue its
 * caller gives it: the signed-in user's menu ("menu": the flow, charts, search and log out), the search
 * and its track, album and artist lists, an album's tracks (each with a streamUrl), the flow
 * (every track) and the charts (entries "charts.tracks", "charts.albums", "charts.artists" of the
 * whole catalogue). Each track has its own address ("track/ID"), whose answer carries its actions: the
 * favourite one (insert, or remove once the app has made it a favourite) at "track/ID/favorite.insert"
 * or ".remove". It checks an account's password for the speaker, which signs the app in.
 */
public final class DeezerStandIn implements AccountService {

    private final Catalogue catalogue;
    private final LoopbackHttpServer server;
    /** Each request's path and query, in order. */
    public final List<String> requests = new ArrayList<>();
    /** The ids of the tracks the app has made favourites. */
    public final Set<String> favorites = ConcurrentHashMap.newKeySet();

    public DeezerStandIn(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        server = new LoopbackHttpServer().route("/", this::answer).start();
    }

    public String baseUrl() {
        return server.url("/");
    }

    public void stop() {
        server.stop();
    }

    /** The user as the speaker reports it once signed in (its menu at "menu"); null when refused. */
    public String signIn(String name, String password) {
        return catalogue.signIn(name, password)
                ? new Gson().toJson(Catalogue.object("msg", "Auto_Define", "user_name", name, "list_url", "menu")) : null;
    }

    private String[] answer(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring(1);
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        String q = Catalogue.query(exchange).get("q");
        String title = q == null ? path : q;
        List<Object> items = new ArrayList<>();
        if (path.equals("menu")) {
            items.add(Catalogue.object("id", "user.flow", "title", "Flow", "url", "flow"));
            items.add(Catalogue.object("id", "charts", "title", "Charts", "url", "charts"));
            items.add(Catalogue.object("id", "search", "title", "Search", "url", "search"));
            items.add(Catalogue.object("id", "user.logout", "title", "Log out"));
        } else if (path.equals("search")) {
            for (String kind : new String[]{"track", "album", "artist"}) {
                items.add(Catalogue.object("id", "search." + kind, "title", kind, "url", "search/" + kind + "?q=" + q));
            }
        } else if (path.matches("(search|charts)/(track|album|artist)")) {
            items = list(path.substring(path.indexOf('/') + 1), catalogue.search(q));
        } else if (path.equals("charts")) {
            for (String kind : new String[]{"track", "album", "artist"}) {
                items.add(Catalogue.object("id", "charts." + kind + "s", "title", kind, "name", "Charts " + kind + "s",
                        "url", "charts/" + kind, "data", Catalogue.object("items", list(kind, catalogue.tracks))));
            }
        } else if (path.startsWith("album/")) {
            List<Track> album = catalogue.album(path.substring("album/".length()));
            if (album.isEmpty()) {
                return LoopbackHttpServer.reply(404, "{\"error\":\"no such album\"}");
            }
            items = tracks(album);
            title = album.get(0).album;
        } else if (path.matches("track/[^/]+(/favorite\\.(insert|remove))?")) {
            String[] parts = path.split("/");
            for (Track t : catalogue.tracks) {
                if (!t.id.equals(parts[1])) {
                    continue;
                }
                String message = null;
                if (parts.length == 3 && parts[2].endsWith("insert")) {
                    favorites.add(t.id);
                    message = t.title + " added to your favourites";
                } else if (parts.length == 3) {
                    favorites.remove(t.id);
                    message = t.title + " removed from your favourites";
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> track = (Map<String, Object>) tracks(Collections.singletonList(t)).get(0);
                track.put("message", message);
                return LoopbackHttpServer.reply(200, new Gson().toJson(track));
            }
            return LoopbackHttpServer.reply(404, "{\"error\":\"no such track\"}");
        } else if (path.equals("flow")) {
            items = tracks(catalogue.tracks);
        } else {
            return LoopbackHttpServer.reply(404, "{\"error\":\"not found\"}");
        }
        String raw = exchange.getRequestURI().getRawQuery();
        return LoopbackHttpServer.reply(200, new Gson().toJson(Catalogue.object("id", path, "title", title,
                "url", raw == null ? path : path + "?" + raw, "data", Catalogue.object("items", items))));
    }

    /** An id as the service writes it: a JSON array of the kind, a tag and the number. */
    private static String id(String kind, String number) {
        return "[\"" + kind + "\",\"standin\",\"" + number + "\"]";
    }

    /** The tracks, their albums or their artists, as a list of entries of that kind. */
    private List<Object> list(String kind, List<Track> tracks) {
        if (kind.equals("track")) {
            return tracks(tracks);
        }
        List<Object> items = new ArrayList<>();
        for (Track t : kind.equals("album") ? Catalogue.albums(tracks) : Catalogue.artists(tracks)) {
            items.add(kind.equals("artist") ? artist(t) : Catalogue.object("id", id("album", t.albumId), "title", t.album,
                    "url", "album/" + t.albumId, "artist", artist(t)));
        }
        return items;
    }

    /** The tracks as entries, each with its own address, its favourite action and the address its audio streams from. */
    private List<Object> tracks(List<Track> tracks) {
        List<Object> items = new ArrayList<>();
        for (Track t : tracks) {
            String favorite = favorites.contains(t.id) ? "favorite.remove" : "favorite.insert";
            items.add(Catalogue.object("id", id("track", t.id), "title", t.title, "duration", t.seconds,
                    "artist", artist(t), "album", Catalogue.object("id", id("album", t.albumId), "name", t.album),
                    "streamUrl", server.url("stream/" + t.id), "url", "track/" + t.id,
                    "actions", Collections.singletonList(Catalogue.object("id", favorite, "url", "track/" + t.id + "/" + favorite))));
        }
        return items;
    }

    private static Map<String, Object> artist(Track t) {
        return Catalogue.object("id", id("artist", String.valueOf(Math.abs(t.artist.hashCode()))), "name", t.artist,
                "title", t.artist, "url", "search/track?q=" + t.artist);
    }
}
