/*
 * Turns lists of XmlyTrackInfo into the playlist XML taken by the current service's createQueue
 * call, and records statistics when a queue is started. reportAndSendQueue rotates the tracks so
 * the selected one comes first, limits the list to 100, splits the first two tracks from the rest,
 * and passes each part through buildPlayListXml, which embeds per-track DIDL-Lite metadata from
 * buildDidlMetadata. The remaining static methods format play counts and durations for display,
 * collect and join track ids, and convert tracks to AlbumInfo objects. No state is kept between
 * calls; the current service and device are read from the application instance on each call.
 */
package com.galsaza.newXmly;

import com.jaltalor.platform.sdk.XmlyAlbum;
import com.jaltalor.platform.sdk.XmlyTrack;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.MusicServiceBean;
import com.zentalia.statisticslibrary.utils.ReportActionType;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumInfo;
import com.galsaza.service.DlnaServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.model.EQuality;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

/**
 * 喜马拉雅播放列表助手类
 */
public class XmlyPlaylistHelper {
    
    /**
     * 构造队列XML
     *
     * @param albumInfo XmlyAlbum对象
     */
    public static String buildPlayListXml(final XmlyAlbum albumInfo,
                                          final List<XmlyTrackInfo> xmlyTrackInfos) {
        // The playlist is built by plain concatenation: each text value is normalized and escaped
        // on its own, while the Metadata content arrives from buildDidlMetadata as an already
        // escaped DIDL-Lite string and so sits inside it as text.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        
        // albumInfo must be non-null, since its album name is read unconditionally.
        sb.append("<ListName>"+ PlayListXmlBuilder.XmlEscaper.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(albumInfo.getAlbumName()))+"</ListName>");
        
