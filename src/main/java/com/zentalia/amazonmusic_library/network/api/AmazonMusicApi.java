package com.zentalia.amazonmusic_library.network.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * API接口定义
 * 使用Retrofit的@GET和@Query注解定义HTTP请求
 */
public interface AmazonMusicApi {
    /**
     * 通用GET请求 - 支持动态URL
     * 使用@Url允许传入完整URL，忽略BaseUrl
     */
    @GET
    Observable<Response<ResponseBody>> fetchUrl(@Url String url);

    /**
     * 搜索音轨
     */
    @GET("search/")
    Observable<Response<ResponseBody>> searchTracks(@Query("keywords") String query);
}
