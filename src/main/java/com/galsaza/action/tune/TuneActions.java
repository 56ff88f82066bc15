package com.galsaza.action.tune;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.tunein.TuneInItem;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TuneIn directory (OPML, JSON rendering): browsing and searching give a tree of
 * {@link TuneInItem}s; resolving an "audio" item gives its stream as an AlbumInfo.
 */
public class TuneActions {
    /** Told the root of a browse or search answer (its outlines are its children), or the failure. */
    public interface TuneInSearchCallback {
        void onResult(String itemKey, TuneInItem item);

        void onFailure(Throwable error);
    }

    /** Told the playable form of an item, or the failure. */
    public interface TuneInResolveCallback {
        void onResolved(String itemKey, AlbumInfo album);

        void onFailure(Throwable error);
    }

    /** The address with the JSON rendering asked for. */
    static String json(String url) {
        if (url.contains("render=json")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "render=json";
    }

    /** The outline and its children; a Tune answer names its stream "url", a directory "URL". */
    static TuneInItem parseOutline(JSONObject o) {
        TuneInItem item = new TuneInItem();
        item.text = o.optString("text", "");
        item.type = o.optString("type", null);
        item.url = o.optString("URL", o.optString("url", ""));
        item.key = o.optString("key", null);
        item.image = o.optString("image", "");
        JSONArray children = o.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject c = children.optJSONObject(i);
            if (c != null) {
                item.children.add(parseOutline(c));
            }
        }
        return item;
    }

    /** The answer's body as the children of one root item titled by the answer's head. */
    static TuneInItem parseAnswer(String body) throws Exception {
        JSONObject obj = new JSONObject(body);
        TuneInItem root = new TuneInItem();
        JSONObject head = obj.optJSONObject("head");
        if (head != null) {
            root.text = head.optString("title", "");
        }
        JSONArray outlines = obj.optJSONArray("body");
        for (int i = 0; outlines != null && i < outlines.length(); i++) {
            JSONObject o = outlines.optJSONObject(i);
            if (o != null) {
                root.children.add(parseOutline(o));
            }
        }
        return root;
    }

    /** The directory at url. */
    public static void browse(final String url, final TuneInSearchCallback cb) {
        HttpClient.getInstance().get(json(url), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    cb.onResult(url, parseAnswer(((HttpResponse) result).body));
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

    /** The results of a search address (see TuneInConfig.searchUrl). */
    public static void search(String url, TuneInSearchCallback cb) {
        browse(url, cb);
    }

    /** The item as the player's AlbumInfo (its stream not yet resolved). */
    public static AlbumInfo toAlbumInfo(TuneInItem item) {
        AlbumInfo info = new AlbumInfo();
        info.title = item.text;
        info.album = item.text;
        info.albumArtURI = item.image;
        info.playUri = item.url;
        info.tuneIn_songid = item.key == null ? "" : item.key;
        info.sourceType = "TuneIn";
        info.source = "TuneIn";
        return info;
    }

    /** The stream of an "audio" item: its Tune address answers with the stream URLs. */
    public static void resolveItem(final TuneInItem item, final TuneInResolveCallback cb) {
        HttpClient.getInstance().get(json(item.url), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    TuneInItem answer = parseAnswer(((HttpResponse) result).body);
                    AlbumInfo info = toAlbumInfo(item);
                    if (!answer.children.isEmpty()) {
                        info.playUri = answer.children.get(0).url;
                    }
                    cb.onResolved(item.url, info);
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
}
