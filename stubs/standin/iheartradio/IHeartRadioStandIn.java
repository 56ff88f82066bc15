package standin.iheartradio;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.AccountService;
import standin.Catalogue;
import standin.Catalogue.Track;
import standin.LoopbackHttpServer;

/**
 * Stand-in for the iHeartRadio web API on 127.0.0.1 (point {@code iheartradio.api.base} at
 * {@link #apiBase()}): it answers the live-station genres, a genre's stations, one station and the
 * recommendations from the stations its caller gives it, each a catalogue entry whose title is
 * the station's name, whose artist is its description and whose album is its genre. It signs
 * accounts in for the speaker, which hands the session to the app; the user's own requests carry
 * it, and one it did not give is refused.
 */
public final class IHeartRadioStandIn implements AccountService {

    private final Catalogue stations;
    private final LoopbackHttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Each request's path and query, with the user and session headers, as "uri|user|session". */
    public final List<String> requests = new ArrayList<>();

    public IHeartRadioStandIn(Catalogue stations) throws IOException {
        this.stations = stations;
        server = new LoopbackHttpServer().route("/api/", this::answer).start();
    }

    public String apiBase() {
        return server.url("/");
    }

    public void stop() {
        server.stop();
    }

    /** The session the speaker reports once signed in ("profileId", "sessionId"); null when refused. */
    public String signIn(String email, String password) {
        if (!stations.signIn(email, password)) {
            return null;
        }
        String profile = "p-" + Math.abs(email.hashCode());
        sessions.put("s-" + profile, profile);
        return new Gson().toJson(Catalogue.object("msg", "Auto_Define", "user_name", email, "profileId", profile,
                "sessionId", "s-" + profile));
    }

    private String[] answer(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring("/api/v2/".length());
        String session = exchange.getRequestHeaders().getFirst("X-Session-ID");
        synchronized (requests) {
            requests.add(exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("X-User-ID") + "|" + session);
        }
        if (session != null && !sessions.containsKey(session)) {
            return LoopbackHttpServer.reply(401, "{\"error\":\"unknown session\"}");
        }
        List<Object> hits = new ArrayList<>();
        if (path.equals("content/liveStations/genres")) {
            for (Track t : Catalogue.albums(stations.tracks)) {
                hits.add(Catalogue.object("id", t.albumId, "name", t.album));
            }
        } else if (path.equals("content/liveStations")) {
            String genre = Catalogue.query(exchange).get("genreName");
            for (Track t : stations.tracks) {
                if (t.album.equals(genre)) {
                    hits.add(station(t));
                }
            }
        } else if (path.startsWith("content/liveStations/")) {
            for (Track t : stations.tracks) {
                if (t.id.equals(path.substring("content/liveStations/".length()))) {
                    hits.add(station(t));
                }
            }
            if (hits.isEmpty()) {
                return LoopbackHttpServer.reply(404, "{\"error\":\"no such station\"}");
            }
        } else if (path.equals("recs/forYou")) {
            for (Track t : stations.tracks) {
                hits.add(station(t));
            }
            return LoopbackHttpServer.reply(200, new Gson().toJson(Catalogue.object("values", hits)));
        } else {
            return LoopbackHttpServer.reply(404, "{\"error\":\"not found\"}");
        }
        return LoopbackHttpServer.reply(200, new Gson().toJson(Catalogue.object("hits", hits)));
    }

    private static Map<String, Object> station(Track t) {
        return Catalogue.object("id", t.id, "name", t.title, "type", "LIVE", "description", t.artist);
    }
}
