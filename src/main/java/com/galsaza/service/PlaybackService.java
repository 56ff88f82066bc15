package com.galsaza.service;

import android.util.Xml;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.AlbumStore;
import com.galsaza.service.callback.ServiceCallback;
import com.zentalia.lpmdpkit.bean.LPPlayMediaData;

import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.model.PlayListInfo;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Playback on a speaker, for the screens: a list of tracks from a source becomes the speaker's
 * play queue and starts at a position; the current queue is browsed, added to and cut; the preset
 * keys are read and saved. Each call goes to the current speaker's {@link DlnaServiceProvider}
 * unless a speaker is named, and does nothing when there is none.
 */
public class PlaybackService {

    /** Told the speaker's preset keys; onFailure when they could not be read. */
    public interface PresetCallback {
        void onPresetsLoaded(List<KeyMappingItem> items);

        void onFailure(Throwable error);
    }

    /** Told the speaker's preset keys; onFailure when they could not be read. */
    public abstract static class PresetListCallback {
        public abstract void onSuccess(List<KeyMappingItem> items);

        public void onFailure(Throwable error) {
        }
    }

    /** Told the queue context (the queue's XML) of a stored queue. */
    public interface QueueContextCallback {
        void onSuccess(String queueContext);

        void onFailure(Throwable error);
    }

    /** The GetKeyMapping and BackUpQueue output that holds the XML. */
    private static final String QUEUE_CONTEXT = "QueueContext";

    /** The tracks value that tells createQueue not to append a second part. */
    private static final String NO_APPEND = "Tidal 2.0";

    private static DlnaServiceProvider provider() {
        DlnaServiceProvider current = WAApplication.instance.getCurrentDeviceService();
        return current != null ? current : WAApplication.instance.getCurrentService();
    }

    private static DlnaServiceProvider provider(DeviceItem device) {
        if (device == null) {
            return provider();
        }
        DlnaServiceProvider service = ServiceManager.getInstance().getService(device.uuid);
        return service != null ? service : provider();
    }

