/*
 * Hands out one shared OkHttpClient through a lazily loaded holder singleton. The client itself is
 * built on the first getClient call and reused by every later call.
 */
package com.zentalia.lpmstidal.utils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class TidalHttpClient {
    private OkHttpClient httpClient;

    private TidalHttpClient() {
    }

    private static class InstanceHolder {
        private final static TidalHttpClient instance = new TidalHttpClient();
    }

    public static final TidalHttpClient getInstance() {
        return InstanceHolder.instance;
    }

    public OkHttpClient getClient() {
        // Limited to HTTP/1.1, with 15-second connect, write and read timeouts and a pool that
        // keeps up to 5 idle connections alive for 5 seconds.
        if (httpClient == null)
            httpClient = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_1_1))
                    //设置超时时间
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    //设置连接池
                    .connectionPool(new ConnectionPool(5, 5, TimeUnit.SECONDS))
                    .build();
        return httpClient;
    }

}
