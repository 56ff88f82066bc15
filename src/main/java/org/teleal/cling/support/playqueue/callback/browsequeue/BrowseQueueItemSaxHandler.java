/*
 * Parses a queue XML with SAX into a SourceItemBase. parse() feeds the whole string to the parser
 * with this handler as callback, startElement clears the text buffer and opens a track when a
 * TrackN element starts inside a current queue, characters collects text, and endElement sends the
 * trimmed text either into the open track or, through apply, into the item's list fields. The
 * item, the text buffer and the open track are state shared by these callbacks during one parse.
 */
package org.teleal.cling.support.playqueue.callback.browsequeue;

import com.galsaza.model.AlbumInfo;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemAccount;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one queue of the speaker's BrowseQueue answer (PlayList, ListInfo, Tracks) into the item
 * a subclass or caller sets: the list fields, and for the current queue its tracks (TrackN with
 * URL, Source, Id and DIDL-Lite Metadata).
 */
public class BrowseQueueItemSaxHandler extends DefaultHandler {

    /**
     * The object being filled; null when built with the one-argument constructor, and then no
     * track is opened, nothing outside a track is stored and parse returns null unless a subclass
     * sets it.
     */
    protected SourceItemBase item;
    private final String xml;
    /**
     * Text of the element being read; cleared at each start and end tag, so endElement sees only
     * the text since the last tag.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * The TrackN entry being read; set only between a TrackN start and end tag of a current queue,
     * and while it is set every end tag goes to it instead of the item.
     */
    private AlbumInfo track;

    public BrowseQueueItemSaxHandler(String xml) {
        this.xml = xml;
    }

    public BrowseQueueItemSaxHandler(String xml, SourceItemBase item) {
        this.xml = xml;
        this.item = item;
    }

    /**
     * Parses the XML into the item and returns it; an empty or broken text leaves it as far as
     * it was filled.
     */
    public SourceItemBase parse() {
        // Null or whitespace-only input skips parsing and returns the item unchanged.
        if (xml == null || xml.trim().length() == 0) {
            return item;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // External general and parameter entities are not resolved while parsing the speaker's
            // text.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        } catch (Exception e) {
            // Any failure, including a malformed document, is only printed; the item is still
            // returned with whatever fields were set before the error.
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        text.setLength(0);
        if (isTrackElement(qName) && item instanceof SourceCurrentQueueItem) {
            track = new AlbumInfo();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString().trim();
        text.setLength(0);
        // Inside a track, URL, Source, Id and Metadata go to the track and the closing TrackN tag
        // appends it to tracksList in document order.
        if (track != null) {
            if (isTrackElement(qName)) {
                ((SourceCurrentQueueItem) item).tracksList.add(track);
                track = null;
            } else if ("URL".equals(qName)) {
                track.playUri = value;
            } else if ("Source".equals(qName)) {
                track.sourceType = value;
            } else if ("Id".equals(qName)) {
                // A non-numeric Id leaves the track's song_id as it was.
                try {
                    track.song_id = Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                }
            } else if ("Metadata".equals(qName)) {
                AlbumInfo meta = MetadataBuilder.parseMetadata(value);
                if (meta != null) {
                    String playUri = track.playUri;
                    track.title = meta.title;
                    track.artist = meta.artist;
                    track.album = meta.album;
                    track.creator = meta.creator;
                    track.albumArtURI = meta.albumArtURI;
                    track.duration = meta.duration;
                    track.playUri = playUri.length() > 0 ? playUri : meta.playUri;
                }
            }
        } else if (item != null) {
            apply(item, qName, value);
        }
    }

    private static boolean isTrackElement(String qName) {
        // Matches Track1, Track12 and so on, but not Tracks or a bare Track.
        return qName != null && qName.matches("Track\\d+");
    }

    /**
     * Stores one ListInfo value in the matching field of the item; other names are ignored.
     */
    public static void apply(SourceItemBase item, String name, String value) {
        if ("ListName".equals(name)) {
            item.Name = value;
        } else if ("SourceName".equals(name)) {
            item.Source = value;
        } else if ("SearchUrl".equals(name)) {
            item.SearchUrl = value;
        } else if ("Quality".equals(name)) {
            item.Quality = value;
        } else if ("PicUrl".equals(name)) {
            item.PicUrl = value;
        } else if ("SrcParent".equals(name)) {
            item.SrcParent = value;
        } else if ("Type".equals(name) || "PressType".equals(name)) {
            // Type and PressType both set PressType.
            item.PressType = value;
        } else if ("LastPlayIndex".equals(name)) {
            item.LastPlayIndex = value;
        } else if ("CurrentPage".equals(name)) {
            // Empty or non-numeric text stores 0.
            item.CurrentPage = toInt(value);
        } else if ("TotalPages".equals(name)) {
            item.TotalPages = toInt(value);
        } else if ("Radio".equals(name)) {
            // Only the exact text "1" marks a radio; any other value clears it.
            item.isRadio = "1".equals(value);
        } else if ("Group_name".equals(name)) {
            // Only the exact group name WiimuCustomList sets the custom-list flag.
            item.bCustomList = "WiimuCustomList".equals(value);
        } else if ("Login_username".equals(name)) {
            // The user name goes to loginUserName for every item and also to Login_username for
            // account queues.
            item.loginUserName = value;
            if (item instanceof SourceItemAccount) {
                ((SourceItemAccount) item).Login_username = value;
            }
        } else if (item instanceof SourceItemAccount) {
            // The remaining names are read only for account queues such as Douban and Pandora;
            // MarkSearch is what isLoginOK checks.
            SourceItemAccount account = (SourceItemAccount) item;
            if ("MarkSearch".equals(name)) {
                account.MarkSearch = value;
            } else if ("Login_password".equals(name)) {
                account.Login_password = value;
            } else if ("Http_proxy".equals(name)) {
                account.Http_proxy = value;
            } else if ("Icon".equals(name)) {
                account.Icon = value;
            }
        }
    }

    /**
     * Returns 0 instead of throwing for empty or non-numeric text.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