        sb.append("<ListInfo>");
        sb.append("<Radio>" + 0 + "</Radio>");
        // A null track list counts as empty: TrackNumber is 0 and no Tracks element is written at
        // all.
        int trackNumber = (xmlyTrackInfos == null) ? 0 : xmlyTrackInfos.size();
        // Quality is sent as the enum constant's ordinal, so the number depends on the declaration
        // order of EQuality.
        String quality = EQuality.COMPRESS_DEFINITION.ordinal() + "";
        // LastPlayIndex is always 1, the number of the first track element; reportAndSendQueue
        // puts the selected track first instead of passing an index.
        int playIndex = 1;
        String sourceName = "Ximalaya";
        sb.append("<SourceName>"+PlayListXmlBuilder.XmlEscaper.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(sourceName))+"</SourceName>");
        String searchUrl = "";
        sb.append("<SearchUrl>" + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(searchUrl) + "</SearchUrl>");
        sb.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
        sb.append("<Quality>" + quality + "</Quality>");
        sb.append("<UpdateTime>0</UpdateTime>");
        sb.append("<LastPlayIndex>" + playIndex + "</LastPlayIndex>");
        sb.append("<SwitchPageMode>0</SwitchPageMode>");
        sb.append("<CurrentPage>0</CurrentPage>");
        sb.append("<TotalPages>0</TotalPages>");
        sb.append("</ListInfo>");
        if (xmlyTrackInfos != null && xmlyTrackInfos.size() > 0) {
            sb.append("<Tracks>");
            // Track elements are named by 1-based position, e.g. the third entry is wrapped in
            // Track3 and /Track3, so element order follows list order.
            for (int i = 0; i < xmlyTrackInfos.size(); i++) {
                XmlyTrackInfo albumInfo2 = xmlyTrackInfos.get(i);
                StringBuffer trackInfo = new StringBuffer();
                trackInfo.append("<Track" + (i + 1) + ">");
                trackInfo.append("<URL>"+PlayListXmlBuilder.XmlEscaper.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(albumInfo2.getPlayUrl()))+"</URL>");
                trackInfo.append("<Metadata>");
                // If building one track's metadata throws, the stack trace is printed and that
                // track gets an empty Metadata element, so the rest of the playlist is still
                // produced.
                try {
                    String metadata = buildDidlMetadata(albumInfo2);
                    trackInfo.append(metadata);
                } catch (Exception e) {
                    e.printStackTrace();
                    trackInfo.append("");
                }
                trackInfo.append("</Metadata>");
                sourceName = "Ximalaya";
                trackInfo.append("<Id>" + albumInfo2.getId() + "</Id>");
                trackInfo.append("<Source>"+PlayListXmlBuilder.XmlEscaper.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(sourceName))+"</Source>");
                sb.append(trackInfo + "</Track" + (i + 1) + ">");
            }
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }

    /**
     * Assembles one track's DIDL-Lite item with constant namespaces, a zero bitrate and singer id,
     * and the track's id, album id, play URL, title, artist, album and cover art.
     */
    public static String buildDidlMetadata(final XmlyTrackInfo metadata) {
        // arts is never assigned again, so upnp:creator is always written empty.
        String arts = "";
        String didl = "";
        didl = didl + "<DIDL-Lite ";
        didl = didl + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ";
        didl = didl + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" ";
        didl = didl + "xmlns:song=\"www.wiimu.com/song/\" ";
        didl = didl + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"> ";
        didl = didl + "<upnp:class>object.item.audioItem.musicTrack</upnp:class> ";
        didl = didl + "<item> ";
        didl = didl + "<song:bitrate>" + 0 + "</song:bitrate> ";
        didl = didl + "<song:id>" + metadata.getId() + "</song:id>";

        didl = didl + "<song:singerid>0</song:singerid>";
        didl = didl + "<song:albumid>" + metadata.getAlbumId() + "</song:albumid>";
        didl = didl
                + "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;\" duration=\"";
        // Duration goes from seconds to milliseconds, e.g. 245 becomes "245000"; a duration of
        // exactly 1 is written as "0", and 0 gives "0" as well.
        String time = metadata.getDuration() != 1 ? ""
                + metadata.getDuration() * 1000 : "0";

        didl = didl + time + "\">"
                + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(metadata.getPlayUrl())) + "</res>";
        didl = didl + "<dc:title>"
                + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(metadata.getTitle()))
                + "</dc:title> ";
        didl = didl + "<upnp:artist>"
                + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(metadata.getArtist())) + "</upnp:artist> ";
        didl = didl
                + "<upnp:creator>"
                + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(arts)) + "</upnp:creator> ";
        didl = didl + "<upnp:album>"
                + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(metadata.getAlbumTitle()))
                + "</upnp:album> ";
        // A null cover URL is replaced by an empty string before normalizing.
        didl = didl
                + "<upnp:albumArtURI>"
                + org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.normalize(metadata.getImgUrl() == null ? ""
                                : metadata.getImgUrl()))
                + "</upnp:albumArtURI> ";
        didl = didl + "</item> ";
        didl = didl + "</DIDL-Lite> ";

        // The finished fragment is escaped as a whole so it can be embedded as text in the
        // playlist's Metadata element; field values escaped above therefore end up escaped twice
        // in the result.
        didl = org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.escape(didl) ;
        return didl;
    }

    /**
     * 发送队列
     *
     * @param albumInfos 曲目列表
     * @param selIndex   int
     */
    public static void reportAndSendQueue(SourceItemBase sourceItem,
            final XmlyAlbum albumInfo,
            final List<XmlyTrackInfo> albumInfos,
            final int selIndex) {
        // With no current service the method returns before recording any statistics.
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (service == null) return;
    
        // deviceUid falls back to "unknow" when no device is selected; it comes from
        // devStatus.uuid, while the activation record below uses the device's own uuid field.
        String deviceUid = "unknow";
        Map map = new HashMap();
        if (WAApplication.instance.currentDevice != null)
            deviceUid = WAApplication.instance.currentDevice.devStatus.uuid;
        // Seconds since the epoch, truncated by integer division.
        Long timestamp = System.currentTimeMillis() / 1000;
        String time = String.valueOf(timestamp);
        map.put("timestamp", time);
        if (WAApplication.instance.currentDevice != null)
            map.put("deviceIdentity", WAApplication.instance.currentDevice.uuid);
        map.put("type", 0);
        // Activation and play start are recorded before the track list is checked, so both are
        // sent even when nothing is queued afterwards.
        StatisticManager.getInstance().ReportRecord_now("INFO", ReportActionType.XMLA_ACTIVATED, map);
    
        // sourceItem must be non-null; its login flag, source, user id and version are copied
        // straight into the bean.
        MusicServiceBean musicServiceBean = new MusicServiceBean();
        musicServiceBean.setDeviceUid(deviceUid);
        musicServiceBean.setIsLogin(sourceItem.isLogin);
        musicServiceBean.setSource(sourceItem.Source);
        musicServiceBean.setUserId(sourceItem.userID);
        musicServiceBean.setVersion(sourceItem.sourceVersion);
        StatisticManager.getInstance().startPlayMusic(musicServiceBean);
    
        if (albumInfos != null && albumInfos.size() > 0) {
            // A selIndex equal to or past the list size queues nothing.
            if (selIndex < albumInfos.size()) {
                List<XmlyTrackInfo> albumInfoSendList = new ArrayList<XmlyTrackInfo>();
                List<XmlyTrackInfo> listNetworkTwo = new ArrayList<>();
                List<XmlyTrackInfo> listLocalTwo = new ArrayList<>();
                // Up to 100 tracks are sent in full, rotated so the selection comes first: 5
                // tracks with selIndex 2 are sent in the order 2, 3, 4, 0, 1.
                if (albumInfos.size() <= 100) {
                    List<XmlyTrackInfo> cloneArr = new ArrayList<>();
                    List<XmlyTrackInfo> cloneArrOther = new ArrayList<>();
                    for (int i = 0; i < albumInfos.size(); i++) {
                        if (i >= selIndex) {
                            cloneArr.add(albumInfos.get(i));
                        } else
                            cloneArrOther.add(albumInfos.get(i));
                    }
                    albumInfoSendList.addAll(cloneArr);
                    albumInfoSendList.addAll(cloneArrOther);
                } else {
                    // Longer lists send exactly 100 tracks from selIndex on, wrapping to the album
                    // start only to fill up: 150 tracks with selIndex 120 give 120..149 (30
                    // tracks) then 0..69 (70 tracks), while selIndex 20 gives 20..119.
                    List<XmlyTrackInfo> cloneArr = albumInfos.subList(selIndex, albumInfos.size());
                    if (cloneArr.size() >= 100) {
                        for (XmlyTrackInfo track : cloneArr.subList(0, 100)) {
                            albumInfoSendList.add(track);
                        }
                    } else if (cloneArr.size() < 100) {
                        List<XmlyTrackInfo> cloneArrOther = albumInfos.subList(0, 100 - cloneArr.size());
                        for (XmlyTrackInfo track : cloneArr) {
                            albumInfoSendList.add(track);
                        }
                        for (XmlyTrackInfo track : cloneArrOther) {
                            albumInfoSendList.add(track);
                        }
                    }
                }
                // The first playlist always holds two entries, the first two tracks, and the
                // second holds the rest; a single track is added twice, leaving the second
                // playlist empty.
                if (albumInfoSendList.size() == 1) {
                    listNetworkTwo.add(albumInfoSendList.get(0));
                    listNetworkTwo.add(albumInfoSendList.get(0));
                } else {
                    listNetworkTwo.add(albumInfoSendList.get(0));
                    listNetworkTwo.add(albumInfoSendList.get(1));
                    for (int i = 2; i < albumInfoSendList.size(); i++) {
                        listLocalTwo.add(albumInfoSendList.get(i));
                    }
                }
                // The service is looked up again right before use; if it has gone meanwhile,
                // nothing is queued.
                service = WAApplication.instance.getCurrentService();
                if (service == null) return;

                String playlistXml1 = buildPlayListXml(albumInfo, listNetworkTwo);
                // An empty remainder still yields a playlist document, with TrackNumber 0 and no
                // Tracks element.
                String playlistXml2 = buildPlayListXml(albumInfo, listLocalTwo);

                // Both playlists share the album's name and header fields and differ only in their
                // tracks.
                service.createQueue(playlistXml1, playlistXml2, albumInfo.getAlbumName(), 0);
            }
        }
    }
    
    /**
     * 格式化播放数
     *
     * @param plays long
     * @return String
     */
    public static String formatCount(long plays) {
        // Integer division truncates: 25,999 gives "2万" and 150,000,000 gives "1亿"; values below
        // 10,000, negatives included, stay as plain digits.
        String str = "" + plays;
        try {
            if (plays >= 10000 && plays < 100000000) {
                str = (plays / 10000) + "万";
            } else if (plays >= 100000000) {
                str = (plays / 100000000) + "亿";
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "0";
        }
        return str;
    }
    
    /**
     * 格式化时间
     *
     * @param duration 时间，单位秒
     * @return String
     */
    public static String formatDuration(int duration) {
        // 125 seconds gives "02:05"; minutes wrap every hour, so 3,725 seconds also gives "02:05".
        String format = "mm:ss";
        return XmlyPlaylistHelper.formatTime(duration, format);
    }
    
    /**
     * 格式化时间
     *
     * @param t long，单位秒
     * @return String
     */
    private static String formatTime(long t, String format) {
        // The seconds are treated as an instant after the epoch, so its clock fields read as the
        // elapsed time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t * 1000);
        Date d = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // a duration must not be shifted by the device's time zone offset
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(d);
    }

    public static String[] extractTrackIds(List<XmlyTrack> xmlyTrackList) {
        // Ids keep list order; the list must be non-null, as its size is read first.
        String[] tracks = new String[xmlyTrackList.size()];
        for (int i = 0; i < xmlyTrackList.size(); i++) {
            tracks[i] = xmlyTrackList.get(i).getId();
        }
        return tracks;
    }

    public static String joinIds(String[] tracks) {
        // Every id is followed by a comma, the last one included: {"a", "b"} gives "a,b,", and an
        // empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String track : tracks) {
            sb.append(track).append(',');
        }
        return sb.toString();
    }

    public static List<AlbumInfo> toAlbumInfos(List<XmlyTrackInfo> playList) {
        // Each track becomes a new XmlyNewAlbumInfo: artist fills both creator and artist, singer
        // and album ids are set to 0 instead of taken from the track, and playUri comes from the
        // play URL rather than the url field.
        List<AlbumInfo> albumInfos = new ArrayList<>();
        for (XmlyTrackInfo track : playList) {
            AlbumInfo albumInfo = new XmlyNewAlbumInfo();

            albumInfo.title = track.getTitle();
            albumInfo.creator = track.getArtist();
            albumInfo.artist = track.getArtist();
            albumInfo.Singer_ID = 0l;
            albumInfo.album = track.getAlbumTitle();
            albumInfo.album_id = 0l;
            albumInfo.sourceType = "Ximalaya";
            albumInfo.pick_count = 0;

            albumInfo.albumArtURI = track.getImgUrl();
            albumInfo.playUri = track.getPlayUrl();

            albumInfos.add(albumInfo);
        }
        return albumInfos;
    }
}
