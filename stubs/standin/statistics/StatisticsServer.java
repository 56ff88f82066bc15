/*
 * Imitates, on the loopback address, a statistics backend with a Kinesis-style record stream and
 * S3-style file storage; it reads no credentials, signatures or signed headers, so no request is
 * refused for them, where the real services check them.
 */
package standin.statistics;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackHttpServer;

/**
 * Stand-in for the statistics server on 127.0.0.1: the device config at
 * {@code /datav2/app/device/info} names this server's event stream, which keeps the records put
 * into it; {@code /datav2/log/upload} hands out a file key for a log upload, and the storage at
 * {@code /BUCKET/KEY} keeps the files put there; {@code /trace/upload} takes traces. The
 * caller sets the stream name and log levels it hands out, and the status the stream and the
 * trace upload answer with.
 */
public final class StatisticsServer {

    public static final String BUCKET = "logs";

    /** The decoded records of the event stream, in arrival order. */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    /** The uploaded files by key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The bodies of the traces taken. */
    public final List<String> traces = new CopyOnWriteArrayList<>();
    /** The number of event batches and trace uploads asked for, taken or not. */
    public volatile int batches;
    public volatile int traceUploads;
    public volatile int eventStatus = 200;
    public volatile int traceStatus = 200;
    public volatile String streamName = "stream";
    public volatile String appLevels = "[\"error\"]";

    private final LoopbackHttpServer server;

    public StatisticsServer() throws IOException {
        server = new LoopbackHttpServer()
                .route("/datav2/app/device/info", exchange -> config())
                .route("/datav2/log/upload", this::uploadTicket)
                .route("/events", this::putRecords)
                .route("/" + BUCKET + "/", this::putFile)
                .route("/trace", this::trace)
                .start();
    }

    /** The address to store as the app's {@code debug_url} preference. */
    public String configUrl() {
        return server.url("/datav2/app/device/info");
    }

    public String traceUrl() {
        return server.url("/trace");
    }

    public void stop() {
        server.stop();
    }

    private String[] config() {
        JSONObject data = new JSONObject();
        try {
            data.put("endpoint", server.url("/events")).put("content_type", "application/x-amz-json-1.1")
                    .put("amz_target", "Kinesis_20131202.PutRecords").put("id", "id").put("cert", "cert")
                    .put("token", "token").put("service", "kinesis").put("region", "us-east-1")
                    .put("streamname", streamName).put("xZentaliaCollect", 1).put("appLevel", appLevels)
                    .put("expiration", System.currentTimeMillis() / 1000 + 3600);
            return LoopbackHttpServer.reply(200, new JSONObject().put("message", "success")
                    .put("api", new JSONObject().put("data", data)).toString());
        } catch (Exception e) {
            return LoopbackHttpServer.reply(500, "");
        }
    }

    private String[] putRecords(HttpExchange exchange) throws IOException {
        batches++;
        try {
            JSONObject batch = new JSONObject(body(exchange));
            if (eventStatus != 200) {
                return LoopbackHttpServer.reply(eventStatus, "down");
            }
            if (!streamName.equals(batch.optString("StreamName"))) {
                return LoopbackHttpServer.reply(400, "{\"__type\":\"ResourceNotFoundException\"}");
            }
            JSONArray in = batch.getJSONArray("Records");
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                byte[] data = Base64.getMimeDecoder().decode(in.getJSONObject(i).getString("Data"));
                records.add(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                // Sequence numbers here are the running count of records kept (1, 2, 3...), and a
                // batch that gets status 200 always reports FailedPutCount 0, unlike Kinesis,
                // whose sequence numbers are long values rather than a count and which can fail
                // records one by one.
                out.put(new JSONObject().put("SequenceNumber", String.valueOf(records.size())).put("ShardId", "shard-0"));
            }
            return LoopbackHttpServer.reply(200, new JSONObject().put("FailedPutCount", 0).put("Records", out).toString());
        } catch (org.json.JSONException e) {
            return LoopbackHttpServer.reply(400, "{\"__type\":\"SerializationException\"}");
        }
    }

    private String[] uploadTicket(HttpExchange exchange) throws IOException {
        try {
            JSONObject params = new JSONObject(body(exchange));
            String key = "feedback/" + params.optString("confirmationID", String.valueOf(files.size())) + ".zip";
            JSONObject data = new JSONObject().put("id", "id").put("cert", "cert").put("token", "token")
                    .put("bucketName", BUCKET).put("bucketRegion", "us-east-1").put("fileKey", key)
                    .put("downloadUrl", server.url("/" + BUCKET + "/" + key))
                    .put("endpoint", server.url(""))
                    .put("s3Metadata", new JSONArray().put("content").put("subject").put("recipients"));
            return LoopbackHttpServer.reply(200, new JSONObject().put("message", "success")
                    .put("api", new JSONObject().put("data", data)).toString());
        } catch (org.json.JSONException e) {
            return LoopbackHttpServer.reply(400, "{}");
        }
    }

    private String[] putFile(HttpExchange exchange) throws IOException {
        String prefix = "/" + BUCKET + "/";
        String path = exchange.getRequestURI().getPath();
        byte[] data = exchange.getRequestBody().readAllBytes();
        // Any method but PUT, a GET of a stored key included, gets NoSuchBucket here, unlike S3,
        // which would return the object.
        if (!"PUT".equals(exchange.getRequestMethod()) || !path.startsWith(prefix)) {
            return LoopbackHttpServer.reply(404, "<Error><Code>NoSuchBucket</Code></Error>");
        }
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
            // The chunk signatures are dropped unchecked, where S3 verifies each one.
            data = unchunk(data);
        }
        files.put(path.substring(prefix.length()), data);
        try {
            StringBuilder etag = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                etag.append(String.format("%02x", b));
            }
            exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return LoopbackHttpServer.reply(200, "");
    }

    /** The payload of an aws-chunked body: "SIZE;chunk-signature=...\r\n" DATA "\r\n", ending at size 0. */
    private static byte[] unchunk(byte[] body) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int end = at;
            while (body[end] != '\r') {
                end++;
            }
            String header = new String(body, at, end - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                break;
            }
            out.write(body, end + 2, size);
            at = end + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private String[] trace(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        if (!exchange.getRequestURI().getPath().equals("/trace/upload")) {
            return LoopbackHttpServer.reply(200, "{}");
        }
        traceUploads++;
        if (traceStatus == 200) {
            traces.add(body);
        }
        return LoopbackHttpServer.reply(traceStatus, traceStatus == 200 ? "{}" : "down");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
