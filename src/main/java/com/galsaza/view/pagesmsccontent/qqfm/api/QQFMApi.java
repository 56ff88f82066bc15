package com.galsaza.view.pagesmsccontent.qqfm.api;

import android.net.Uri;

import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumShowListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.CategoryListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The QQ FM API client: categories, the albums of a category and the shows of an album, all under
 * {@link #baseUrl}, parsed into {@link QQFMBaseItem}s.
 */
public class QQFMApi {
    /** The base of every request. */
    public static String baseUrl = "https://fm.qq.com/api/";

    /** Makes one item of the list from a JSON entry. */
    private interface ItemFactory {
        QQFMBaseItem create();
    }

    public static void getCategoryList(String categoryId, QQFMCallback cb) {
        String url = Uri.parse(baseUrl + "category/list").buildUpon()
                .appendQueryParameter("category_id", categoryId).build().toString();
        request(url, CategoryListResult.CategoryListBean::new, cb);
    }

    public static void getAlbumList(String categoryId, QQFMCallback cb) {
        String url = Uri.parse(baseUrl + "album/list").buildUpon()
                .appendQueryParameter("category_id", categoryId).build().toString();
        request(url, AlbumListResult.AlbumListBean::new, cb);
    }

    /** The shows of an album from the start-th one, count of them. */
    public static void getShowList(String albumId, int start, int count, QQFMCallback cb) {
        request(getShowListUrl(albumId, start / Math.max(1, count) + 1, count), AlbumShowListResult.ShowListBean::new, cb);
    }

    /** The address of a page (1-based) of an album's shows, as the speaker also fetches it. */
    public static String getShowListUrl(String albumId, int page, int count) {
        return Uri.parse(baseUrl + "album/shows").buildUpon()
                .appendQueryParameter("album_id", albumId)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("pagesize", String.valueOf(count))
                .build().toString();
    }

    private static void request(String url, final ItemFactory factory, final QQFMCallback cb) {
        HttpClient.getInstance().get(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    cb.onSuccess(parse(((HttpResponse) result).body, factory));
                } catch (Exception e) {
                    cb.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                cb.onFailure(e);
            }
        });
    }

    /** The entries of the answer's first array (the answer itself when it is one). */
    private static List<QQFMBaseItem> parse(String body, ItemFactory factory) throws Exception {
        List<QQFMBaseItem> items = new ArrayList<QQFMBaseItem>();
        String text = body == null ? "" : body.trim();
        JSONArray array = null;
        if (text.startsWith("[")) {
            array = new JSONArray(text);
        } else {
            JSONObject obj = new JSONObject(text);
            JSONObject data = obj.optJSONObject("data");
            JSONObject holder = data != null ? data : obj;
            Iterator<String> keys = holder.keys();
            while (keys.hasNext() && array == null) {
                array = holder.optJSONArray(keys.next());
            }
        }
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                QQFMBaseItem item = factory.create();
                item.parse(o);
                items.add(item);
            }
        }
        return items;
    }
}
