/*
 * Serializes a music list into a PlayList XML document for a backup queue: list-level info from
 * the header and account, then one numbered Track element per item. Each text value is cleaned of
 * control characters and escaped through XmlUtils, and each track's metadata is an escaped
 * DIDL-Lite fragment from XmlUtils.buildDidlXml. Unlike the main queue document, the track count
 * comes from the header and the last play index is fixed at 1.
 */
package com.zentalia.lpmdpkit.utils;

import android.util.Log;

import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.List;

/** Backup Queue XML 生成器（静态工具） */
public final class BackupQueueXmlCreator {

    /**
     * A null list yields an empty string, but past that check the header and account must both be
     * non-null because they are dereferenced without checks.
     */
    public static String buildBackupQueueXml(LPPlayMusicList musicList) {
        if (musicList == null) {
            return "";
        }
        LPPlayHeader header = musicList.getHeader();
        List<LPPlayItem> list = musicList.getList();
        LPAccount account = musicList.getAccount();
        Log.i("RHAPSODY", "getBackupQueueContextRhapsody");
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        sb.append("<ListName>")
                .append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getHeadTitle())))
                .append("</ListName>");
        sb.append("<ListInfo>");
        sb.append("<SourceName>")
                .append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getMediaSource())))
                .append("</SourceName>");
        sb.append("<SearchUrl>")
                .append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getSearchUrl())))
                .append("</SearchUrl>");
        sb.append("<Login_username>")
                .append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(account.getUserName() == null ? "" : account.getUserName())))
                .append("</Login_username>");
        // TrackNumber and the paging values are written unescaped, straight from the header, not
        // derived from the items actually listed.
        sb.append("<TrackNumber>").append(header.getTotalTracks()).append("</TrackNumber>");
        sb.append("<Quality>").append(header.getQuality()).append("</Quality>");
        // UpdateTime, LastPlayIndex and SwitchPageMode are constants in this document, whatever
        // the list holds.
        sb.append("<UpdateTime>0</UpdateTime>");
        sb.append("<LastPlayIndex>1</LastPlayIndex>");
        sb.append("<SwitchPageMode>0</SwitchPageMode>");
        sb.append("<CurrentPage>").append(header.getCurrentPage()).append("</CurrentPage>");
        sb.append("<TotalPages>").append(header.getTotalPage()).append("</TotalPages>");

        sb.append("</ListInfo>");
        // With no items the Tracks element is omitted entirely, leaving a document of only
        // ListName and ListInfo.
        if (list != null && list.size() > 0) {
            sb.append("<Tracks>");
            for (int i = 0; i < list.size(); i++) {
                LPPlayItem menuItem = list.get(i);
                StringBuffer sb_item = new StringBuffer();
                // Element names carry a 1-based position, so the third item becomes
                // <Track3>...</Track3>.
                sb_item.append("<Track").append(i + 1).append(">");
                sb_item.append("<URL>").append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(menuItem.getTrackUrl()))).append("</URL>");
                sb_item.append("<Metadata>");
                // If building the metadata throws, the exception is printed and the track still
                // gets an empty Metadata element, so one bad item does not drop the rest.
                try {
                    sb_item.append(XmlUtils.buildDidlXml(header.getCreator(), menuItem));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sb_item.append("</Metadata>");
                // The track id goes in unescaped, and every track repeats the header's media
                // source.
                sb_item.append("<Id>").append(menuItem.getTrackId()).append("</Id>");
                sb_item.append("<Source>")
                        .append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getMediaSource())))
                        .append("</Source>");

                sb_item.append("</Track").append(i + 1).append(">");
                sb.append(sb_item.toString());
            }
            sb.append("</Tracks>");
        }

        sb.append("</PlayList>");
        return sb.toString();
    }
}
