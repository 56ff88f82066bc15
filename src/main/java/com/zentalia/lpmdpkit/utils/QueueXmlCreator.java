/*
 * Serializes one music list into the PlayList XML used as a play queue: a ListInfo block from the
 * header and account, then a Tracks block with one numbered element per item holding its URL,
 * DIDL-Lite metadata from XmlUtils, id and source. Every fragment passes through appendLog, which
 * writes it to the error log before appending it, so the log shows the document piece by piece.
 * Unlike the backup document, TrackNumber counts the items actually present and LastPlayIndex
 * comes from the list's index.
 */
package com.zentalia.lpmdpkit.utils;

import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.List;

/** Queue XML 生成器（静态工具） */
public final class QueueXmlCreator {

    /** 主队列 XML */
    public static String buildQueueXml(LPPlayMusicList musicList) {
        if (musicList == null) {
            return "";
        }
        LPPlayHeader header = musicList.getHeader();
        List<LPPlayItem> list = musicList.getList();
        LPAccount account = musicList.getAccount();
        // A null header, like a null list, yields an empty string and no XML at all.
        if (header == null) {
            Log.i("LPQueueXmlCreator", "alarm_backqueue: header is null");
            return "";
        }
        StringBuffer sb = new StringBuffer();
        appendLog(sb, "<?xml version=\"1.0\" ?>");
        appendLog(sb, "<PlayList>");
        appendLog(sb, "<ListName>" + XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getHeadTitle())) + "</ListName>");
        appendLog(sb, "<ListInfo>");
        // getMediaType must be non-null; only the exact value STATION-NETWORK marks the list as
        // radio with 1.
        appendLog(sb, "<Radio>" + (header.getMediaType().equals("STATION-NETWORK") ? 1 : 0) + "</Radio>");
        // TrackNumber counts the items carried in this list, 0 when the list is null, not the
        // header's total.
        int number = (list == null) ? 0 : list.size();
        String searchUrl = header.getSearchUrl();
        appendLog(sb, "<SourceName>" + XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getMediaSource())) + "</SourceName>");
        appendLog(sb, "<SearchUrl>" + XmlUtils.escapeXml(XmlUtils.cleanControlChars(searchUrl)) + "</SearchUrl>");
        appendLog(sb, "<TrackNumber>" + number + "</TrackNumber>");
        // An empty quality is written as 0.
        appendLog(sb, "<Quality>" + (TextUtils.isEmpty(header.getQuality()) ? "0" : header.getQuality()) + "</Quality>");
        // The user name is written only when an account exists and its source is not Prime in any
        // letter case.
        if (account != null && !"Prime".equalsIgnoreCase(account.getSource())) {
            appendLog(sb, "<Login_username>" + XmlUtils.escapeXml(XmlUtils.cleanControlChars(account.getUserName())) + "</Login_username>");
        }
        appendLog(sb, "<UpdateTime>0</UpdateTime>");
        appendLog(sb, "<LastPlayIndex>" + musicList.getIndex() + "</LastPlayIndex>");
        appendLog(sb, "<SwitchPageMode>0</SwitchPageMode>");
        appendLog(sb, "<CurrentPage>" + header.getCurrentPage() + "</CurrentPage>");
        appendLog(sb, "<TotalPages>" + header.getTotalPage() + "</TotalPages>");
        appendLog(sb, "</ListInfo>");

        if (list != null && list.size() > 0) {
            appendTracks(sb, musicList);
        }
        appendLog(sb, "</PlayList>");
        return sb.toString();
    }

    /**
     * Logs at error level with a ... prefix, so every fragment, including full track XML, appears
     * in the log.
     */
    private static void appendLog(StringBuffer sb, String content) {
        Log.e("LPQueueXmlCreator", "..." + content);
        sb.append(content);
    }

    /**
     * The returned buffer is the same one passed in; the header must be non-null, which
     * buildQueueXml has already checked.
     */
    private static StringBuffer appendTracks(StringBuffer sb, LPPlayMusicList musicList) {
        if (musicList == null) return sb;
        List<LPPlayItem> list = musicList.getList();
        String creator = musicList.getHeader().getCreator();
        String mediaSource = musicList.getHeader().getMediaSource();
        if (list != null && list.size() > 0) {
            appendLog(sb, "<Tracks>");
            for (int i = 0; i < list.size(); i++) {
                LPPlayItem menuItem = list.get(i);
                StringBuffer sb_track = new StringBuffer();
                // The opening tag is appended directly, while the body and closing tag, e.g.
                // </Track2> for the second item, are assembled in sb_track and appended together.
                appendLog(sb, "<Track" + (i + 1) + ">");
                sb_track.append("<URL>").append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(menuItem.getTrackUrl()))).append("</URL>");
                sb_track.append("<Metadata>");
                // A metadata failure is printed and leaves the Metadata element empty, while the
                // track keeps its URL, id and source.
                try {
                    sb_track.append(XmlUtils.buildDidlXml(creator, menuItem));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sb_track.append("</Metadata>");

                sb_track.append("<Id>").append(menuItem.getTrackId()).append("</Id>");
                sb_track.append("<Source>").append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(mediaSource))).append("</Source>");
                sb_track.append("</Track").append(i + 1).append(">");
                appendLog(sb, sb_track.toString());
            }
            appendLog(sb, "</Tracks>");
        }
        return sb;
    }
}
