/*
 * Fetches the radio lists over HTTP and turns them into LPPlayMusicList objects for a
 * RadioCallback. The state is the shared instance and the public static listUrl, which starts
 * empty. Until init or another writer sets listUrl, loadRadioList fails without sending a request.
 */
package com.zentalia.linkplayradio;

import android.content.Context;

import com.zalsabex.SkinStrings;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.zentalia.linkplayradio.callback.RadioCallback;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio lists of the app's own radio service: a JSON array of music lists (header and
 * items) at {@link #listUrl}, which the application sets from the skin string "lp_radio_url".
 */
public class RadioRepository {
    private static final RadioRepository instance = new RadioRepository();
    /** The address of the radio lists. */
    public static String listUrl = "";

    public static RadioRepository getInstance() {
        return instance;
    }

    /** Takes the list address from the skin. */
    public void init(Context context) {
        listUrl = SkinStrings.getString("lp_radio_url");
    }

    public void loadRadioList(final RadioCallback callback) {
        // A null address, or one not starting with "http", is reported through onFailure straight
        // away on the caller's thread.
        if (listUrl == null || !listUrl.startsWith("http")) {
            callback.onFailure(new Exception("no radio list address"));
            return;
        }
        HttpClient.getInstance().get(listUrl, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    String body = ((HttpResponse) result).body;
                    // A null body is read as "[]", so the callback gets an empty list.
                    String text = body == null ? "[]" : body.trim();
                    // Two shapes are accepted: a bare array, or an object holding the array under
                    // "list". An object without "list" leaves array null, the loop is skipped, and
                    // an empty list is returned.
                    JSONArray array = text.startsWith("[") ? new JSONArray(text)
                            : new JSONObject(text).optJSONArray("list");
                    List<LPPlayMusicList> lists = new ArrayList<LPPlayMusicList>();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        lists.add(GsonUtils.fromJson(array.get(i).toString(), LPPlayMusicList.class));
                    }
                    callback.onSuccess(lists);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }
}
