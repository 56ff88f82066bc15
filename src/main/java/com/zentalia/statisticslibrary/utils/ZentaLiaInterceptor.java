/*
 * Adds X-Zentalia date, uuid, project, origin and content headers, plus an Authorization
 * signature, to each request passing through OkHttp. sign stores the method, encoded path and host
 * on the instance, and getHeaders reads those fields, so getHeaders builds a complete canonical
 * request only after sign has run. The content hash comes from the request_parameters string given
 * to the constructor. The signing key is a chain of HMACs seeded from the uuid.
 */
package com.zentalia.statisticslibrary.utils;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Adds an HMAC-SHA256 signature in a scheme laid out like AWS Signature Version 4, using an LKP1
 * prefix and X-Zentalia headers.
 */
public class ZentaLiaInterceptor implements Interceptor {

    private String host;
    private String canonical_uri;
    private String method;
    private String uuid = null, project = null, origin = null;
    private String request_parameters = null;

    /**
     * Only projectname is URL-encoded, so "my app" becomes "my+app". origin and uuid go into the
     * headers and the key as given.
     */
    public ZentaLiaInterceptor(String projectname, String origin, String uuid, String request_parameters) {
        String project = "unkonw";
        try {
            project = URLEncoder.encode(projectname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("ZentaLiaInterceptorAABB", "projectname=" + projectname);
        this.project = project;
        this.origin = origin;
        this.uuid = uuid;
        this.request_parameters = request_parameters;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = sign(chain.request());
        Log.d("ZentaLiaInterceptorAA", "signedRequest.head=" + request.headers());
        return chain.proceed(request);
    }

    private Request sign(Request request) throws IOException {
        Request.Builder builder = request.newBuilder();

        // These three fields are the per-request state that getHeaders reads.
        method = request.method();
        canonical_uri = request.url().encodedPath();
        host = request.url().host();
        Buffer buffer = new Buffer();

        RequestBody requestBody = request.body();
        if (requestBody != null) {
            requestBody.writeTo(buffer);
        }

        applyAwsHeaders(builder, getHeaders());
        return builder.build();
    }

    public Map<String, String> getHeaders() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentTime = new Date(System.currentTimeMillis());
        // The timestamp has the form yyyyMMdd'T'HHmmss'Z' in UTC. Its first eight characters, the
        // day, become dateStamp for the scope and the key chain.
        String x_zentalia_date = format.format(currentTime);
        String dateStamp = x_zentalia_date.substring(0, 8);
        String canonical_headers = "host:" + host + "\n" +
                "x-zentalia-date:" + x_zentalia_date + "\n" +
                "x-zentalia-origin:" + origin + "\n" +
                "x-zentalia-project:" + project + "\n" +
                "x-zentalia-uuid:" + uuid + "\n";
        String signed_headers =
                "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";
        String x_zentalia_content = ToolUtils.getSHA256(request_parameters);
        // The empty line after the path stands for the empty query string. canonical_headers
        // already ends in a newline, so a blank line separates the headers from signed_headers.
        String canonical_request = method + "\n" + canonical_uri + "\n" + "\n" + canonical_headers +
                "\n" + signed_headers + "\n" + x_zentalia_content;
        // The scope is "<yyyyMMdd>/<origin>/<project>/zentalia_request", the same values the key
        // chain uses, in the same order.
        String credential_scope = dateStamp + "/" + origin + "/" + project + "/" + "zentalia_request";

        String string_to_sign = "LKP1-HMAC-SHA256" + "\n" + x_zentalia_date + "\n" + credential_scope + "\n"
                + ToolUtils.getSHA256(canonical_request);
        byte[] signing_key = getSignatureKey(uuid, dateStamp, origin, project);

        String signature = null;
        try {
            signature = ToolUtils.bytesToHex(ToolUtils.HmacSHA256(string_to_sign, signing_key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With origin "android" and project "fc", the credential reads
        // "zentalia/<day>/android/fc/zentalia_request".
        String Authorization = "LKP1-HMAC-SHA256" + " " + "Credential=" + "zentalia/"
                + credential_scope + ", " + "SignedHeaders=" + signed_headers +
                ", " + "Signature=" + signature;

        // A LinkedHashMap keeps insertion order, so the headers are added in the order listed.
        Map<String, String> headMap = new LinkedHashMap<>();
        headMap.put("X-Zentalia-Date", x_zentalia_date);
        headMap.put("X-Zentalia-Uuid", uuid);
        headMap.put("X-Zentalia-Project", project);
        headMap.put("X-Zentalia-Origin", origin);
        headMap.put("X-Zentalia-Content", x_zentalia_content);
        headMap.put("Authorization", Authorization);
        return headMap;
    }

    /**
     * 生成signing_key
     */
    private byte[] getSignatureKey(String androidUuid, String dateStamp,
                                   String origin, String product) {

        // Each HMAC result keys the next step: "LKP1" plus uuid, then date, origin, project and
        // the fixed "zentalia_request". Returns null if any step throws.
        try {
            byte[] kDate = ToolUtils.HmacSHA256(dateStamp, ("LKP1" + androidUuid).getBytes("UTF8"));
            byte[] kOrgin = ToolUtils.HmacSHA256(origin, kDate);
            byte[] kProduct = ToolUtils.HmacSHA256(product, kOrgin);
            byte[] kRequest = ToolUtils.HmacSHA256("zentalia_request", kProduct);
            return kRequest;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void applyAwsHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // addHeader appends rather than replaces, so if a header of the same name is already
            // present, both values are sent.
            builder.addHeader(header.getKey(), header.getValue());
        }
    }
}
