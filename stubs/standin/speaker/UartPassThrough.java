package standin.speaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a speaker's MCU behind its UART pass-through port (a device channel): a TCP server
 * at the speaker's address taking "MCU+PAS+...&" commands. It keeps the values they set (EQ levels 1xx-4xx and
 * preset, bass, treble, virtual surround, midnight and subwoofer, the light's power, brightness,
 * mode and colour) and answers the queries on the connection they came on: EQG with the EQ levels,
 * EQS with the preset ("MCU+EQS+code&"), GET with bass and treble, and either light status query
 * with the light's power in JSON ("MCU+PAS+{"light_power":"ON"}&").
 */
public class UartPassThrough extends TcpChannel {

    /** The values set, by name: "1" to "4" the EQ levels, "EQ" the preset, "B", "T", "V", "M", "S", "light", "BRI"... */
    public final Map<String, String> values = new ConcurrentHashMap<>();
    /** The commands received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public UartPassThrough() {
        // as the app's EQ reset leaves them: treble and bass at the middle, 3D off, bass boost on
        values.put("1", "106");
        values.put("2", "206");
        values.put("3", "300");
        values.put("4", "407");
        values.put("B", "B00");
        values.put("T", "T00");
        values.put("light", "OFF");
        values.put("BRI", "100");
    }

    @Override
    void serve(Socket client) throws IOException {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[1024];
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        int n;
        while ((n = in.read(buffer)) > 0) {
            pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            int end;
            while ((end = pending.indexOf("&")) >= 0) {
                String command = pending.substring(0, end + 1);
                pending.delete(0, end + 1);
                received.add(command);
                String reply = answer(command);
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
    }

    /** Keeps what command sets; the answer to a query, else null. */
    String answer(String command) {
        // the cast models' EQ query, the one command without a closing "&", is not served here
        String body = command.replace("MCU+EQ++GET", "");
        if (!body.startsWith("MCU+PAS+")) {
            return null;
        }
        body = body.substring(8, body.length() - 1);
        if (body.matches("[1-4]\\d\\d")) {
            values.put(body.substring(0, 1), body);
        } else if (body.equals("EQG")) {
            return replies("1", "2", "3", "4");
        } else if (body.equals("EQS")) {
            return values.containsKey("EQ") ? "MCU+EQS+" + values.get("EQ") + "&" : null;
        } else if (body.startsWith("EQ")) {
            values.put("EQ", body.equals("EQA") ? "10" : body.substring(2));
        } else if (body.matches("[BTVMS]-?\\d+")) {
            values.put(body.substring(0, 1), body);
        } else if (body.equals("GET")) {
            return replies("B", "T", "V", "M", "S");
        } else if (body.matches("IOT\\d+\\+(ON|OFF)")) {
            values.put("light", body.substring(body.indexOf('+') + 1));
        } else if (body.matches("IOT\\d+\\+Getlightstatus") || body.equals("GetStatus")) {
            return "MCU+PAS+{\"light_power\":\"" + values.get("light") + "\"}&";
        } else if (body.matches("IOT\\d+(Color|Percentage|Gobed|Getup)\\+.*")) {
            values.put(body.replaceAll("IOT\\d+(\\w+)\\+.*", "$1"), body.substring(body.indexOf('+') + 1));
        } else if (body.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(body);
                values.put("light", json.optString("light_power", values.get("light")));
                if (json.has("fan_power")) {
                    values.put("fan", json.getString("fan_power"));
                }
            } catch (JSONException e) {
                return null;
            }
        } else if (body.equals("LIGHT+GET")) {
            return "MCU+PAS+LIGHT+BRI+" + values.get("BRI") + "&";
        } else if (body.matches("LIGHT\\+(ON|OFF)")) {
            values.put("light", body.substring(6));
        } else if (body.matches("LIGHT\\+(BRI|MODE)\\+.*")) {
            values.put(body.substring(6, body.lastIndexOf('+')), body.substring(body.lastIndexOf('+') + 1));
        }
        return null;
    }

    /** The kept values of names, each as "MCU+PAS+value&". */
    private String replies(String... names) {
        StringBuilder reply = new StringBuilder();
        for (String name : names) {
            if (values.containsKey(name)) {
                reply.append("MCU+PAS+").append(values.get(name)).append('&');
            }
        }
        return reply.toString();
    }
}
