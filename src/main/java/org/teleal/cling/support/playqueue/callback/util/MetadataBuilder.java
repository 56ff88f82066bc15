/*
 * Builds single-item DIDL-Lite strings by hand from track fields and reads them back with SAX. The
 * three public builders all go through didl(), which escapes each field once as element text. The
 * builders then escape the whole document a second time so it can sit as the text of another XML
 * element. parseMetadata removes that outer layer when the input starts with an escaped '<',
 * parses without namespaces, and stops taking values once the first item closes.
 */
package org.teleal.cling.support.playqueue.callback.util;

import com.galsaza.model.AlbumInfo;
import com.zentalia.amazonmusic_library.bean.NodeInfo;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.jupnp.model.ModelUtil;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the DIDL-Lite metadata of one track as the speaker's queues and presets carry it, and
 * reads such metadata back into an AlbumInfo. Built metadata is returned XML-escaped, ready to be
 * the text of a Metadata element.
 */
public class MetadataBuilder {

    /**
     * The prefixes declared here, dc and upnp, are the literal tag prefixes parseMetadata matches,
     * because it parses without namespace awareness.
     */
    private static final String DIDL_HEAD = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
    private static final String DIDL_TAIL = "</DIDL-Lite>";

    /**
     * The metadata of a track; a radio stream is classed as an audio broadcast.
     */
    public static String buildMetadata(AlbumInfo info, boolean isRadio) {
        return XmlTextUtils.escape(didl(String.valueOf(info.song_id), info.title, info.artist, info.album,
                info.creator, info.albumArtURI, info.playUri, info.duration, isRadio, null));
    }

    /**
     * Same as buildMetadata, with the track number of the album added.
     */
    public static String buildTrackMetadata(AlbumInfo info, boolean isRadio) {
        return XmlTextUtils.escape(didl(String.valueOf(info.song_id), info.title, info.artist, info.album,
                info.creator, info.albumArtURI, info.playUri, info.duration, isRadio, info.track));
    }

    /**
     * The metadata of an Amazon Music track node.
     */
    public static String buildNodeMetadata(NodeInfo node) {
        // Album, creator and album art are written empty, the duration as 0, and the node is never
        // classed as radio.
        return XmlTextUtils.escape(didl(String.valueOf(node.getTrackId()), node.getTitle(), node.getArtist(),
                "", "", "", node.getPlayUrl(), 0, false, null));
    }

    private static String didl(String id, String title, String artist, String album, String creator,
                               String artUri, String url, long durationMillis, boolean isRadio,
                               String trackNumber) {
        StringBuilder sb = new StringBuilder(DIDL_HEAD);
        // Every item gets parentID -1 and restricted 1; the id is String.valueOf of the song or
        // track id.
        sb.append("<item id=\"").append(text(id)).append("\" parentID=\"-1\" restricted=\"1\">");
        sb.append("<dc:title>").append(text(title)).append("</dc:title>");
        sb.append("<upnp:artist>").append(text(artist)).append("</upnp:artist>");
        sb.append("<upnp:album>").append(text(album)).append("</upnp:album>");
        sb.append("<dc:creator>").append(text(creator)).append("</dc:creator>");
        sb.append("<upnp:albumArtURI>").append(text(artUri)).append("</upnp:albumArtURI>");
        // A null track number leaves the element out, so only buildTrackMetadata can add it, and
        // only when info.track is not null.
        if (trackNumber != null) {
            sb.append("<upnp:originalTrackNumber>").append(text(trackNumber)).append("</upnp:originalTrackNumber>");
        }
        sb.append("<upnp:class>").append(isRadio ? "object.item.audioItem.audioBroadcast"
                : "object.item.audioItem.musicTrack").append("</upnp:class>");
        // The duration comes in milliseconds, is clamped at 0 and is cut to whole seconds before
        // ModelUtil.toTimeString, with ".000" appended. For example, 562999 ms becomes 562 s. The
        // protocolInfo is always audio/mpeg.
        sb.append("<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"")
                .append(ModelUtil.toTimeString(Math.max(0, durationMillis) / 1000)).append(".000\">")
                .append(text(url)).append("</res>");
        sb.append("</item>").append(DIDL_TAIL);
        return sb.toString();
    }

    /**
     * This is the inner escape. Combined with the builders' outer escape, a title "A&B" comes out
     * as "A&amp;amp;B".
     */
    private static String text(String value) {
        return XmlTextUtils.escape(XmlTextUtils.normalize(value));
    }

    /**
     * Reads the first item of DIDL-Lite metadata, plain or XML-escaped, into an AlbumInfo:
     * title, artist, album, creator, album art, the res URL and its duration (in ms). Returns
     * null when the text is empty or not DIDL-Lite.
     */
    public static AlbumInfo parseMetadata(String metadata) {
        if (metadata == null || metadata.trim().length() == 0) {
            return null;
        }
        String xml = metadata.trim();
        // Only text whose first characters are an escaped '<' is unescaped once; plain DIDL goes
        // to the parser unchanged.
        if (xml.startsWith("&lt;")) {
            xml = XmlTextUtils.unescape(xml);
        }
        final AlbumInfo info = new AlbumInfo();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespaces off, qName is the tag exactly as written, so the comparisons below
            // match only the dc and upnp prefixes.
            factory.setNamespaceAware(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                private final StringBuilder text = new StringBuilder();
                private String duration;
                private boolean firstItemRead;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    text.setLength(0);
                    if ("res".equals(qName)) {
                        // The duration attribute is captured at the res start tag and used when
                        // that same res ends.
                        duration = attributes.getValue("duration");
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Once the first item has closed, later end tags are ignored, so a second item
                    // cannot overwrite the fields already read.
                    if (firstItemRead) {
                        return;
                    }
                    // Each field takes the trimmed text collected since the last start or end tag.
                    String value = text.toString().trim();
                    if ("dc:title".equals(qName)) {
                        info.title = value;
                    } else if ("upnp:artist".equals(qName)) {
                        info.artist = value;
                    } else if ("upnp:album".equals(qName)) {
                        info.album = value;
                    } else if ("dc:creator".equals(qName)) {
                        info.creator = value;
                    } else if ("upnp:albumArtURI".equals(qName)) {
                        info.albumArtURI = value;
                    } else if ("res".equals(qName)) {
                        info.playUri = value;
                        if (duration != null && duration.length() > 0) {
                            // The fraction is dropped before parsing. For example, "0:09:22.000"
                            // becomes "0:09:22", which is 9 × 60 + 22 = 562 seconds, stored as
                            // 562000 ms.
                            String seconds = duration.contains(".")
                                    ? duration.substring(0, duration.indexOf('.')) : duration;
                            info.duration = ModelUtil.fromTimeString(seconds) * 1000;
                        }
                    } else if ("item".equals(qName)) {
                        firstItemRead = true;
                    }
                    text.setLength(0);
                }
            });
        } catch (Exception e) {
            // Any exception during parsing, including one thrown inside the handler, gives null
            // rather than a partly filled AlbumInfo.
            return null;
        }
        // Well-formed XML returns an AlbumInfo whatever its root element; any field whose element
        // is missing keeps the value AlbumInfo starts with.
        return info;
    }
}
