/*
 * Serves every list from the whole catalogue with no paging, and checks no key or token on any
 * request, unlike the Napster API, which asks for an apikey and honours limit and offset.
 */
package standin.napster;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AccountService;
import standin.Catalogue;
import standin.Catalogue.Track;
import standin.LoopbackHttpServer;

/**
 * Stand-in for the Napster web API on 127.0.0.1 (point {@code napster.api.base} at
 * {@link #apiBase()}): it answers the album lists, an album with its tracks, a track and the search
 * from the catalogue its caller gives it, and checks an account's password for the speaker, which
 * signs the app in.
 */
public final class NapsterStandIn implements AccountService {

    private final Catalogue catalogue;
    private final LoopbackHttpServer server;
    /** Each request's path and query, in order. */
    public final List<String> requests = new ArrayList<>();

    public NapsterStandIn(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        server = new LoopbackHttpServer().route("/v2.2/", this::answer).start();
    }

    public String apiBase() {
        return server.url("/v2.2/");
    }

    public void stop() {
        server.stop();
    }

    /** The account as the speaker reports it once signed in; null when the name or password is wrong. */
    public String signIn(String name, String password) {
        return catalogue.signIn(name, password)
                ? new Gson().toJson(Catalogue.object("msg", "Auto_Define", "username", name, "state", "ACTIVE")) : null;
    }

    @SuppressWarnings("unchecked")
    private String[] answer(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring("/v2.2/".length());
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        String[] parts = path.split("/");
        if (parts[0].equals("search")) {
            // Any search type parameter is ignored: tracks, albums and artists always come back
            // together, where the Napster API can narrow a search to one kind.
            List<Track> found = catalogue.search(Catalogue.query(exchange).get("query"));
            return ok(Catalogue.object("search", Catalogue.object("data", Catalogue.object("tracks", tracks(found),
                    "albums", albums(Catalogue.albums(found)), "artists", artists(Catalogue.artists(found))))));
        }
        if (parts[0].equals("albums") && parts.length >= 2 && parts[1].startsWith("Alb.")) {
            List<Track> album = catalogue.album(parts[1]);
            if (album.isEmpty()) {
                return LoopbackHttpServer.reply(404, "{\"code\":\"NotFoundError\"}");
            }
            if (parts.length == 3) {
                return ok(Catalogue.object("tracks", tracks(album)));
            }
            Map<String, Object> one = (Map<String, Object>) albums(album.subList(0, 1)).get(0);
            one.put("tracks", tracks(album));
            return ok(Catalogue.object("albums", List.of(one)));
        }
        if (parts[0].equals("tracks") && parts.length == 2) {
            Track one = catalogue.findTrack(parts[1]);
            return ok(Catalogue.object("tracks", tracks(one == null ? new ArrayList<>() : List.of(one))));
        }
        String kind = parts[parts.length - 1];
        if (parts.length >= 2 && parts[parts.length - 2].equals("albums")) {
            kind = "albums";
        }
        if (kind.equals("albums")) {
            return ok(Catalogue.object("albums", albums(Catalogue.albums(catalogue.tracks))));
        }
        if (kind.equals("tracks") || kind.equals("top")) {
            return ok(Catalogue.object("tracks", tracks(catalogue.tracks)));
        }
        if (kind.equals("artists")) {
            return ok(Catalogue.object("artists", artists(Catalogue.artists(catalogue.tracks))));
        }
        return ok(Catalogue.object(kind, new ArrayList<>()));
    }

    private static String[] ok(Object body) {
        return LoopbackHttpServer.reply(200, new Gson().toJson(body));
    }

    private static List<Object> tracks(List<Track> tracks) {
        List<Object> items = new ArrayList<>();
        for (Track t : tracks) {
            items.add(Catalogue.object("id", t.id, "name", t.title, "playbackSeconds", t.seconds, "albumId", t.albumId,
                    "albumName", t.album, "artistId", "Art." + t.artistId(), "artistName", t.artist));
        }
        return items;
    }

    private static List<Object> albums(List<Track> firsts) {
        List<Object> items = new ArrayList<>();
        for (Track t : firsts) {
            items.add(Catalogue.object("id", t.albumId, "name", t.album, "artistName", t.artist,
                    "contributingArtists", Catalogue.object("primaryArtist", "Art." + t.artistId())));
        }
        return items;
    }

    private static List<Object> artists(List<Track> firsts) {
        List<Object> items = new ArrayList<>();
        for (Track t : firsts) {
            items.add(Catalogue.object("id", "Art." + t.artistId(), "name", t.artist));
        }
        return items;
    }
}
