package standin.pandora;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Pandora as a speaker runs it (the speaker signs in to Pandora itself and holds its
 * stations as queues): it keeps the accounts and each account's stations its caller gives it and
 * answers the queue actions that the speaker running it ({@code LoopbackSpeaker.pandora}) hands
 * on: CreateQueue of a "Pandora" queue carrying an
 * account signs in (a wrong password signs out, status 3), BrowseQueue "Pandora" gives the sign-in
 * state (MarkSearch 1 when signed in), BrowseQueue "TotalQueue" the signed-in account's stations,
 * PlayQueueWithIndex plays one of them.
 */
public final class PandoraOnSpeaker {

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, List<String>> stations = new LinkedHashMap<>();
    private String user = "";
    private String status = "0";
    private volatile String playing = "";

    /** Adds an account with its stations. */
    public PandoraOnSpeaker account(String name, String password, String... stationNames) {
        passwords.put(name, password);
        stations.put(name, new ArrayList<>(List.of(stationNames)));
        return this;
    }

    /** CreateQueue: a Pandora sign-in queue signs the speaker in or out; false for any other queue. */
    public synchronized boolean createQueue(String queueXml) {
        if (!"Pandora".equals(field(queueXml, "ListName"))) {
            return false;
        }
        String name = field(queueXml, "Login_username");
        boolean ok = passwords.containsKey(name) && passwords.get(name).equals(field(queueXml, "Login_password"));
        user = ok ? name : "";
        status = ok ? "1" : "3";
        return true;
    }

    /** Whether BrowseQueue of that name is Pandora's: its sign-in queue, or every station queue while signed in. */
    public synchronized boolean holds(String queueName) {
        return "Pandora".equals(queueName) || "TotalQueue".equals(queueName) && !user.isEmpty();
    }

    /** BrowseQueue: the Pandora queue with the sign-in state, or every station queue. */
    public synchronized String browseQueue(String queueName) {
        if ("TotalQueue".equals(queueName)) {
            StringBuilder sb = new StringBuilder("<TotalQueue>");
            for (String station : stations.getOrDefault(user, new ArrayList<String>())) {
                sb.append("<PlayList><ListName>").append(escape(station)).append("</ListName><ListInfo><SourceName>Pandora")
                        .append("</SourceName><PicUrl>http://127.0.0.1/pandora.png</PicUrl><Radio>1</Radio></ListInfo></PlayList>");
            }
            return sb.append("</TotalQueue>").toString();
        }
        return "<PlayList><ListName>Pandora</ListName><ListInfo><SourceName>Pandora</SourceName><MarkSearch>" + status
                + "</MarkSearch><Login_username>" + escape(user) + "</Login_username><Login_password>"
                + escape(passwords.getOrDefault(user, "")) + "</Login_password></ListInfo></PlayList>";
    }

    /** PlayQueueWithIndex: plays a station of the signed-in account; false for any other queue. */
    public synchronized boolean playQueueWithIndex(String queueName, int index) {
        if (!stations.getOrDefault(user, new ArrayList<String>()).contains(queueName)) {
            return false;
        }
        playing = queueName;
        return true;
    }

    /** The station playing, empty before one plays. */
    public String playing() {
        return playing;
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
