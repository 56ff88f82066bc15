/*
 * Turns a flat list of albums into a folder tree by splitting each album's playUri into path
 * segments. setAlbumList stores a copy in a shared static list. getRootItems groups the albums by
 * the third segment, and getChildItems groups them by the segment just below a given folder,
 * matching folders through their rootPath strings. The other helpers work on a mixed list of
 * folders and songs: getMediaAlbums picks out the songs' album info, getMediaIndex maps a row to
 * its place among the songs, and hasMediaItems tests whether any song is present.
 */
package com.galsaza.view.pagesmsccontent.mymusic.usb;

import android.text.TextUtils;
import android.util.Log;

import com.galsaza.model.AlbumInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class USBDiskContentManager {
    /**
     * Created lazily under a class lock in getInstance; the constructor is private, so getInstance
     * is the only way in.
     */
    private static USBDiskContentManager instance;

    private USBDiskContentManager() {
    }

    public static USBDiskContentManager getInstance() {
        if (instance == null) {
            synchronized (USBDiskContentManager.class) {
                if (instance == null) {
                    instance = new USBDiskContentManager();
                }
            }
        }
        return instance;
    }


    /**
     * Static, so every caller shares one list. It starts empty and can become null through
     * setAlbumList.
     */
    private static List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();

    public void setAlbumList(List<AlbumInfo> newAlbumList) {
        // The held list is a private copy, so clearing it before the swap leaves the caller's
        // list untouched.
        if (albumList != null) {
            albumList.clear();
        }
        // A null argument stores null, which every reader treats as having no albums.
        albumList = newAlbumList == null ? null : new ArrayList<AlbumInfo>(newAlbumList);
    }

    public boolean isAlbumListEmpty() {
        return (albumList == null || albumList.size() <= 0) ? true : false;
    }

    /**
     * Groups the albums by their third path segment, in first-seen order. Each group keeps the
     * first album's info and counts its members.
     */
    public List<USBDiskContentItem> getRootItems() {
        List<USBDiskContentItem> list = new ArrayList<USBDiskContentItem>();

        if (albumList == null) {
            return list;
        }

        int cnt = albumList.size();

        for (int i = 0; i < cnt; i++) {
            AlbumInfo info = albumList.get(i);
            if (info == null) {
                continue;
            }

            String playUri = info.playUri;
            if (TextUtils.isEmpty(playUri)) {
                continue;
            }

            // A leading separator would produce an empty first segment and shift every index by
            // one.
            if (playUri.startsWith(File.separator)) {
                playUri = playUri.substring(1);
            }

            // Example: "/a/b/Music/x.mp3" becomes a, b, Music, x.mp3. The first two segments are
            // skipped, so "Music" is the root entry. Paths with fewer than three segments have no
            // root entry.
            String[] nodes = playUri.split(File.separator);
            if (nodes == null || nodes.length < 3) {
                continue;
            }

            String loopPath = File.separator;

            boolean findSameFolder = false;
            USBDiskContentItem item = new USBDiskContentItem();
            item.level = 1;
            item.albumInfo.parse(info);
            item.name = nodes[2];
            item.isMedia = isAudioFile(nodes[2]);
            // A repeated name only counts one more on the existing entry, and the new item is
            // dropped.
            for (int j = 0; j < list.size(); j++) {
                USBDiskContentItem temp = list.get(j);
                if (TextUtils.equals(temp.name, nodes[2])) {
                    findSameFolder = true;
                    temp.number++;
                    list.set(j, temp);
                    break;
                }
            }

            if (!findSameFolder) {
                item.number++;
                // A song at root level gets rootPath "/", while a folder such as Music gets
                // "/Music/". getChildItems compares against these values.
                if (item.isMedia) {
                    item.rootPath = loopPath;
                } else {
                    item.rootPath = loopPath + nodes[2] + File.separator;
                }
                list.add(item);
            }
        }

        return list;
    }

    public List<USBDiskContentItem> getChildItems(USBDiskContentItem parentItem) {
        List<USBDiskContentItem> list = new ArrayList<USBDiskContentItem>();

        if (albumList == null) {
            return list;
        }

        // With no parent, the root level is returned instead.
        if (parentItem == null) {
            return getRootItems();
        }

        int cnt = albumList.size();

        for (int i = 0; i < cnt; i++) {
            AlbumInfo info = albumList.get(i);
            if (info == null) {
                continue;
            }

            String playUri = info.playUri;
            if (TextUtils.isEmpty(playUri)) {
                continue;
            }

            if (playUri.startsWith(File.separator)) {
                playUri = playUri.substring(1);
            }

            String[] nodes = playUri.split(File.separator);
            // A child needs at least a fourth segment below the two skipped ones and the root
            // name.
            if (nodes == null || nodes.length <= 3) {
                continue;
            }

            // nodes[len] is the parent's own segment, nodes[len + 1] the child below it
            int len = parentItem.level - 1 + 2;
            if (nodes.length <= (len + 1)) {
                continue;
            }

            String loopPath = File.separator;

            // Rebuilds the parent's path from segments 2 through len. For the level 1 folder
            // Music, len is 2 and the path is "/Music/". For its level 2 subfolder Sub, len is 3
            // and the path is "/Music/Sub/".
            for (int j = 0; j < len - 1; j++) {
                loopPath += nodes[j + 2] + File.separator;
            }

            if (TextUtils.isEmpty(loopPath)) {
                loopPath = File.separator;
            }
            // Albums outside the parent folder are skipped.
            if (!TextUtils.equals(loopPath, parentItem.rootPath)) {
                continue;
            }
            Log.i("rookies", "start root compare: " + loopPath + "," + parentItem.rootPath + "+++开始比较是否有相等目录");

            boolean findSameFolder = false;
            USBDiskContentItem item = new USBDiskContentItem();
            item.isMedia = isAudioFile(nodes[len + 1]);
            item.albumInfo.parse(info);
            item.name = nodes[len + 1];
            for (int j = 0; j < list.size(); j++) {
                USBDiskContentItem temp = list.get(j);
                // Same grouping as at the root level: a repeated name adds to the first entry's
                // count.
                if (TextUtils.equals(temp.name, nodes[len + 1])) {
                    findSameFolder = true;
                    temp.number++;
                    list.set(j, temp);
                    break;
                }
            }

            if (!findSameFolder) {
                item.number++;
                if (item.isMedia) {
                    item.rootPath = loopPath;
                } else {
                    item.rootPath = loopPath + nodes[len + 1] + File.separator;
                }
                // The level is set only on new entries, one below the parent, and feeds the len
                // calculation when this entry is opened.
                item.level = parentItem.level + 1;

                list.add(item);
            }
        }

        return list;
    }

    public List<AlbumInfo> getMediaAlbums(List<USBDiskContentItem> items) {
        List<AlbumInfo> albums = new ArrayList<AlbumInfo>();

        if (items == null || items.size() <= 0) {
            return albums;
        }

        for (int i = 0; i < items.size(); i++) {
            USBDiskContentItem item = items.get(i);
            // Folders are left out and the songs keep their list order, matching the indexes
            // produced by getMediaIndex.
            if (item.isMedia) {
                albums.add(item.albumInfo);
            }
        }

        return albums;
    }

    /**
     * The place of row pos among the playable entries, which is its index in getMediaAlbums.
     * Example: rows folder, song, song give 1 for row 2.
     */
    public int getMediaIndex(List<USBDiskContentItem> items, int pos) {
        int mediaPos = 0;
        for (int i = 0; i < pos; i++) {
            if (items.get(i).isMedia) mediaPos++;
        }
        return mediaPos;
    }

    public boolean hasMediaItems(List<USBDiskContentItem> items) {
        if (items == null || items.size() <= 0) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            USBDiskContentItem item = items.get(i);
            if (item.isMedia) {
                return true;
            }
        }

        return false;
    }

    /**
     * This is a case-insensitive test of the name's extension. "song.MP3" is matched, but
     * "a.mp3.txt" is not.
     */
    private boolean isAudioFile(String name) {
        // Locale.ROOT keeps lowercasing independent of the device language.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".aac")
                || lower.endsWith(".m4a")
                || lower.endsWith(".mp3")
                || lower.endsWith(".flac")
                || lower.endsWith(".ape")
                || lower.endsWith(".wma")
                || lower.endsWith(".mpeg")
                || lower.endsWith(".mp4")
                || lower.endsWith(".ogg")
                || lower.endsWith(".wav")
                || lower.endsWith(".monkeys")
                || lower.endsWith(".aiff")
                || lower.endsWith(".aif")) {
            return true;
        } else {
            return false;
        }
    }
}
