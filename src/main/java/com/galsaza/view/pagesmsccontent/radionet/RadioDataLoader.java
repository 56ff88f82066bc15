package com.galsaza.view.pagesmsccontent.radionet;

import android.content.Context;
import android.net.Uri;

import com.galsaza.action.tidal.SearchApi;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The radio.net API client: builds each request under one base ({@link #scheme}, {@link #apiHost}
 * and {@link #requestUrl}), sends it, and parses the JSON answer into {@link RadioItem}s for a
 * {@link RadioNetCallback}.
 */
public class RadioDataLoader {
    /** The scheme of every request. */
    public static String scheme = "https";
    /** The API host; the main page sets it from the skin string "api.radio.net". */
    public static String apiHost = "api.radio.net";
    /** The partner key sent with every request. */
    public static String apiKey = "";
    /** The request path with the language put in (see {@link #urlFormat}). */
    public static String urlFormat = "info/partner_v3/%s/";
    public static String requestUrl = String.format(urlFormat, "en_US");

    /** Told a list result, a page of a tabbed list, or the failure. */
    public interface RadioNetCallback {
        /** A list for key; index is the page or position the request named. */
        void onSuccess(String url, int index, List<RadioItem> items);

        /** A page of a tabbed list: page, then the tab the request named (1 or 2). */
        void onPageSuccess(String url, int index, int total, List<RadioItem> items);

        void onFailure(Throwable error);
    }

    /** The full URL of an API path with its query values (the key and language are added). */
    static String buildUrl(String path, String... keyValues) {
        Uri.Builder b = Uri.parse(scheme + "://" + apiHost + "/" + requestUrl + path).buildUpon();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            b.appendQueryParameter(keyValues[i], keyValues[i + 1]);
        }
        b.appendQueryParameter("apikey", apiKey);
        return b.build().toString();
    }

    private static String user(Context context) {
        if (context == null) {
            return "";
        }
        HashMap<String, String> account = RadioNetLoginUtil.getAccount(context);
        return account.get("username");
    }

    /**
     * The entries of an answer: the answer itself when it is an array, else the first array among
     * its values; entries without a type get defaultType.
     */
    static List<RadioItem> parseItems(String body, String defaultType) throws JSONException {
        List<RadioItem> items = new ArrayList<RadioItem>();
        if (body == null) {
            return items;
        }
        String text = body.trim();
        JSONArray array = null;
        if (text.startsWith("[")) {
            array = new JSONArray(text);
        } else if (text.startsWith("{")) {
            JSONObject obj = new JSONObject(text);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext() && array == null) {
                array = obj.optJSONArray(keys.next());
            }
            if (array == null) {
                array = new JSONArray();
                array.put(obj);
            }
        }
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            RadioItem item = RadioItem.fromJson(o);
            if (item.dataType.length() == 0 && defaultType != null) {
                item.dataType = defaultType;
            }
            items.add(item);
        }
        return items;
    }

    /** Answers a list request: page 0 goes to onSuccess, a tab (1 or 2) to onPageSuccess. */
    private static void fetch(final String url, final String key, final int page, final int tab,
                              final String defaultType, final RadioNetCallback cb) {
        HttpClient.getInstance().get(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (cb == null) {
                    return;
                }
                List<RadioItem> items;
                try {
                    items = parseItems(((HttpResponse) result).body, defaultType);
                } catch (JSONException e) {
                    cb.onFailure(e);
                    return;
                }
                if (tab > 0) {
                    cb.onPageSuccess(key, page, tab, items);
                } else {
                    cb.onSuccess(key, page, items);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (cb != null) {
                    cb.onFailure(e);
                }
            }
        });
    }

    /** Fetches the anonymous account the API hands out before any sign-in. */
    public static void loadAnonymousAccount(Context context, RadioNetCallback cb) {
        fetch(buildUrl("user/anonymous"), "anonymous", 0, 0, null, cb);
    }

    /** The signed-in user's favourites of the category ("station" or "podcast"). */
    public static void loadFavorites(Context context, String category, RadioNetCallback cb) {
        fetch(buildUrl("user/favorites", "type", category, "login", user(context)), category, 0, 0, category, cb);
    }

    public static void loadRecentlyPlayed(Context context, String category, RadioNetCallback cb) {
        fetch(buildUrl("user/recentlyplayed", "type", category, "login", user(context)), category, 0, 0, category, cb);
    }

    public static void loadRecommended(Context context, String category, RadioNetCallback cb) {
        fetch(buildUrl("user/recommendations", "type", category, "login", user(context)), category, 0, 0, category, cb);
    }

    /** Adds the station or podcast to the user's favourites; the callback gets the answer text. */
    public static void addFavorite(Context context, String id, SearchApi.TidalActionCallback cb) {
        send(buildUrl("user/favorites/add", "id", id, "login", user(context)), cb);
    }

    public static void removeFavorite(Context context, String id, SearchApi.TidalActionCallback cb) {
        send(buildUrl("user/favorites/remove", "id", id, "login", user(context)), cb);
    }

    private static void send(String url, final SearchApi.TidalActionCallback cb) {
        HttpClient.getInstance().get(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (cb != null) {
                    cb.onSuccess(((HttpResponse) result).body);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (cb != null) {
                    cb.onFailure(e);
                }
            }
        });
    }

    /** Tells radio.net that the item was played (for the recently-played list). */
    public static void recordPlay(Context context, RadioItem item, SearchApi.TidalActionCallback cb) {
        send(buildUrl("user/play", "id", item.id, "login", user(context)), cb);
    }

    /** Stations or podcasts like the one of id. */
    public static void loadSimilar(String category, String id, RadioNetCallback cb) {
        fetch(buildUrl(category + "s/similar", "id", id), id, 0, 0, category, cb);
    }

    /** Stations or podcasts of a family. */
    public static void loadFamily(String family, String type, RadioNetCallback cb) {
        fetch(buildUrl("family", "family", family, "type", type), family, 0, 0, null, cb);
    }

    /** The episodes of a podcast. */
    public static void loadEpisodes(String id, RadioNetCallback cb) {
        fetch(buildUrl("podcast/episodes", "id", id), id, 0, 0, "episode", cb);
    }

    /**
     * The details (stream and all) of item, put in its place in list; the callback gets the list,
     * in its order, and the item's position.
     */
    public static void loadStationDetail(final List<RadioItem> list, final RadioItem item, final String id,
                                         final RadioNetCallback cb) {
        String type = item.dataType.length() == 0 ? "station" : item.dataType;
        fetch(buildUrl(type + "/detail", "id", id), id, 0, 0, item.dataType, new RadioNetCallback() {
            @Override
            public void onSuccess(String url, int index, List<RadioItem> items) {
                List<RadioItem> result = list == null ? new ArrayList<RadioItem>() : new ArrayList<RadioItem>(list);
                int position = result.indexOf(item);
                RadioItem detail = items.isEmpty() ? item : items.get(0);
                if (position >= 0) {
                    result.set(position, detail);
                } else {
                    result.add(detail);
                    position = result.size() - 1;
                }
                cb.onSuccess(id, position, result);
            }

            @Override
            public void onPageSuccess(String url, int index, int total, List<RadioItem> items) {
                cb.onPageSuccess(url, index, total, items);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }

    /** The first page of a category's tab: 1 is A-Z, 2 is by country. */
    public static void loadTab(String categoryId, int tab, RadioNetCallback cb) {
        String sort = tab == 2 ? "country" : "alphabetical";
        fetch(buildUrl("categories/" + categoryId, "sorttype", sort, "pageindex", "1"), categoryId, 1, tab, null, cb);
    }

    /** The stations of a category value (a genre, a country...), first page, tab 1. */
    public static void loadByType(String categoryId, String typeId, RadioNetCallback cb) {
        fetch(buildUrl("stations/bycategory", "category", categoryId, "value", typeId, "pageindex", "1"),
                categoryId, 1, 1, "station", cb);
    }

    /** A page of the stations of a category value, in the given order, for the given tab. */
    public static void loadPage(String categoryId, String value, String type, String page, int tab,
                                RadioNetCallback cb) {
        fetch(buildUrl("stations/bycategory", "category", categoryId, "value", value, "sorttype", type,
                "pageindex", page), categoryId, parse(page), tab, "station", cb);
    }

    /** A page of all podcasts in the given order, for the given tab. */
    public static void requestPodcasts(String type, String page, int tab, RadioNetCallback cb) {
        fetch(buildUrl("podcasts", "sorttype", type, "pageindex", page), type, parse(page), tab, "podcast", cb);
    }

    /** A page of search results of the kind ("stations", "stationsbysong", "podcasts"). */
    public static void search(String kind, String query, String page, String size, String type,
                              RadioNetCallback cb) {
        String defaultType = kind.startsWith("podcast") ? "podcast" : "station";
        fetch(buildUrl("search/" + kind, "query", query, "pageindex", page, "sizeperpage", size, "sorttype", type),
                query, parse(page), 0, defaultType, cb);
    }

    /** The items without null entries, each with its player id and stream title set. */
    public static List<RadioItem> convertItems(List<RadioItem> items) {
        List<RadioItem> result = new ArrayList<RadioItem>();
        if (items == null) {
            return result;
        }
        for (RadioItem item : items) {
            if (item == null) {
                continue;
            }
            if (item.uuid == null || item.uuid.length() == 0) {
                item.uuid = item.id;
            }
            if (item.streamTitle == null || item.streamTitle.length() == 0) {
                item.streamTitle = item.title;
            }
            result.add(item);
        }
        return result;
    }

    private static int parse(String page) {
        try {
            return Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
