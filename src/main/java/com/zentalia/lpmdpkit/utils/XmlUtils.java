/*
 * Text helpers for the queue XML builders: control-character removal, escaping of the five XML
 * special characters, and a DIDL-Lite metadata fragment for one track that is escaped as a whole
 * so it can sit as text inside another element.
 */
package com.zentalia.lpmdpkit.utils;

import android.text.TextUtils;

import com.zentalia.lpmdpkit.bean.LPPlayItem;

public class XmlUtils {
    public static String escapeXml(String text) {
        // Null and empty text come back unchanged, so a null input stays null.
        if(TextUtils.isEmpty(text)) {
            return text;
        }
        // The ampersand is replaced first so the entities made by later replacements are not
        // escaped twice; a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    public static String cleanControlChars(String str) {
        // Null or empty input becomes an empty string, so callers may pass nullable fields through
        // this before escaping.
        if (TextUtils.isEmpty(str)) return "";
        char[] chars = str.toCharArray();
        boolean hasControl = false;
        for (int i = 0; i < chars.length; i++) {
            // Characters 1 to 31, such as tab and newline, become spaces; the NUL character 0 is
            // left as is.
            if (chars[i] > 0 && chars[i] < 32) {
                chars[i] = ' ';
                hasControl = true;
            }
        }
        // Trimming happens only when something was replaced, so a tab, Abc and a newline becomes
        // Abc, while surrounding spaces on text without control characters survive.
        if (hasControl) {
            return new String(chars).trim();
        } else {
            return str;
        }
    }

    /** 构建 DIDL lite 元数据片段（整体再转义一次） */
    public static String buildDidlXml(String creator, LPPlayItem item) {
        // A null item yields an empty fragment.
        if (item == null) return "";
        StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append("<DIDL-Lite ");
        sb.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
        sb.append("xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" ");
        sb.append("xmlns:song=\"www.songs.example/song/\" ");
        sb.append("xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"> ");
        sb.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class> ");
        sb.append("<item> ");
        sb.append("<song:bitrate>0</song:bitrate> ");
        // The track and album ids are inserted unescaped.
        sb.append("<song:id>").append(item.getTrackId()).append("</song:id>");
        sb.append("<song:singerid>0</song:singerid>");
        sb.append("<song:albumid>").append(item.getAlbumId()).append("</song:albumid>");
        sb.append("<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;\" duration=\"");
        // A duration of -1 is written as 0; any other value is written as is.
        sb.append(item.getTrackDuration() != -1 ? item.getTrackDuration() + "" : "0");
        sb.append("\">").append(escapeXml(cleanControlChars(item.getTrackUrl()))).append("</res>");
        sb.append("<dc:title>").append(escapeXml(cleanControlChars(item.getTrackName()))).append("</dc:title> ");
        sb.append("<upnp:artist>").append(escapeXml(cleanControlChars(item.getTrackArtist()))).append("</upnp:artist> ");
        sb.append("<upnp:creator>").append(escapeXml(cleanControlChars(creator))).append("</upnp:creator> ");
        sb.append("<upnp:album>").append(escapeXml(cleanControlChars(item.getAlbumName()))).append("</upnp:album> ");
        sb.append("<upnp:albumArtURI>")
                .append(escapeXml(cleanControlChars(item.getTrackImage() == null ? "" : item.getTrackImage())))
                .append("</upnp:albumArtURI> ");
        sb.append("</item> ");
        sb.append("</DIDL-Lite> ");
        // Values escaped above are escaped again here, so an & in a title ends up as &amp;amp; in
        // the returned text; one level of parsing restores the fragment and a second restores the
        // &.
        return escapeXml(sb.toString());
    }
}