    /** The ServiceCallback among the extra arguments, null when there is none. */
    private static ServiceCallback callbackOf(Object[] extras) {
        if (extras != null) {
            for (Object extra : extras) {
                if (extra instanceof ServiceCallback) {
                    return (ServiceCallback) extra;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ play a list

    /**
     * Makes the tracks the speaker's queue under the source's name and plays the track at
     * position (0-based), which goes into the recently played; the phone's songs get the phone's
     * address in their URLs. The callback among extras, if any, is told how CreateQueue ended.
     */
    public static void play(DeviceItem device, SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        DlnaServiceProvider service = provider(device);
        if (service == null || source == null) {
            return;
        }
        List<AlbumInfo> list = tracks == null ? Collections.<AlbumInfo>emptyList() : AlbumStore.rewriteLocalUris(tracks);
        if (position >= 0 && position < list.size()) {
            AlbumStore.saveAlbum(list.get(position));
        }
        String queueXml = PlayListXmlBuilder.toPlaylistXmlWithIndex(source, list, position);
        ServiceCallback callback = callbackOf(extras);
        if (callback == null) {
            service.createQueue(queueXml, NO_APPEND, source.Name, position + 1);
        } else {
            // This form appends its second part unconditionally, so it gets an empty list.
            service.createQueueWithCallback(queueXml, PlayListXmlBuilder.toEmptyPlaylistXml(source), source.Name,
                    position + 1, callback);
        }
    }

    public static void play(DeviceItem device, SourceItemBase source, List<AlbumInfo> tracks, int position) {
        play(device, source, tracks, position, new Object[0]);
    }

    public static void play(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playQueue(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playSource(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playList(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playTracks(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playAlbums(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playSourceList(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playSourceItem(SourceItemBase source, List<AlbumInfo> tracks, int position, Object... extras) {
        play(null, source, tracks, position, extras);
    }

    public static void playAlbumList(SourceItemBase source, List<AlbumInfo> tracks, int position) {
        play(null, source, tracks, position);
    }

    public static void playTrackList(SourceItemBase source, List<AlbumInfo> tracks, int position) {
        play(null, source, tracks, position);
    }

    public static void playItems(SourceItemBase source, List<AlbumInfo> tracks, int position) {
        play(null, source, tracks, position);
    }

    public static void startPlayback(SourceItemBase source, List<AlbumInfo> tracks, int position) {
        play(null, source, tracks, position);
    }

    /** Plays a source that is a stream or station of its own, with no track list. */
    public static void playSource(SourceItemBase source) {
        play(null, source, Collections.singletonList(new AlbumInfo()), 0);
    }

    /**
     * Plays prepared queue XML: the first piece creates the queue (named by the data, else by the
     * source), the others are appended in order once it exists, and play starts at the data's
     * index.
     */
    public static void playMedia(SourceItemBase source, LPPlayMediaData data) {
        final DlnaServiceProvider service = provider();
        if (service == null || data == null || data.getPlayData() == null || data.getPlayData().isEmpty()) {
            return;
        }
        final List<String> pieces = data.getPlayData();
        String name = data.getQueueName() != null ? data.getQueueName() : (source == null ? "" : source.Name);
        String second = pieces.size() > 1 ? pieces.get(1) : PlayListXmlBuilder.toEmptyPlaylistXml(source);
        service.createQueueWithCallback(pieces.get(0), second, name, data.getPlayIndex(), new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                for (int i = 2; i < pieces.size(); i++) {
                    service.appendTracks(pieces.get(i));
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /** Plays the speaker's stored queue of that name from position (0-based, sent 1-based as in play). */
    public static void playQueue(String queueName, int position) {
        DlnaServiceProvider service = provider();
        if (service != null) {
            service.playQueueAt(queueName, position + 1);
        }
    }

    /** Plays the current queue from position (1-based); the callback is told nothing else. */
    public static void playAt(int position, int unused, ServiceCallback callback) {
        DlnaServiceProvider service = provider();
        if (service == null) {
            return;
        }
        service.playQueueAt("CurrentQueue", position);
        if (callback != null) {
            callback.onSuccess(Collections.emptyMap());
        }
    }

    // ------------------------------------------------------------------ the current queue

    public static void browseCurrentQueue(DlnaServiceProvider.CurrentQueueListener listener) {
        DlnaServiceProvider service = provider();
        if (service != null) {
            service.browseCurrentQueue(listener);
        }
    }

    public static void getCurrentQueue(DlnaServiceProvider.CurrentQueueListener listener) {
        browseCurrentQueue(listener);
    }

    /** Adds the track to the current queue at start (1 = after the playing track). */
    public static void addNextToPlay(SourceItemBase source, AlbumInfo track, int start, ServiceCallback callback) {
        DlnaServiceProvider service = provider();
        if (service == null || source == null) {
            return;
        }
        String xml = PlayListXmlBuilder.toPlaylistXml(source, Collections.singletonList(track));
        service.appendTracksEx(xml, start, 1, callback);
    }

    public static void addToQueue(SourceItemBase source, AlbumInfo track, int start, ServiceCallback callback) {
        addNextToPlay(source, track, start, callback);
    }

    public static void insertToQueue(SourceItemBase source, AlbumInfo track, int start, ServiceCallback callback) {
        addNextToPlay(source, track, start, callback);
    }

    public static void insertTrack(SourceItemBase source, AlbumInfo track, int start, ServiceCallback callback) {
        addNextToPlay(source, track, start, callback);
    }

    /** Removes the tracks from start to end (1-based, both included) from the current queue. */
    public static void removeFromQueue(int start, int end, ServiceCallback callback) {
        DlnaServiceProvider service = provider();
        if (service != null) {
            service.removeTracks(start, end, callback);
        }
    }

    public static void deleteTracks(int start, int end, ServiceCallback callback) {
        removeFromQueue(start, end, callback);
    }

    public static void deleteQueueRange(int start, int end, ServiceCallback callback) {
        removeFromQueue(start, end, callback);
    }

    // ------------------------------------------------------------------ tracks

    /** A copy of the track with the given play quality (a number; other text leaves it as it was). */
    public static AlbumInfo withQuality(String sourceType, String quality, AlbumInfo track) {
        AlbumInfo copy = new AlbumInfo();
        copy.parse(track);
        copy.sourceType = sourceType;
        try {
            copy.quality = Integer.parseInt(quality.trim());
        } catch (Exception e) {
            copy.quality = track.quality;
        }
        return copy;
    }

    public static AlbumInfo convertAlbumInfo(String sourceType, String quality, AlbumInfo track) {
        return withQuality(sourceType, quality, track);
    }

    // ------------------------------------------------------------------ stored queues and presets

    /** Reads the queue context of the speaker's stored queue named queueName. */
    public static void browseQueue(DeviceItem device, final String queueName, final QueueContextCallback callback) {
        DlnaServiceProvider service = provider(device);
        if (service == null) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("no speaker"));
            }
            return;
        }
        service.getQueueItemInfo(queueName, new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                if (callback != null) {
                    Object context = map == null ? null : map.get(QUEUE_CONTEXT);
                    callback.onSuccess(context == null ? "" : context.toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /** Reads the speaker's preset keys (GetKeyMapping). */
    public static void browsePresets(DeviceItem device, final PresetListCallback callback) {
        DlnaServiceProvider service = provider(device);
        if (service == null) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("no speaker"));
            }
            return;
        }
        service.getKeyMapping(new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                Object xml = map == null ? null : map.get(QUEUE_CONTEXT);
                if (callback != null) {
                    callback.onSuccess(parseKeyList(xml == null ? "" : xml.toString()));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void loadPresets(PresetListCallback callback) {
        browsePresets(null, callback);
    }

    public static void getPresetList(PresetListCallback callback) {
        browsePresets(null, callback);
    }

    /** Reads the speaker's preset keys. */
    public static void requestPresets(DeviceItem device, final PresetCallback callback) {
        browsePresets(device, new PresetListCallback() {
            @Override
            public void onSuccess(List<KeyMappingItem> items) {
                callback.onPresetsLoaded(items);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Stores the tracks as the queue's preset content and saves the preset list, with the new
     * preset at index (1-based).
     */
    public static void savePresetQueue(PlayListInfo queue, List<AlbumInfo> tracks, List<KeyMappingItem> presets, int index, ServiceCallback callback) {
        DlnaServiceProvider service = provider();
        if (service != null) {
            service.presetQueueWithMusics(queue, tracks, presets, index, callback);
        }
    }

    public static void addToPreset(PlayListInfo queue, List<KeyMappingItem> presets, int index, ServiceCallback callback) {
        DlnaServiceProvider service = provider();
        if (service != null) {
            service.setPresetQueue(queue, presets, index, callback);
        }
    }

    /**
     * The presets of a KeyList XML: each KeyN element (Name, Url, Source, PicUrl, Radio) in the
     * order of N; an empty list for empty or broken XML.
     */
    static List<KeyMappingItem> parseKeyList(String xml) {
        List<KeyMappingItem> presets = new ArrayList<>();
        if (xml == null || xml.trim().length() == 0) {
            return presets;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            KeyMappingItem current = null;
            String field = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.matches("Key\\d+")) {
                        current = new KeyMappingItem();
                    } else {
                        field = name;
                    }
                } else if (event == XmlPullParser.TEXT && current != null && field != null) {
                    String text = parser.getText().trim();
                    switch (field) {
                        case "Name":
                            current.name = text;
                            break;
                        case "Url":
                            current.url = text;
                            break;
                        case "PicUrl":
                            current.picUrl = text;
                            break;
                        case "Source":
                            current.source = text;
                            break;
                        case "Radio":
                            current.isRadio = "1".equals(text);
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().matches("Key\\d+") && current != null) {
                        presets.add(current);
                        current = null;
                    }
                    field = null;
                }
            }
        } catch (Exception e) {
            return presets;
        }
        return presets;
    }
}
