/*
 * Builds JSON strings of start-play and preset data for a device from LPPlayMusicList objects,
 * through one shared instance. buildSingleSource checks the header of one list and serializes what
 * PlayDataBuilder builds from it; buildPresetData combines a key mapping XML over all sources with
 * a backup queue XML chosen by media type; deletePresetData sends a key mapping with no queue.
 * Invalid input gives an empty string, and buildSingleSource may return an error message instead
 * of JSON, so callers must tell these apart.
 */
package com.zentalia.lpmdpkit;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.zentalia.lpmdpkit.utils.BackupQueueXmlCreator;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.utils.KeyMappingXmlCreator;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmdpkit.utils.PlayDataBuilder;
import com.zentalia.lpmdpkit.utils.XmlUtils;
import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmdpkit.bean.LPPresetData;

import java.util.List;

public class PresetDataBuilder {
    @SuppressLint("StaticFieldLeak")
    private volatile static PresetDataBuilder instance = null;

    public static PresetDataBuilder getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, the
        // inner one stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PresetDataBuilder.class) {
                if (instance == null) {
                    instance = new PresetDataBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * 构建单一数据源的起播数据
     *
     * @param playMusicSingleSource 单一源数据
     * @return 起播数据
     */
    @SuppressLint("DefaultLocale")
    public String buildSingleSource(LPPlayMusicList playMusicSingleSource) {
        if (playMusicSingleSource == null) {
            return "";
        }
        CipherUtils.logLong("","playMusicSingleSource = "+ GsonUtils.toJson3(playMusicSingleSource));
        String error = "";
        LPAccount userInfo = playMusicSingleSource.getAccount();
        LPPlayHeader header = playMusicSingleSource.getHeader();
        // A missing header returns empty text, not an error message.
        if (header == null) {
            return "";
        }
        List<LPPlayItem> list = playMusicSingleSource.getList();
        int index = playMusicSingleSource.getIndex();
        // Checks run in order and only the first failure is reported; example: title "Jazz" with
        // media type "NONE" returns "mediaType can't empty" without checking the source.
        if (TextUtils.isEmpty(header.getHeadTitle())) {
            error = "headTitle can't empty";
        } else if (TextUtils.isEmpty(header.getMediaType()) || header.getMediaType().equals("NONE") || header.getMediaType().equals("UNKNOWN")) {
            error = "mediaType can't empty";
        } else if (TextUtils.isEmpty(header.getMediaSource())) {
            error = "mediaSource can't empty";
        }

        // Only the header is validated; the account, list and index are passed on as they are.
        return TextUtils.isEmpty(error) ? GsonUtils.toJson3(PlayDataBuilder.buildPlayMediaData(userInfo,header,list,index)) : error;
    }

    /**
     * 构建预设数据
     *
     * @param backupList            备份数据
     * @return 返回预设数据
     */
    public String buildPresetData(LPPlayMusicList backupList,List<LPPlayMusicList> allsources) {
        if (backupList == null || backupList.getHeader() == null) {
            return "";
        }
        LPPlayHeader header = backupList.getHeader();
        String backupQueue = "";
        LPPresetData p = new LPPresetData();
        // The key mapping is built from every source plus the backup list, whatever its media
        // type.
        String keymapping = KeyMappingXmlCreator.buildKeyMappingXml(allsources,backupList);
        //RADIO-NETWORK
        if ("RADIO-NETWORK".equals(header.getMediaType())) {
            backupQueue = buildRadioQueue(backupList);
        } else if ("SONGLIST-NETWORK".equals(header.getMediaType())) {
            // Any other media type leaves the backup queue empty, while key mapping and index are
            // still set.
            backupQueue = BackupQueueXmlCreator.buildBackupQueueXml(backupList);
        }
        p.setKeyMapping(keymapping);
        p.setBackupQueue(backupQueue);
        // Example: a list with index 2 stores the string "2".
        p.setIndex(String.valueOf(backupList.getIndex()));

        CipherUtils.logLong("","preset backupQueue = "+backupQueue);
        CipherUtils.logLong("","preset keymapping = "+keymapping);
        return GsonUtils.toJson3(p);
    }

    /**
     * Produces a radio playlist XML that carries only list information: Radio is always 0 and the
     * Tracks element is always empty.
     */
    private String buildRadioQueue(LPPlayMusicList list) {
        if (list == null) {
            return "";
        }
        LPPlayHeader header = list.getHeader();
        @SuppressLint("DefaultLocale")
        String empty = "";
        @SuppressLint("DefaultLocale")
        List<LPPlayItem> tracks = list.getList();
        LPAccount userInfo = list.getAccount();
        StringBuffer queue = new StringBuffer();
        queue.append("<?xml version=\"1.0\" ?>");
        queue.append("<PlayList>");
        // Header text passes through cleanControlChars and then escapeXml before it is placed
        // between tags.
        queue.append(String.format("<ListName>%s</ListName>", XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getHeadTitle()))));
        queue.append("<ListInfo>");
        queue.append("<Radio>0</Radio>");
        queue.append(String.format("<SourceName>%s</SourceName>", XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getMediaSource()))));
        queue.append(String.format("<SrcParent>%s</SrcParent>", XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getHeadTitle()))));
        queue.append(String.format("<StationID>%s</StationID>", XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getHeadId()))));
        // An empty track count is written as 0, and the quality below follows the same rule.
        queue.append(String.format("<TrackNumber>%s</TrackNumber>", TextUtils.isEmpty(header.getTotalTracks())?String.valueOf(0):header.getTotalTracks()));
        queue.append(String.format("<SearchUrl>%s</SearchUrl>", XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getSearchUrl()))));
        queue.append(String.format("<Login_username>%s</Login_username>", XmlUtils.escapeXml((userInfo != null && !android.text.TextUtils.isEmpty(userInfo.getUserName()) ? userInfo.getUserName() : empty))));
        queue.append(String.format("<Quality>%s</Quality>", TextUtils.isEmpty(header.getQuality())?String.valueOf(0):header.getQuality()));
        // Page numbers are written as the header returns them, with no escaping.
        queue.append(String.format("<CurrentPage>%s</CurrentPage>", header.getCurrentPage()));
        queue.append(String.format("<TotalPages>%s</TotalPages>", header.getTotalPage()));
        queue.append("</ListInfo>");
        queue.append("<Tracks/>");
        queue.append("</PlayList>");
        return queue.toString();
    }

    /**
     * 删除预设数据
     *
     * @param presetIndex 预设的序列
     * @return 返回预设数据
     */
    public String deletePresetData(int presetIndex, List<LPPlayMusicList> allsources) {
        // A negative index or missing source list gives empty text; example: index -1 returns "".
        if (allsources == null || presetIndex < 0) {
            return "";
        }
        LogDelegate.info("","deletePresetDataWithIndex"+presetIndex);

        LPPresetData p = new LPPresetData();

        // A list built from the index alone takes the place of the backup list when the mapping is
        // rebuilt; unlike buildPresetData, no backup queue is set.
        LPPlayMusicList deleteIndex = new LPPlayMusicList(presetIndex);
        String keymapping = KeyMappingXmlCreator.buildKeyMappingXml(allsources,deleteIndex);

        LogDelegate.info("","keymapping = "+keymapping);
        p.setKeyMapping(keymapping);
        p.setIndex(String.valueOf(presetIndex));
        return GsonUtils.toJson3(p);
    }
}
