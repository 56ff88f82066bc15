package standin.tidal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.AccountService;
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
public final class TidalStandIn implements AccountService {

    private final Catalogue catalogue;
    private final LoopbackHttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The ids each user ("userId/kind") added to favourites. */
    private final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
    /** The codes the sign-in gave, each as "account\nclient id\nredirect", until exchanged. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The tokens the code exchange gave, with their account. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Each account's plan, each artist's biography, as the caller gives them. */
    private final Map<String, String> plans = new ConcurrentHashMap<>();
    private final Map<String, String> bios = new ConcurrentHashMap<>();
    /** The playlists by uuid: the title, then the ids of their tracks; and those each user id created. */
    private final Map<String, List<String>> playlists = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> owned = new ConcurrentHashMap<>();
    /** Each request's path and query, in order. */
    public final List<String> requests = new ArrayList<>();

    public TidalStandIn(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        server = new LoopbackHttpServer().route("/v1/", this::answer).route("/login/", this::login).start();
    }

    public String apiBase() {
        return server.url("/v1/");
    }

    public void stop() {
        server.stop();
    }

    /**
     * Signs an account in as the speaker does for the app: its session as the speaker reports it
     * ("msg" Auto_Define, "userId", "sessionId", "countryCode") as JSON, or null when the name or
     * password is wrong.
     */
    public String signIn(String name, String password) {
        if (!catalogue.signIn(name, password)) {
            return null;
        }
        String session = "S-" + name;
        sessions.put(session, name);
        return new Gson().toJson(Catalogue.object("msg", "Auto_Define", "userId", user(name).get("userId"),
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
        String[] signedIn = signedInAnswer(exchange, parts, query);
        if (signedIn != null) {
            return signedIn;
        }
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

    /**
     * The sign-in pages ({@link #loginBase()}): "authorize" shows the page to sign in; its POST
     * with a right name and password answers the client's redirect with a code, with a wrong one
     * the message (401); "oauth2/token" takes a code back with the same client id and redirect
     * once, and answers the account's token and user; any other page is a plain one.
     */
    private String[] login(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/login/".length());
        Map<String, String> form = Catalogue.query(exchange);
        if (exchange.getRequestMethod().equals("POST")) {
            form.putAll(form(exchange));
        }
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("oauth2") || form.containsKey("username") ? "application/json" : "text/html");
        if (path.equals("authorize") && exchange.getRequestMethod().equals("POST")) {
            if (!catalogue.signIn(form.get("username"), form.get("password"))) {
                return LoopbackHttpServer.reply(401, "{\"userMessage\":\"Wrong name or password\"}");
            }
            String code = "C-" + UUID.randomUUID();
            codes.put(code, form.get("username") + "\n" + form.get("client_id") + "\n" + form.get("redirect_uri"));
            return ok(Catalogue.object("redirect", form.get("redirect_uri") + "?code=" + code + "&state=" + form.get("state")));
        }
        if (path.equals("authorize")) {
            return LoopbackHttpServer.reply(200, LOGIN_PAGE);
        }
        if (path.equals("oauth2/token")) {
            String[] given = codes.getOrDefault(String.valueOf(form.get("code")), "").split("\n");
            if (given.length < 3 || !given[1].equals(form.get("client_id")) || !given[2].equals(form.get("redirect_uri"))) {
                return LoopbackHttpServer.reply(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid authorization code\"}");
            }
            codes.remove(form.get("code"));
            String token = "T-" + UUID.randomUUID();
            tokens.put(token, given[0]);
            return ok(Catalogue.object("access_token", token, "refresh_token", "R-" + token, "token_type", "Bearer",
                    "expires_in", 86400, "user", user(given[0])));
        }
        return LoopbackHttpServer.reply(200, "<html><body>" + path + "</body></html>");
    }

    /**
     * The sign-in page: its script posts the name and password with the page's own query (client
     * id, redirect, state) and then goes to the redirect it is given, or shows the message.
     */
    private static final String LOGIN_PAGE = "<html><body><h1>Sign in to TIDAL</h1><p id=\"message\"></p>"
            + "<form id=\"f\"><input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form>"
            + "<script>document.getElementById('f').onsubmit = function (e) { e.preventDefault();"
            + " fetch('authorize' + location.search, {method: 'POST', body: new URLSearchParams(new FormData(this))})"
            + ".then(function (r) { return r.json(); }).then(function (a) { if (a.redirect) { location.href = a.redirect; }"
            + " else { document.getElementById('message').textContent = a.userMessage; } }); };</script></body></html>";

    /** The root of the sign-in pages (point tidal.login.base at it). */
    public String loginBase() {
        return server.url("/login/");
    }

    /** Gives the account a plan (HIFI, PREMIUM, ...), which its subscription reports. */
    public TidalStandIn plan(String name, String type) {
        plans.put(name, type);
        return this;
    }

    /** Keeps a playlist of the catalogue's tracks of the given ids, under its uuid and title. */
    public TidalStandIn playlist(String uuid, String title, String... trackIds) {
        playlists.put(uuid, new ArrayList<>(Arrays.asList(title)));
        playlists.get(uuid).addAll(Arrays.asList(trackIds));
        return this;
    }

    /** Gives the artist a biography, which artists/ID/bio answers. */
    public TidalStandIn bio(String artist, String text) {
        bios.put(artist, text);
        return this;
    }

    private Map<String, Object> user(String name) {
        return Catalogue.object("userId", String.valueOf(Math.abs(name.hashCode())), "username", name,
                "email", name + "@example.com", "countryCode", "US");
    }

    /**
     * What a token the sign-in gave (Authorization: Bearer) reads: its sessions, a user's
     * subscription, favourite ids and playlists (a POST creates one), an album, an artist with its
     * top tracks, albums, bio and similar artists (the catalogue's others), a playlist and its
     * items, and playlists found by a search; null for the rest.
     */
    private String[] signedInAnswer(HttpExchange exchange, String[] parts, Map<String, String> query) throws IOException {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String name = bearer == null ? null : tokens.get(bearer.substring("Bearer ".length()));
        String id = parts.length > 1 ? parts[1] : "";
        String last = parts[parts.length - 1];
        if (parts[0].equals("sessions") && name != null) {
            sessions.put("S-" + name, name);
            return ok(Catalogue.object("sessionId", "S-" + name, "userId", user(name).get("userId"), "countryCode", "US"));
        }
        if (parts[0].equals("users") && parts.length == 3 && last.equals("subscription")) {
            String plan = plans.get(accountOf(id));
            return plan == null ? LoopbackHttpServer.reply(404, "{\"status\":404,\"userMessage\":\"No subscription\"}")
                    : ok(Catalogue.object("status", "ACTIVE", "highestSoundQuality", plan.equalsIgnoreCase("HIFI") ? "LOSSLESS" : "HIGH",
                    "subscription", Catalogue.object("type", plan, "offlineGracePeriod", 30)));
        }
        if (parts[0].equals("users") && parts.length == 4 && last.equals("ids")) {
            Map<String, Object> ids = Catalogue.object();
            for (String kind : new String[]{"ARTIST", "ALBUM", "PLAYLIST", "TRACK", "VIDEO"}) {
                ids.put(kind, new ArrayList<>(favorites.getOrDefault(id + "/" + kind.toLowerCase() + "s", Set.of())));
            }
            return ok(ids);
        }
        if (parts[0].equals("users") && parts.length == 3 && last.equals("playlists")) {
            if (exchange.getRequestMethod().equals("POST")) {
                String uuid = UUID.randomUUID().toString();
                playlist(uuid, form(exchange).get("title"));
                owned.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(uuid);
                return ok(playlistItem(uuid));
            }
            List<Object> items = new ArrayList<>();
            for (String uuid : owned.getOrDefault(id, Set.of())) {
                items.add(playlistItem(uuid));
            }
            return ok(Catalogue.object("offset", 0, "totalNumberOfItems", items.size(), "items", items));
        }
        if (parts[0].equals("albums") && parts.length == 2 && !catalogue.album(id).isEmpty()) {
            Track t = catalogue.album(id).get(0);
            return ok(Catalogue.object("id", Long.parseLong(t.albumId), "title", t.album, "artist", artist(t),
                    "numberOfTracks", catalogue.album(id).size(), "cover", ""));
        }
        if (parts[0].equals("artists") && parts.length >= 2) {
            List<Track> byArtist = new ArrayList<>();
            for (Track t : catalogue.tracks) {
                if (String.valueOf(artist(t).get("id")).equals(id)) {
                    byArtist.add(t);
                }
            }
            if (byArtist.isEmpty()) {
                return LoopbackHttpServer.reply(404, "{\"status\":404,\"userMessage\":\"not found\"}");
            } else if (parts.length == 2) {
                return ok(artist(byArtist.get(0)));
            } else if (last.equals("toptracks")) {
                return ok(page("tracks", byArtist));
            } else if (last.equals("albums")) {
                return ok(page("albums", "ALBUMS".equals(query.getOrDefault("filter", "ALBUMS")) ? byArtist : new ArrayList<Track>()));
            } else if (last.equals("bio")) {
                String text = bios.get(byArtist.get(0).artist);
                return text == null ? LoopbackHttpServer.reply(404, "{\"status\":404,\"userMessage\":\"No bio\"}")
                        : ok(Catalogue.object("source", "TIDAL", "lastUpdated", "", "text", text));
            } else if (last.equals("similar")) {
                List<Track> others = new ArrayList<>(catalogue.tracks);
                others.removeAll(byArtist);
                return ok(page("artists", others));
            }
        }
        if (parts[0].equals("playlists") && playlists.containsKey(id)) {
            if (parts.length == 2) {
                return ok(playlistItem(id));
            }
            List<Object> items = new ArrayList<>();
            for (Object track : (List<?>) page("tracks", tracksOf(id)).get("items")) {
                items.add(Catalogue.object("item", track, "type", "track"));
            }
            return ok(Catalogue.object("offset", 0, "totalNumberOfItems", items.size(), "items", items));
        }
        if (parts[0].equals("search") && query.getOrDefault("types", "").equalsIgnoreCase("PLAYLISTS")) {
            String q = query.getOrDefault("query", "").toLowerCase();
            List<Object> items = new ArrayList<>();
            for (String uuid : playlists.keySet()) {
                if (playlists.get(uuid).get(0).toLowerCase().contains(q)) {
                    items.add(playlistItem(uuid));
                }
            }
            return ok(Catalogue.object("playlists", Catalogue.object("offset", 0, "totalNumberOfItems", items.size(), "items", items)));
        }
        return null;
    }

    /** A POST's form fields (name=value pairs), decoded. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The account of a user id. */
    private String accountOf(String userId) {
        for (String name : tokens.values()) {
            if (user(name).get("userId").equals(userId)) {
                return name;
            }
        }
        return null;
    }

    private List<Track> tracksOf(String uuid) {
        List<Track> found = new ArrayList<>();
        for (String trackId : playlists.get(uuid).subList(1, playlists.get(uuid).size())) {
            Track t = catalogue.findTrack(trackId);
            if (t != null) {
                found.add(t);
            }
        }
        return found;
    }

    private Map<String, Object> playlistItem(String uuid) {
        return Catalogue.object("uuid", uuid, "title", playlists.get(uuid).get(0), "numberOfTracks", tracksOf(uuid).size(),
                "type", "USER", "squareImage", "");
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
