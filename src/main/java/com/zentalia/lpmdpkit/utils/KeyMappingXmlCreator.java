/*
 * Builds a KeyList XML of 22 slots, Key0 to Key21, from saved music lists, after first writing the
 * new list into the caller's list at its own index. Each slot holds the list's title, source and
 * picture URL, or nothing when the list has no titled header.
 */
package com.zentalia.lpmdpkit.utils;

import android.text.TextUtils;

import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.ArrayList;
import java.util.List;

/** Key Mapping XML 生成器（静态工具） */
public final class KeyMappingXmlCreator {

    /**
     * 构建 Key 映射 XML
     *
     * @param musicLists 当前的列表
     * @param newItem 需要写入的列表
     * @return XML 字符串
     */
    public static String buildKeyMappingXml(List<LPPlayMusicList> musicLists, LPPlayMusicList newItem) {
        if (musicLists == null) {
            return "";
        }
        // 先根据索引更新
        musicLists.set(newItem.getIndex(), newItem);

        List<LPPlayMusicList> lists = new ArrayList<>();
        // Slot Key0 always holds a fresh empty list, so saved lists start at Key1.
        LPPlayMusicList menuItem = new LPPlayMusicList();
        lists.add(menuItem);
        // Only the first 21 saved lists are kept; fewer are padded with empty lists so the total
        // is always 22, e.g. 5 saved lists give 1 + 5 + 16.
        if (musicLists.size() >= 21) {
            List<LPPlayMusicList> subList = musicLists.subList(0, 21);
            lists.addAll(subList);
        } else {
            lists.addAll(musicLists);
            for (int i = musicLists.size() + 1; i < 22; i++) {
                lists.add(new LPPlayMusicList());
            }
        }

        StringBuilder sb = new StringBuilder("");
        sb.append("<?xml version=\"1.0\"?>");
        sb.append("<KeyList>");
        sb.append("<ListName>KeyMappingQueue</ListName>");
        sb.append("<MaxNumber>21</MaxNumber>");

        for (int i = 0; i < lists.size(); i++) {
            sb.append("<Key").append(i).append(">");
            sb.append(buildKeyXml(lists.get(i)));
            sb.append("</Key").append(i).append(">");
        }
        sb.append("</KeyList>");
        return sb.toString();
    }

    private static String buildKeyXml(LPPlayMusicList musicList) {
        if (musicList == null) {
            return "";
        }
        musicList.getList();
        LPPlayHeader header = musicList.getHeader();
        StringBuilder sb = new StringBuilder("");
        // A missing header or empty title makes the whole slot empty, even if a source or image is
        // set.
        if (header == null || TextUtils.isEmpty(header.getHeadTitle())) {
            return sb.toString();
        }
        // Only the name is cleaned of control characters; source and picture URL are escaped as
        // they are.
        sb.append("<Name>").append(XmlUtils.escapeXml(XmlUtils.cleanControlChars(header.getHeadTitle()))).append("</Name>");
        if (!TextUtils.isEmpty(header.getMediaSource())) {
            sb.append("<Source>").append(XmlUtils.escapeXml(header.getMediaSource())).append("</Source>");
        }
        if (!TextUtils.isEmpty(header.getImageUrl())) {
            sb.append("<PicUrl>").append(XmlUtils.escapeXml(header.getImageUrl())).append("</PicUrl>");
        }
        return sb.toString();
    }
}
