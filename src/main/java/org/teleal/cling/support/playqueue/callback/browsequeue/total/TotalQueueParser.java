/*
 * Parses the TotalQueue answer with SAX into a list of per-queue field maps, then turns each map
 * into a typed queue item. A ListName start tag opens a new map, and every element that ends after
 * that writes its trimmed text into the newest map under its tag name. A repeated tag name within
 * one queue overwrites the value but keeps its first position, since the map is a LinkedHashMap.
 * Elements that end before the first ListName are dropped. The second pass picks the item class
 * from SourceName and passes each field, in first-seen order, to BrowseQueueItemSaxHandler.apply.
 */
package org.teleal.cling.support.playqueue.callback.browsequeue.total;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseQueueItemSaxHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the speaker's TotalQueue answer: every queue it holds. Each ListName starts a new queue;
 * a Pandora or Douban queue becomes a SourceItemPandora or SourceItemDouban, any other a
 * SourceItemBase.
 */
public class TotalQueueParser {

    public static TotalQueue parse(String xml) {
        final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Turning off external general and parameter entities stops a DOCTYPE in the answer
            // from making the parser load outside files or URLs.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Resetting at each start tag means a parent's text never includes its
                    // children's text; after a child ends, the parent collects only what follows
                    // it.
                    text.setLength(0);
                    if ("ListName".equals(qName)) {
                        // The map is created before ListName's own end tag, so ListName itself is
                        // the first field stored in its queue.
                        entries.add(new LinkedHashMap<String, String>());
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (!entries.isEmpty()) {
                        // A closing wrapper after the last queue also writes into the last map,
                        // but only with the whitespace after its last child, trimmed to "".
                        entries.get(entries.size() - 1).put(qName, text.toString().trim());
                    }
                    text.setLength(0);
                }
            });
        } catch (Exception e) {
            // A null or malformed answer is caught here, and the method still builds a TotalQueue
            // from whatever maps were collected before the error, possibly none.
            e.printStackTrace();
        }
        TotalQueue result = new TotalQueue();
        for (Map<String, String> entry : entries) {
            String source = entry.get("SourceName");
            // The source match ignores case, and a queue with no SourceName (null) falls through
            // to SourceItemBase.
            SourceItemBase item = "Pandora".equalsIgnoreCase(source) ? new SourceItemPandora()
                    : "Douban".equalsIgnoreCase(source) ? new SourceItemDouban() : new SourceItemBase();
            for (Map.Entry<String, String> field : entry.entrySet()) {
                BrowseQueueItemSaxHandler.apply(item, field.getKey(), field.getValue());
            }
            result.items.add(item);
        }
        return result;
    }
}
