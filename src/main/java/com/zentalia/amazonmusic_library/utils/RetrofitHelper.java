package com.zentalia.amazonmusic_library.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.zentalia.amazonmusic_library.bean.AMTokenBean;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit clients of Amazon Music: one for the music API that signs each request with
 * the stored access token, and one for any address with fixed headers. Interface methods return
 * an RxJava {@link Observable} of the body (or of the whole {@link Response}); bodies other than
 * {@link ResponseBody} are read as JSON.
 */
public class RetrofitHelper {

    /** The music API at {@link UrlConfig#getMusicUrl()}, with the stored access token. */
    public static Retrofit getRetrofit(final Context context) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            AMTokenBean token = LogUtils.getTokenBean(context);
            if (token != null && token.getAccess_token() != null) {
                builder.header("Authorization", "Bearer " + token.getAccess_token());
            }
            return chain.proceed(builder.build());
        }).build();
        return build(client, UrlConfig.getMusicUrl());
    }

    /** A client for baseUrl that sends the given headers with every request. */
    public static Retrofit getRetrofit(final Map<String, String> headers, String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            return chain.proceed(builder.build());
        }).build();
        return build(client, baseUrl);
    }

    private static Retrofit build(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .addCallAdapterFactory(new ObservableAdapterFactory())
                .addConverterFactory(new GsonConverterFactory(new Gson()))
                .build();
    }

    /** Runs a call when an Observable is subscribed to, and emits its body or its response. */
    private static class ObservableAdapterFactory extends CallAdapter.Factory {
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) != Observable.class || !(returnType instanceof ParameterizedType)) {
                return null;
            }
            Type itemType = getParameterUpperBound(0, (ParameterizedType) returnType);
            final boolean wholeResponse = getRawType(itemType) == Response.class;
            final Type bodyType = wholeResponse
                    ? getParameterUpperBound(0, (ParameterizedType) itemType) : itemType;
            return new CallAdapter<Object, Observable<?>>() {
                @Override
                public Type responseType() {
                    return bodyType;
                }

                @Override
                public Observable<?> adapt(final Call<Object> call) {
                    return Observable.fromCallable(() -> {
                        Response<Object> response = call.clone().execute();
                        if (wholeResponse) {
                            return response;
                        }
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("HTTP " + response.code());
                        }
                        return response.body();
                    });
                }
            };
        }
    }

    /** Reads response bodies as JSON with Gson. */
    private static class GsonConverterFactory extends Converter.Factory {
        private final Gson gson;

        GsonConverterFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == ResponseBody.class) {
                return null;
            }
            return (Converter<ResponseBody, Object>) body -> {
                try {
                    return gson.fromJson(body.charStream(), type);
                } finally {
                    body.close();
                }
            };
        }
    }
}
