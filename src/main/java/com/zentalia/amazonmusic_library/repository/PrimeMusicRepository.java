/*
 * Fetches JSON documents, playback stream details and refreshed OAuth tokens over Retrofit,
 * delivering network results on the main thread. loadPrimeBaseData first checks a CacheManager
 * entry keyed by URL. After a 200 response whose Cache-Control header has max-age, it stores the
 * body with its save time in seconds, so later calls within that age skip the network. loadPlayUrl
 * fetches a node's playable document, and parseNodeInfo resolves its track instance and definition
 * into a NodeInfo. refreshToken posts the stored refresh token with the client credentials and
 * then saves or clears the stored token bean.
 */
package com.zentalia.amazonmusic_library.repository;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.bean.AMTokenBean;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.bean.PrimeMusicCacheItem;
import com.zentalia.amazonmusic_library.bean.TrackDefintionInfo;
import com.zentalia.amazonmusic_library.bean.TrackInstances;
import com.zentalia.amazonmusic_library.common.BaseRepository;
import com.zentalia.amazonmusic_library.common.NodeInfoCallback;
import com.zentalia.amazonmusic_library.common.ResultCallback;
import com.zentalia.amazonmusic_library.common.SearchCallback;
import com.zentalia.amazonmusic_library.api.AmazonApi;
import com.zentalia.amazonmusic_library.network.api.AmazonMusicApi;
import com.zentalia.amazonmusic_library.utils.CacheManager;
import com.zentalia.amazonmusic_library.utils.JsonUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.utils.RetrofitHelper;
import com.zentalia.amazonmusic_library.utils.UrlConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

public class PrimeMusicRepository extends BaseRepository{
    /**
     * loadPrimeBaseData and searchNodes reassign this before each use; loadPlayUrl and
     * refreshToken build their own service instead.
     */
    private AmazonMusicApi api;
    /**
     * A second copy of the context, kept because the copy in BaseRepository is private.
     */
    private Context context;
    /**
     * Holds URL-keyed cache entries; it is written only from the 200 path of loadPrimeBaseData.
     */
    private CacheManager cache;

    public PrimeMusicRepository(Context context) {
        super(context);
        this.context = context;
        this.cache = new CacheManager();
    }

