/*
 * Every request goes through browse: when no session token is held, the login address is fetched
 * first and its EncryptedToken stored in the VTunerTokerItem singleton before the real request.
 * fetch then reads the XML answer's Item elements and turns each into a station or directory item
 * for the VTunerSearchCallback. parse is a flat pull-parser walk that collects child texts per
 * named element, and toItem maps those texts to typed fields.
 */
package com.galsaza.action.vtuner;

import java.io.UnsupportedEncodingException;
import android.net.Uri;
import android.util.Xml;

import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.model.vtuner.VTunerTokerItem;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The vTuner API client: the session token, the directories and the station search, all under
 * {@link #baseUrl}; answers are XML lists of Item entries.
 */
public class VTunerApi {
    /** The base of every request. */
    public static String baseUrl = "http://api.vtuner.com/setupapp/";

    /** The address of the top directory. */
    public static String getRootUrl() {
        return baseUrl + "asp/browsexml/navXML.asp?gofile=";
    }

    /** Stations whose names match key, entries start to end (1-based). */
    public static void search(String key, int start, int end, VTunerSearchCallback cb)
            throws UnsupportedEncodingException {
        // Uri.Builder percent-encodes each query value, so a key such as "rock & roll" reaches the
        // server as one search parameter.
        String url = Uri.parse(baseUrl + "asp/browsexml/Search.asp").buildUpon()
                .appendQueryParameter("sSearchtype", "2")
                .appendQueryParameter("search", key)
                .appendQueryParameter("startItems", String.valueOf(start))
                .appendQueryParameter("endItems", String.valueOf(end))
                .build().toString();
        browse(url, cb);
    }

    /** The entries of a directory address; the session token is fetched first when missing. */
    public static void browse(final String url, final VTunerSearchCallback cb) {
        // A non-empty token skips the login request entirely.
        if (VTunerTokerItem.getInstance().vTuner_initialize().length() > 0) {
            fetch(url, cb);
            return;
        }
        HttpClient.getInstance().get(baseUrl + "asp/browsexml/loginXML.asp?token=0", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                String body = ((HttpResponse) result).body;
                try {
                    List<Map<String, String>> entries = parse(body, "EncryptedToken");
                    // Without an EncryptedToken entry no token is stored, but the directory fetch
                    // below still runs.
                    if (!entries.isEmpty()) {
                        VTunerTokerItem.getInstance().setToken(entries.get(0).get("EncryptedToken"));
                    }
                } catch (Exception e) {
                    // A parse error in the login answer ends with onFailure, and the directory is
                    // not fetched.
                    cb.onFailure(e);
                    return;
                }
                fetch(url, cb);
            }

            @Override
            public void onFailure(Exception e) {
                cb.onFailure(e);
            }
        });
    }

    private static void fetch(String url, final VTunerSearchCallback cb) {
        HttpClient.getInstance().get(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    List<VTunerBaseItem> items = new ArrayList<VTunerBaseItem>();
                    // Item elements become items in document order; an answer with none gives an
                    // empty list to onSuccess.
                    for (Map<String, String> e : parse(((HttpResponse) result).body, "Item")) {
                        items.add(toItem(e));
                    }
                    cb.onSuccess(items);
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

    private static VTunerBaseItem toItem(Map<String, String> e) {
        String type = value(e, "ItemType");
        VTunerBaseItem item;
        // Only ItemType "Station" gets station fields; any other type, a missing one read as ""
        // included, becomes a plain item with Title and UrlDir.
        if ("Station".equals(type)) {
            VTunerStationItem s = new VTunerStationItem();
            try {
                // A missing or non-numeric StationId becomes 0 instead of failing the whole list.
                s.StationId = Long.parseLong(value(e, "StationId"));
            } catch (NumberFormatException ex) {
                s.StationId = 0;
            }
            s.StationName = value(e, "StationName");
            s.StationUrl = value(e, "StationUrl");
            s.StationDesc = value(e, "StationDesc");
            s.StationFormat = value(e, "StationFormat");
            s.StationLocation = value(e, "StationLocation");
            s.StationBandWidth = value(e, "StationBandWidth");
            s.StationMime = value(e, "StationMime");
            s.Logo = value(e, "Logo");
            s.LogoPl = value(e, "Logo");
            s.Title = s.StationName;
            item = s;
        } else {
            item = new VTunerBaseItem();
            item.Title = value(e, "Title");
            item.UrlDir = value(e, "UrlDir");
        }
        item.ItemType = type;
        return item;
    }

    /**
     * A missing key reads as "", so none of the string fields set from an entry is null.
     */
    private static String value(Map<String, String> e, String key) {
        String v = e.get(key);
        return v == null ? "" : v;
    }

    /**
     * The entries named element of the XML: for an element with children, its children's texts by
     * name; for a leaf, its own text under its name.
     */
    static List<Map<String, String>> parse(String xml, String element) throws Exception {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        XmlPullParser p = Xml.newPullParser();
        // A null answer is read as empty input rather than failing with a NullPointerException.
        p.setInput(new StringReader(xml == null ? "" : xml));
        Map<String, String> current = null;
        String tag = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                tag = p.getName();
                if (element.equals(tag)) {
                    // A nested start of the same element replaces current, so the outer entry's
                    // texts gathered so far are lost.
                    current = new HashMap<String, String>();
                }
            } else if (ev == XmlPullParser.TEXT && current != null && tag != null) {
                String text = p.getText().trim();
                if (text.length() > 0) {
                    // Whitespace-only text is skipped, and a repeated child name keeps its last
                    // text, e.g. two Logo children leave the second.
                    current.put(tag, text);
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if (element.equals(p.getName()) && current != null) {
                    out.add(current);
                    current = null;
                }
                // Clearing tag at every end tag keeps text that follows a closing tag from being
                // stored under that tag's name.
                tag = null;
            }
        }
        return out;
    }
}
