/*
 * Retrofit service for token and profile calls. Both token calls form-encode the given field map
 * and POST to ".", which Retrofit resolves to the base URL itself. getProfile returns the raw
 * response so callers can inspect the status code and body.
 */
package com.zentalia.amazonmusic_library.api;

import com.zentalia.amazonmusic_library.bean.AMTokenBean;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AmazonApi {

    @POST(".")
    @FormUrlEncoded
    Observable<AMTokenBean> exchangeAuthCode(@FieldMap Map<String, String> param);

    /**
     * 刷新token
     */
    @POST(".")
    @FormUrlEncoded
    Observable<AMTokenBean> refreshAccessToken(@FieldMap Map<String, String> params);

    /**
     * 获取用户信息
     */
    @GET("profile")
    Observable<Response<ResponseBody>> getProfile(@Query("access_token") String accessToken);
}
