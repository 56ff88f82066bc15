package org.lanvalia.mediaserver.utils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.List;

/**
 * Reads what the lists need from the DIDL objects that a media server's ContentDirectory returns:
 * a track's artist, album, album art and play URL, and whether a folder holds audio, images or
 * video.
 */
public class DIDLContentScanner {

    /**
     * The kinds of text read from a track by {@link #getMediaInfo(Item, ENUMNASMEDIAINFOTYPE)}.
     */
    public enum ENUMNASMEDIAINFOTYPE {
        ARTIST, ALBULM
    }

    /**
     * A track's artist (the upnp:artist values joined by ";", else dc:creator) or album
     * (upnp:album); null when the track has none.
     */
    public static String getMediaInfo(Item item, ENUMNASMEDIAINFOTYPE type) {
        if (item == null) {
            return null;
        }
        if (type == ENUMNASMEDIAINFOTYPE.ARTIST) {
            List<PersonWithRole> artists = item.getPropertyValues(DIDLObject.Property.UPNP.ARTIST.class);
            if (artists != null && !artists.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (PersonWithRole p : artists) {
                    if (p == null || p.getName() == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(p.getName());
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
            return item.getCreator();
        }
        return item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
    }

    /**
     * The album art URI of a track or folder (upnp:albumArtURI), or "" when it has none.
     */
    public static String getAlbumArtUri(DIDLObject object) {
        if (object == null) {
            return "";
        }
        java.net.URI uri = object.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        return uri == null ? "" : uri.toString();
    }

    /**
     * The play URL of a track: its first audio resource, else its first resource; null when it
     * has none.
     */
    public static String getPlayUrl(Item item) {
        if (item == null || item.getResources() == null) {
            return null;
        }
        for (Res res : item.getResources()) {
            if (res.getProtocolInfo() != null && res.getProtocolInfo().getContentFormat() != null
                    && res.getProtocolInfo().getContentFormat().startsWith("audio")) {
                return res.getValue();
            }
        }
        Res first = item.getFirstResource();
        return first == null ? null : first.getValue();
    }

    /**
     * Whether a folder holds audio: a music class (album, artist, genre, playlist) or a title or
     * search class that names music or audio.
     */
    public static boolean isAudioContainer(Container container) {
        return matches(container, "music", "audio", "playlist", "song");
    }

    /**
     * Whether a folder holds images: a photo class or a title that names photos or pictures.
     */
    public static boolean isImageContainer(Container container) {
        return matches(container, "photo", "picture", "image");
    }

    /**
     * Whether a folder holds video: a video or movie class or a title that names them.
     */
    public static boolean isVideoContainer(Container container) {
        return matches(container, "video", "movie");
    }

    private static boolean matches(Container container, String... words) {
        StringBuilder text = new StringBuilder();
        if (container.getClazz() != null && container.getClazz().getValue() != null) {
            text.append(container.getClazz().getValue()).append(' ');
        }
        if (container.getTitle() != null) {
            text.append(container.getTitle()).append(' ');
        }
        if (container.getSearchClasses() != null) {
            for (DIDLObject.Class c : container.getSearchClasses()) {
                text.append(c.getValue()).append(' ');
            }
        }
        String lower = text.toString().toLowerCase();
        for (String w : words) {
            if (lower.contains(w)) {
                return true;
            }
        }
        return false;
    }
}
