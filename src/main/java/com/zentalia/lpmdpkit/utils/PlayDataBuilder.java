/*
 * Turns a header, account and track list into play data made of queue XML strings produced by
 * QueueXmlCreator. A header with a search URL yields one track-less queue that keeps the caller's
 * start index. Otherwise the tracks are rotated so the start track comes first, capped at 100, and
 * split into a two-track first queue plus a second queue for the rest, which is reported as one
 * append.
 */
package com.zentalia.lpmdpkit.utils;

import android.text.TextUtils;

import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMediaData;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.ArrayList;
import java.util.List;

/** 播放队列数据构建器（静态工具） */
public final class PlayDataBuilder {

    /**
     * 构建播放媒体数据
     */
    public static LPPlayMediaData buildPlayMediaData(LPAccount account,
                                                     LPPlayHeader header,
                                                     List<LPPlayItem> items,
                                                     int startPlayIndex) {
        LPPlayMediaData data = new LPPlayMediaData();
        String hSearchUrl = "";
        // With a null header nothing is taken from it and the search URL stays empty, so the split
        // path runs, and QueueXmlCreator then returns empty strings because the header is null.
        if (header != null) {
            data.setMediaSource(header.getMediaSource());
            hSearchUrl = header.getSearchUrl();
        }

        if (!TextUtils.isEmpty(hSearchUrl)) {
            // 单一播放列表（搜索结果）
            LPPlayMusicList musicList = new LPPlayMusicList();
            // With a null list the queue XML gets no Tracks element and a TrackNumber of 0.
            musicList.setList(null);
            musicList.setHeader(header);
            musicList.setAccount(account);

            List<String> playList = new ArrayList<>();
            playList.add(QueueXmlCreator.buildQueueXml(musicList));

            data.setPlayData(playList);
            data.setPlayIndex(startPlayIndex);
            if (header != null) {
                data.setQueueName(header.getHeadTitle());
            }
            data.setAppendCount(0);
        } else {
            // 多播放列表拆包（最多两个列表）
            List<LPPlayItem> firstList = new ArrayList<>();
            List<LPPlayItem> secondList = new ArrayList<>();
            List<LPPlayItem> finalList = new ArrayList<>();

            // On this path items must not be null; up to 100 items are rotated in full, so 5 items
            // with start 2 become 2, 3, 4, 0, 1, and a start at or past the end keeps the original
            // order.
            if (items.size() <= 100) {
                List<LPPlayItem> fromStartItems = new ArrayList<>();
                List<LPPlayItem> beforeStartItems = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    if (i >= startPlayIndex) {
                        fromStartItems.add(items.get(i));
                    } else {
                        beforeStartItems.add(items.get(i));
                    }
                }
                finalList.addAll(fromStartItems);
                finalList.addAll(beforeStartItems);
            } else {
                // Over 100 items, startPlayIndex must lie between 0 and the size or subList
                // throws; the window takes 100 items from the start, wrapping to the head when
                // short, e.g. 150 items with start 120 give items 120 to 149 then 0 to 69.
                List<LPPlayItem> sub = items.subList(startPlayIndex, items.size());
                if (sub.size() >= 100) {
                    for (LPPlayItem it : sub.subList(0, 100)) {
                        finalList.add(it);
                    }
                } else if (sub.size() < 100) {
                    List<LPPlayItem> headSub = items.subList(0, 100 - sub.size());
                    for (LPPlayItem it : sub) {
                        finalList.add(it);
                    }
                    for (LPPlayItem it : headSub) {
                        finalList.add(it);
                    }
                }
            }

            // The first queue takes at most two tracks and the second takes the rest, so 100 items
            // split 2 and 98, and a single item gives one queue.
            if (finalList.size() == 1) {
                firstList.add(finalList.get(0));
            } else if (finalList.size() > 1) {
                firstList.add(finalList.get(0));
                firstList.add(finalList.get(1));
                for (int i = 2; i < finalList.size(); i++) {
                    secondList.add(finalList.get(i));
                }
            }

            LPPlayMusicList m1 = new LPPlayMusicList();
            m1.setList(firstList);
            m1.setHeader(header);
            m1.setAccount(account);

            List<String> playList = new ArrayList<>();
            playList.add(QueueXmlCreator.buildQueueXml(m1));

            if (secondList.size() > 0) {
                LPPlayMusicList m2 = new LPPlayMusicList();
                m2.setList(secondList);
                m2.setHeader(header);
                m2.setAccount(account);
                playList.add(QueueXmlCreator.buildQueueXml(m2));
            }

            data.setPlayData(playList);
            // The start track now sits first in the first queue, so the index is fixed at 1 rather
            // than taken from startPlayIndex.
            data.setPlayIndex(1);
            if (header != null) {
                data.setQueueName(header.getHeadTitle());
            }
            // The append count is the number of queues after the first, so 0 or 1 here.
            if (playList.size() > 0) {
                data.setAppendCount(playList.size() - 1);
            } else {
                data.setAppendCount(0);
            }
        }
        return data;
    }
}
