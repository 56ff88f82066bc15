package standin.vtuner;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.LoopbackHttpServer;

/**
 * Stand-in for the vTuner radio directory (XML lists of Item entries) on 127.0.0.1: it holds the
 * folders and stations its caller gives it, hands out a session token (loginXML.asp), and answers
 * navXML.asp (the folders, or one folder's stations) and Search.asp (the stations whose name holds
 * the words) from them. Point the app at {@link #baseUrl()} with VTunerApi.baseUrl.
 */
public final class VTunerDirectory {

    private final Map<String, String> folderTitles = new LinkedHashMap<>();
    private final Map<String, List<String[]>> stations = new LinkedHashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final LoopbackHttpServer server;

    public VTunerDirectory() throws IOException {
        server = new LoopbackHttpServer().route("/setupapp/asp/browsexml/", this::answer).start();
    }

    /** Adds a folder of the top directory. */
    public VTunerDirectory folder(String id, String title) {
        folderTitles.put(id, title);
        stations.put(id, new ArrayList<String[]>());
        return this;
    }

    /** Adds a station (numeric id) to a folder. */
    public VTunerDirectory station(String folderId, long id, String name, String stream) {
        stations.get(folderId).add(new String[]{String.valueOf(id), name, stream});
        return this;
    }

    public String baseUrl() {
        return server.url("/setupapp/");
    }

    /** The session tokens handed out so far. */
    public List<String> tokens() {
        return tokens;
    }

    public void stop() {
        server.stop();
    }

    private String[] answer(HttpExchange exchange) {
        String page = exchange.getRequestURI().getPath().substring("/setupapp/asp/browsexml/".length());
        Map<String, String> query = LoopbackHttpServer.query(exchange);
        StringBuilder items = new StringBuilder();
        if (page.equals("loginXML.asp")) {
            tokens.add("tk" + (tokens.size() + 1));
            return LoopbackHttpServer.reply(200, "<EncryptedToken>" + tokens.get(tokens.size() - 1) + "</EncryptedToken>");
        } else if (page.equals("navXML.asp") && query.getOrDefault("gofile", "").isEmpty()) {
            for (Map.Entry<String, String> f : folderTitles.entrySet()) {
                items.append("<Item><ItemType>Dir</ItemType><Title>").append(escape(f.getValue())).append("</Title><UrlDir>")
                        .append(escape(baseUrl() + "asp/browsexml/navXML.asp?gofile=" + f.getKey())).append("</UrlDir></Item>");
            }
        } else if (page.equals("navXML.asp") && stations.containsKey(query.get("gofile"))) {
            for (String[] s : stations.get(query.get("gofile"))) {
                items.append(station(s));
            }
        } else if (page.equals("Search.asp")) {
            String words = query.getOrDefault("search", "").toLowerCase();
            for (List<String[]> list : stations.values()) {
                for (String[] s : list) {
                    if (s[1].toLowerCase().contains(words)) {
                        items.append(station(s));
                    }
                }
            }
        } else {
            return LoopbackHttpServer.reply(404, "<ListOfItems><ItemCount>-1</ItemCount></ListOfItems>");
        }
        return LoopbackHttpServer.reply(200, "<ListOfItems>" + items + "</ListOfItems>");
    }

    private static String station(String[] s) {
        return "<Item><ItemType>Station</ItemType><StationId>" + s[0] + "</StationId><StationName>" + escape(s[1])
                + "</StationName><StationUrl>" + escape(s[2]) + "</StationUrl></Item>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
