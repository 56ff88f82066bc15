/*
 * Signs each outgoing OkHttp request with AWS Signature Version 4, using the credentials provider,
 * service name and region given at construction. intercept copies the request's endpoint, query,
 * method and body into an AWS DefaultRequest and lets AWS4Signer add its headers. It then writes
 * every header on that request back onto the OkHttp request before passing it on. A trailing slash
 * may be added to the URL first, and the changed URL is both the one signed and the one sent.
 */
package com.zentalia.statisticslibrary.utils;

import android.text.TextUtils;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class AwsInterceptor implements Interceptor {
    private final AWSCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final AWS4Signer signer;

    public AwsInterceptor(AWSCredentialsProvider credentialsProvider, String serviceName, String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;

        this.signer = new AWS4Signer() {
            /**
             * Signs the query as sent: DefaultRequest keeps one value a name, so every value is read
             * from the endpoint's URL. "\0" sorts before any character, so the pairs sort by name
             * and then by value.
             */
            @Override
            protected String getCanonicalizedQueryString(com.amazonaws.Request<?> request) {
                // For "?b=2&a=3&a=1" the pairs sort to "a=1&a=3&b=2". Using "\0" also puts name
                // "a" before "a-b", which a literal "=" would not, because "-" sorts before "=".
                HttpUrl url = HttpUrl.get(request.getEndpoint());
                List<String> pairs = new ArrayList<>();
                for (int i = 0; i < url.querySize(); i++) {
                    // A parameter with no value, as in "?flag", is signed as "flag=".
                    String value = url.queryParameterValue(i);
                    pairs.add(HttpUtils.urlEncode(url.queryParameterName(i), false) + "\0" + HttpUtils.urlEncode(value == null ? "" : value, false));
                }
                Collections.sort(pairs);
                return TextUtils.join("&", pairs).replace('\0', '=');
            }
        };
        this.signer.setServiceName(this.serviceName);

        this.signer.setRegionName(region);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The signed copy, not the original request, is passed down the chain.
        return chain.proceed(sign(chain.request()));
    }

    private Request sign(Request request) throws IOException {
        Request.Builder builder = request.newBuilder();

        DefaultRequest signableRequest = new DefaultRequest(serviceName);
        // The endpoint is set first because ensureTrailingSlash may change the URL, and the query
        // parameters are then read from the changed URL.
        setQueryParams(signableRequest, setEndpoint(builder, signableRequest, request.url()));
        setHttpMethod(signableRequest, request.method());
        setBody(signableRequest, request.body());
        // The signer adds its headers to signableRequest. applyAwsHeaders then copies all of that
        // request's headers, the signer's plus Content-Length, onto the OkHttp request.
        signer.sign(signableRequest, credentialsProvider.getCredentials());
        applyAwsHeaders(builder, signableRequest.getHeaders());
        return builder.build();
    }

    private HttpUrl setEndpoint(Request.Builder builder, DefaultRequest signableRequest, HttpUrl url) {
        // make sure the path ends with an empty segment before taking the URI
        url = ensureTrailingSlash(builder, url);
        signableRequest.setEndpoint(url.uri());
        return url;
    }

    /**
     * Each name contributes only its first value; the signer reads every value from the endpoint.
     */
    private void setQueryParams(DefaultRequest signableRequest, HttpUrl url) {
        for (String paramName : url.queryParameterNames()) {
            signableRequest.addParameter(paramName, url.queryParameter(paramName));
        }
    }

    private void setHttpMethod(DefaultRequest signableRequest, String method) {
        signableRequest.setHttpMethod(HttpMethodName.valueOf(method));
    }

    private void setBody(DefaultRequest signableRequest, RequestBody requestBody) throws IOException {
        if (requestBody == null) {
            return;
        }
        Buffer buffer = new Buffer();
        // The body is written into memory once for signing and is written again when the request
        // is sent. This works for bodies that can be written more than once, such as the string
        // bodies built in StatisticModel.
        requestBody.writeTo(buffer);
        signableRequest.setContent(new ByteArrayInputStream(buffer.readByteArray()));
        signableRequest.addHeader("Content-Length", String.valueOf(requestBody.contentLength()));
        buffer.close();
    }

    private void applyAwsHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces any header of the same name already on the request, so the signed
            // values are the ones sent.
            builder.header(header.getKey(), header.getValue());
        }
    }

    private HttpUrl ensureTrailingSlash(Request.Builder builder, HttpUrl url) {
        List<String> pathSegments = url.pathSegments();
        // A path whose last segment is "path" gets an empty segment appended, so "/path" becomes
        // "/path/". A bare host has the single segment "" and is left alone. The builder receives
        // the new URL so the request that is sent matches the one that was signed.
        if (!pathSegments.get(url.pathSize() - 1).isEmpty()) {
            url = url.newBuilder().addPathSegment("").build();
            builder.url(url);
        }
        return url;
    }
}