    /**
     * 通过URL拿到音频base数据，如果有未过期的缓存则用本地的，不启动网络请求
     */
    public void loadPrimeBaseData(final String url, final SearchCallback callback) {
        // The service is built before the cache check because the network path below needs it
        // whenever the cache misses or has expired.
        this.api = RetrofitHelper.getRetrofit(context).create(AmazonMusicApi.class);
        if (cache.hasCache(url)) {
            try {
                PrimeMusicCacheItem temp = cache.getCache(url);
                if (temp != null) {
                    String strSaveTime = temp.getSaveTime();
                    long nSaveTime = Long.parseLong(strSaveTime);
                    long currentTimeInSecond = System.currentTimeMillis() / 1000;
                    long elapseTime = currentTimeInSecond - nSaveTime;//从保存到到当前经过的时间
                    String strCacheTime = temp.getCacheTime();
                    long nCacheTime = Long.parseLong(strCacheTime.replace(" ", ""));
                    // Both times are in seconds. Example: saved at 1000 with cache time "300"; at
                    // 1250 the elapsed time is 250 < 300, so the cached body is returned; at 1300
                    // the elapsed 300 is not below 300, so the request goes out again.
                    if (elapseTime < nCacheTime) {
                        //刷新结果
                        String strLoadData = temp.getLoaddata();
                        // A cache hit calls back synchronously on the caller's thread, before any
                        // network call and not through the main-thread scheduler.
                        callback.onSuccess(strLoadData);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any parse failure, such as a non-numeric save or cache time, is only printed,
                // and the code falls through to a fresh network request.
                e.printStackTrace();
            }
        }
        Observable<Response<ResponseBody>> base = api.fetchUrl(url);
        DisposableObserver<Response<ResponseBody>> baseObservable = new
                DisposableObserver<Response<ResponseBody>>() {

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        int code = response.code();
                        Log.d("getPrimeBaseData", "code=" + code);
                        if (code == 200) {
                            try {
                                // This local shadows the cache field, which is why the save below
                                // goes through PrimeMusicRepository.this.cache.
                                String cache = response.headers().get("Cache-Control");
                                String body = response.body().string();
                                // Only responses whose Cache-Control mentions max-age are cached.
                                // The cache time is the text after the first '=', so "max-age=600"
                                // stores "600", while "max-age=600, private" stores text that
                                // later fails to parse, which forces a refetch.
                                if (null != cache && cache.contains("max-age")) {
                                    PrimeMusicCacheItem cacheItem = new PrimeMusicCacheItem();
                                    cacheItem.setSaveTime("" + (System.currentTimeMillis() / 1000));
                                    cacheItem.setLoadurl(url + "");
                                    cacheItem.setLoaddata(body + "");
                                    String cachetime = cache.substring(cache.indexOf("=") + 1);
                                    cacheItem.setCacheTime(cachetime + "");
                                    PrimeMusicRepository.this.cache.save(cacheItem);
                                }
                                Log.d("getPrimeBaseDataCACHE", "cache=" + cache);
                                callback.onSuccess(body);
                            } catch (IOException e) {
                                // A failure to read the body is reported with code 500, not the
                                // HTTP 200 that was received.
                                callback.onError(new Exception(getString2(R.string.primemusic_primemusic_Unexpected_error)), 500);
                                e.printStackTrace();
                            }
                        } else if (code == 409) {
                            //409时返回upsell信息或错误描述
                            ResponseBody responseBody = response.errorBody();
                            try {
                                String result = responseBody.string();
                                Log.d("getPrimeBaseData", "result=" + result);
                                // An error body mentioning upsell_banner is passed whole to
                                // onUpsell. Otherwise, the "result" value without '#' is used as a
                                // key into generalErrorReports:
                                // {"result":"#E1","generalErrorReports":{"E1":"text"}} yields
                                // onGeneralError("text").
                                if (result.contains("upsell_banner")) {
                                    callback.onUpsell(result);
                                } else {
                                    JSONObject jsonResult = new JSONObject(result);
                                    String errorcode = jsonResult.getString("result").replace("#", "");
                                    JSONObject generalReports = jsonResult.getJSONObject("generalErrorReports");
                                    String errorcontent = generalReports.getString(errorcode);
                                    callback.onGeneralError(errorcontent);
                                    Log.d("getPrimeBaseData", "errorcontent=" + errorcontent);
                                }
                                Log.d("getPrimeBaseData", "result=" + result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("getPrimeBaseData", "e=" + e);
                                callback.onError(new Exception(getString2(R.string.primemusic_primemusic_Unexpected_error)), code);
                            }

                        } else {
                            // Other status codes only log the error body, then report the generic
                            // message with the actual code.
                            try {
                                Log.d("getPrimeBaseData", "response.body()=" + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            callback.onError(new Exception(getString2(R.string.primemusic_primemusic_Unexpected_error)), code);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Transport failures carry no HTTP code, so they are reported as 500,
                        // wrapping the original throwable.
                        callback.onError(new Exception(e), 500);
                    }

                    @Override
                    public void onComplete() {
                    }
                };
        applySchedulers(base).subscribe(baseObservable);
    }


    /**
     * 获取音频流
     */
    public void loadPlayUrl(NodeInfo currentStation, final NodeInfoCallback callback) {
        // The current URL and the playable path are joined with no separator, so any needed '/'
        // must already be part of one of them.
        Observable<Response<ResponseBody>> base = RetrofitHelper.getRetrofit(context).create(AmazonMusicApi.class)
                .fetchUrl(currentStation.getCurrentUrl() + currentStation.getPlayableself());
        DisposableObserver<Response<ResponseBody>> baseObservable = new
                DisposableObserver<Response<ResponseBody>>() {

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        int code = response.code();
                        Log.d("getPrimeBaseData", "code=" + code);
                        if (code == 200) {
                            try {
                                String body = response.body().string();
                                // parseNodeInfo returns null on any parse problem, so the callback
                                // receives null for a bad body as well as for a non-200 response,
                                // a read error or a transport error.
                                NodeInfo nodeInfo = parseNodeInfo(body);
                                callback.onNodeLoaded(nodeInfo);
                            } catch (IOException e) {
                                callback.onNodeLoaded(null);
                                e.printStackTrace();
                            }
                        } else {
                            callback.onNodeLoaded(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        callback.onNodeLoaded(null);
                    }

                    @Override
                    public void onComplete() {
                    }
                };
        applySchedulers(base).subscribe(baseObservable);
    }

    /**
     * The "result" value, with '#' removed, is the key into trackInstances, and the instance's
     * trackDefinition, also without '#', is the key into trackDefinitions. Example: result "#t1"
     * selects trackInstances.t1; its trackDefinition "#d1" selects trackDefinitions.d1, whose
     * audio gives expires and uri.
     */
    private NodeInfo parseNodeInfo(String result) {
        NodeInfo temp = null;
        try {
            JSONObject jsonResult = new JSONObject(result);
            String errorcode = "";
            if (!jsonResult.isNull("result")) errorcode = jsonResult.getString("result").replace("#", "");
            // An empty or absent result key, or a missing trackInstances entry, leaves the return
            // value null.
            if (!TextUtils.isEmpty(errorcode)) {
                JSONObject trackDefinitions = jsonResult.isNull("trackDefinitions") ? null : jsonResult.getJSONObject("trackDefinitions");
                JSONObject trackInstances = jsonResult.isNull("trackInstances") ? null : jsonResult.getJSONObject("trackInstances");
                if (trackInstances != null && !trackInstances.isNull(errorcode))   {
                    JSONObject temp2 = trackInstances.getJSONObject(errorcode);
                    TrackInstances trackInfo = JsonUtils.fromJson(temp2.toString(), TrackInstances.class);
                    if (trackInfo != null) {
                        temp = new NodeInfo();
                        temp.setPlaybackEventCollector(trackInfo.playbackEventCollector);
                        // If trackDefinitions is absent, this lookup throws, and the catch below
                        // turns it into a null result.
                        temp2 = trackDefinitions.getJSONObject(trackInfo.trackDefinition.replace("#", ""));
                        TrackDefintionInfo definition = JsonUtils.fromJson(temp2.toString(), TrackDefintionInfo.class);
                        if (definition != null && definition.getAudio() != null) {
                            temp.setExpires(definition.getAudio().getExpires());
                            temp.setPlayUrl(definition.getAudio().getUri());
                        } else temp = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            temp = null;
        }

        return temp;
    }

    /**
     * 搜索bySearch
     */
    public void searchNodes(String searchKeyword, final SearchCallback callback) {
        // Unlike loadPrimeBaseData, this path never consults the cache and never stores results.
        api = RetrofitHelper.getRetrofit(context).create(AmazonMusicApi.class);
        Observable<Response<ResponseBody>> base = api.searchTracks(searchKeyword);
        DisposableObserver<Response<ResponseBody>> baseObservable = new
                DisposableObserver<Response<ResponseBody>>() {

                    @Override
                    public void onNext(Response<ResponseBody> response) {
                        int code = response.code();
                        Log.d("getNodeDataBySearch", "code=" + code);
                        if (code == 200) {
                            try {
                                String body = response.body().string();
                                callback.onSuccess(body);
                            } catch (IOException e) {
                                callback.onError(new Exception(getString2(R.string.primemusic_primemusic_Unexpected_error)), 500);
                                e.printStackTrace();
                            }
                        } else if (code == 409) {
                            //409时返回upsell信息
                            ResponseBody responseBody = response.errorBody();
                            Log.d("getPrimeBaseData", "response.body()=" + responseBody);
                            try {
                                String result = responseBody.string();
                                Log.d("getPrimeBaseData", "result=" + result);
                                callback.onUpsell(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(new Exception(getString2(R.string.primemusic_primemusic_Unexpected_error)), code);
                            }

                        } else {
                            // Other status codes report the generic message with the actual code;
                            // the error body is not read.
                            callback.onError(new Exception(getString2(R.string.primemusic_primemusic_Unexpected_error)), code);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Transport failures are reported as 500, wrapping the original throwable.
                        callback.onError(new Exception(e), 500);
                    }

                    @Override
                    public void onComplete() {
                    }
                };
        applySchedulers(base).subscribe(baseObservable);
    }

    /**
     * 刷新token
     */
    public void refreshToken(final ResultCallback callback) {
        // This header map is handed to RetrofitHelper together with the token base URL from
        // UrlConfig.
        Map<String, String> hs = new HashMap<>();
        hs.put("Host", "api.amazon.com");
        hs.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        AmazonApi v1 = RetrofitHelper.getRetrofit(hs, UrlConfig.getTokenUrl()).create(AmazonApi.class);
        AMTokenBean oldTokenInfoBean = LogUtils.getTokenBean(context);
        Log.d("REFRESH_TOKEN", "amTokenBean=" + oldTokenInfoBean);
        // With no stored token bean, the stored value is cleared and the error is reported without
        // any request being made.
        if (oldTokenInfoBean == null) {
            LogUtils.saveTokenBean(context, null);
            callback.onError(new Exception("刷新失败了"));
            return;
        }
        String refresh_token = oldTokenInfoBean.getRefresh_token();
        String clientId = UrlConfig.clientId;
        String clientSecret = UrlConfig.clientSecret;
        // These are the four form fields of an OAuth refresh-token grant, sent through
        // AmazonApi.refreshAccessToken to the token base URL.
        Map<String, String> maps = new HashMap<>();
        maps.put("grant_type", "refresh_token");
        maps.put("refresh_token", refresh_token);
        maps.put("client_id", clientId);
        maps.put("client_secret", clientSecret);
        // The refresh token and the client secret are masked in this log line; only the client id
        // is printed.
        Log.d("REFRESH_TOKEN", "refresh_token=***client_id=" + clientId + "client_secret=***");
        // These scheduler calls do the same as applySchedulers, so onNext and onError run on the
        // main thread.
        v1.refreshAccessToken(maps)
                .subscribeOn(Schedulers.io())     //在io线程进行网络请求,也就是新开的子线程
                .observeOn(AndroidSchedulers.mainThread())   //回到主线程 处理请求结果
                .subscribe(new DisposableObserver<AMTokenBean>() {
                    @Override
                    public void onNext(AMTokenBean tokenInfoBean) {
                        handleRefresh(tokenInfoBean);
                    }

                    // The new bean replaces the stored one before the caller is told of success,
                    // so the caller can read it back at once.
                    public void handleRefresh(AMTokenBean newTokenInfoBean) {
                        LogUtils.saveTokenBean(context, newTokenInfoBean);
                        callback.onSuccess(newTokenInfoBean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("REFRESH_TOKEN", "" + e);
                        // Any failure clears the stored token bean, the same as when none was
                        // found, and reports a fixed message without the cause.
                        LogUtils.saveTokenBean(context, null);
                        callback.onError(new Exception("刷新失败了"));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
