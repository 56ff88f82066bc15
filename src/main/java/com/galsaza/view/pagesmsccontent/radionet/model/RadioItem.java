package com.galsaza.view.pagesmsccontent.radionet.model;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A radio.net station, podcast, episode or category in a list: its ids, title, logo, stream,
 * place, genres and family. {@link #fromJson} reads one entry of a radio.net answer.
 */
public class RadioItem implements Serializable {
    /** The radio.net id of the station, podcast or episode. */
    public String id = "";
    /** The id the player sees; the same as {@link #id} for radio.net entries. */
    public String uuid = "";
    public long song_id = 0;
    public long album_id = 0;
    public long Singer_ID = 0;
    public String title = "";
    /** The title shown for the stream in the queue. */
    public String streamTitle = "";
    public String albumArtURI = "";
    public String playUri = "";
    public String desc = "";
    public String city = "";
    public String country = "";
    public String bitrate = "";
    public String family = "";
    /** The category's English system name, used as the key of category requests. */
    public String api_systemEnglish = "";
    /** The kind of entry: "station", "podcast", "episode" or "expandable". */
    public String dataType = "";
    public int track = 0;
    /** Whether the row is shown expanded (its description opened). */
    public boolean isCustomHeight = false;
    public List<String> genres = new ArrayList<String>();

    /** The genres as one comma-separated line. */
    public String get_genres_str() {
        StringBuilder sb = new StringBuilder();
        for (String g : genres) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(g);
        }
        return sb.toString();
    }

    /** The section letter of the title ("A".."Z", or "#" when the title starts with no letter). */
    public String getSortLetters() {
        String name = title == null ? "" : title.trim();
        if (name.length() == 0) {
            return "#";
        }
        String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
        return first.matches("[A-Z]") ? first : "#";
    }

    /** The item as the player's AlbumInfo, with radio.net as its source. */
    public static AlbumInfo covert2AlbumInfo(RadioItem item) {
        AlbumInfo info = new AlbumInfo();
        if (item == null) {
            return info;
        }
        info.title = item.title;
        info.album = item.title;
        info.creator = item.city;
        info.artist = item.country;
        info.albumArtURI = item.albumArtURI;
        info.playUri = item.playUri;
        info.desc = item.desc;
        info.family = item.family;
        info.song_id = item.song_id;
        info.album_id = item.album_id;
        info.Singer_ID = item.Singer_ID;
        info.track = String.valueOf(item.track);
        info.sourceType = "RadioNet";
        info.source = "RadioNet";
        try {
            info.bitrate = Integer.parseInt(item.bitrate);
        } catch (NumberFormatException e) {
            info.bitrate = 0;
        }
        return info;
    }

    /** An album of a detail page's other-albums grid as the item of the detail page it opens. */
    public static RadioItem fromAlbum(TiDalTracksBaseItem album) {
        RadioItem item = new RadioItem();
        item.uuid = String.valueOf(album.song_id);
        item.song_id = album.song_id;
        item.album_id = album.album_id;
        item.Singer_ID = album.Singer_ID;
        item.title = album.title;
        item.streamTitle = album.title;
        item.albumArtURI = album.albumArtURI;
        item.track = album.track;
        return item;
    }

    /** One entry of a radio.net answer; the keys it lacks keep their defaults. */
    public static RadioItem fromJson(JSONObject obj) {
        RadioItem item = new RadioItem();
        item.id = obj.optString("id", "");
        item.uuid = item.id;
        try {
            item.song_id = Long.parseLong(item.id);
        } catch (NumberFormatException e) {
            item.song_id = 0;
        }
        item.title = obj.optString("name", obj.optString("title", ""));
        item.streamTitle = item.title;
        item.albumArtURI = obj.optString("logo300x300", obj.optString("logo100x100", obj.optString("logo", "")));
        item.desc = obj.optString("description", "");
        item.city = obj.optString("city", "");
        item.country = obj.optString("country", "");
        item.family = obj.optString("family", "");
        item.api_systemEnglish = obj.optString("systemEnglish", obj.optString("systemName", ""));
        item.dataType = obj.optString("type", "");
        int bitrate = obj.optInt("bitRate", 0);
        item.bitrate = bitrate > 0 ? String.valueOf(bitrate) : "";
        item.playUri = obj.optString("streamUrl", obj.optString("url", ""));
        JSONArray streams = obj.optJSONArray("streamUrls");
        if (streams != null && streams.length() > 0 && streams.optJSONObject(0) != null) {
            item.playUri = streams.optJSONObject(0).optString("streamUrl", item.playUri);
        }
        JSONArray genreArray = obj.optJSONArray("genres");
        if (genreArray != null) {
            for (int i = 0; i < genreArray.length(); i++) {
                item.genres.add(genreArray.optString(i));
            }
        }
        return item;
    }
}
