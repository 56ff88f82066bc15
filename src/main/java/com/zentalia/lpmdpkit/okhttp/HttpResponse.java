/*
 * Holds one HTTP reply's raw bytes, decoded text, headers, final URL and status code.
 */
package com.zentalia.lpmdpkit.okhttp;

import okhttp3.Headers;

public class HttpResponse {

    public byte[] bytes;

    public String body = "";

    public Headers headers;

    public String url = "";

    public int code = 200;

    /**
     * True only for 2xx codes: 204 gives true, while 301 or the 199 boundary give false.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
