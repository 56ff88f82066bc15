package standin.iot;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackHttpServer;

/**
 * Plain stand-in for the IoT account cloud (a sign-in service) on 127.0.0.1, enough for the app's
 * account and skill pages to run: it signs in the accounts its caller adds, handing out a token
 * pair, lists the projects and skills the caller adds to a signed-in account, keeps an account that
 * signs up and the new password of one reset, looks an account up by its name (or e-mail, which is
 * its name) as confirmed or answers that there is no such user, and answers every other request
 * with an empty success. A device a signed-in account adds it keeps in
 * {@link #devices} under its uuid: the first add gives it a device id ("d-1", "d-2"...) and a key
 * pair with a self-signed certificate made for it, which the add answers (with this cloud's address
 * as the REST endpoint); a later add or an update of that uuid renames it and keeps its endpoints.
 * Each request is kept as "METHOD path?query body".
 */
public final class IotCloud {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The devices added, by uuid: the add's fields, with account, deviceUid, certificatePem, privateKey. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> skills = new ConcurrentHashMap<>();
    private final LoopbackHttpServer server;

    public IotCloud() throws IOException {
        server = new LoopbackHttpServer().route("/", this::answer).start();
    }

    /** The address to set as the system property {@code iot.cloud.url}. */
    public String url() {
        return server.url("");
    }

    public IotCloud account(String username, String password) {
        passwords.put(username, password);
        return this;
    }

    /** Adds a project with skills given as id, name, id, name... */
    public IotCloud project(String projectId, String... skillIdsAndNames) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i + 1 < skillIdsAndNames.length; i += 2) {
            list.put(new JSONObject().put("skillId", skillIdsAndNames[i]).put("skillName", skillIdsAndNames[i + 1])
                    .put("stage", "live"));
        }
        skills.put(projectId, list);
        return this;
    }

    public void stop() {
        server.stop();
    }

    private String[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        try {
            if (path.equals("/user/login")) {
                JSONObject login = new JSONObject(body);
                String username = login.optString("username");
                if (!login.optString("password").equals(passwords.get(username))) {
                    return reply(new JSONObject().put("code", "1").put("message", "Wrong username or password"));
                }
                String access = "at-" + (tokens.size() + 1);
                tokens.put(access, username);
                return reply(new JSONObject().put("code", "0").put("message", "ok").put("result",
                        new JSONObject().put("accessToken", access).put("refreshToken", "rt-" + tokens.size())));
            }
            if (path.equals("/user/signup") || path.equals("/user/password/reset")) {
                JSONObject account = new JSONObject(body);
                passwords.put(account.optString("username"), account.optString("password"));
            }
            if (path.equals("/user/lookup")) {
                String name = query == null ? "" : query.substring(query.indexOf('=') + 1);
                return reply(!passwords.containsKey(name) ? new JSONObject().put("code", "1").put("message", "No such user")
                        : new JSONObject().put("code", "0").put("result", new JSONObject().put("username", name).put("userStatus", "CONFIRMED")));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean signedIn = auth != null && tokens.containsKey(auth.substring(auth.indexOf(' ') + 1));
            if ((path.startsWith("/project/") || path.equals("/device/add") || path.equals("/device/update")) && !signedIn) {
                return new String[] {"401", new JSONObject().put("code", "401").put("message", "Not signed in").toString()};
            }
            if (path.equals("/project/list")) {
                JSONArray projects = new JSONArray();
                for (String id : skills.keySet()) {
                    projects.put(new JSONObject().put("projectId", id));
                }
                return reply(new JSONObject().put("code", "0").put("result", projects));
            }
            if (path.equals("/project/skills")) {
                String id = query == null ? "" : query.substring(query.indexOf('=') + 1);
                return reply(new JSONObject().put("code", "0").put("result", skills.getOrDefault(id, new JSONArray())));
            }
            if (path.equals("/device/add") || path.equals("/device/update")) {
                JSONObject sent = new JSONObject(body);
                JSONObject device = devices.get(sent.optString("uuid"));
                String account = tokens.get(auth.substring(auth.indexOf(' ') + 1));
                if (device == null && path.equals("/device/add")) {
                    device = credentials(sent.optString("uuid")).put("deviceUid", "d-" + (devices.size() + 1))
                            .put("account", account).put("clientRestEndpoint", url());
                    devices.put(sent.getString("uuid"), device);
                } else if (device == null || !account.equals(device.getString("account"))) {
                    return reply(new JSONObject().put("code", "1").put("message", "No such device"));
                }
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    device.put(key, sent.get(key));
                }
                return reply(new JSONObject().put("code", "0").put("message", "ok").put("result", new JSONObject()
                        .put("deviceUid", device.get("deviceUid")).put("clientRestEndpoint", device.get("clientRestEndpoint"))
                        .put("certificatePem", device.get("certificatePem")).put("privateKey", device.get("privateKey"))));
            }
            return reply(new JSONObject().put("code", "0").put("message", "ok").put("result", new JSONObject()));
        } catch (JSONException e) {
            return LoopbackHttpServer.reply(400, "{\"code\":\"400\",\"message\":\"Bad request\"}");
        }
    }

    /** A new EC key pair and a self-signed certificate for it (CN the device's uuid), as PEM. */
    private static JSONObject credentials(String uuid) throws JSONException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair pair = generator.generateKeyPair();
            byte[] algorithm = der(0x30, new byte[] {6, 8, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 4, 3, 2});
            byte[] name = der(0x30, der(0x31, der(0x30, new byte[] {6, 3, 0x55, 4, 3}, der(0x0C, uuid.getBytes(StandardCharsets.UTF_8)))));
            DateTimeFormatter time = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
            Instant now = Instant.now();
            byte[] tbs = der(0x30, der(0xA0, der(2, new byte[] {2})), der(2, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                    algorithm, name, der(0x30, der(0x17, time.format(now).getBytes(StandardCharsets.US_ASCII)),
                            der(0x17, time.format(now.plus(365, ChronoUnit.DAYS)).getBytes(StandardCharsets.US_ASCII))),
                    name, pair.getPublic().getEncoded());
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(pair.getPrivate());
            signature.update(tbs);
            byte[] certificate = der(0x30, tbs, algorithm, der(3, new byte[] {0}, signature.sign()));
            return new JSONObject().put("certificatePem", pem("CERTIFICATE", certificate))
                    .put("privateKey", pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A DER element: its tag, its length and its parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        if (length > 255) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length > 127) {
            out.write(0x81);
        }
        out.write(length);
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static String[] reply(JSONObject body) {
        return LoopbackHttpServer.reply(200, body.toString());
    }
}
