/*
 * SAX handler that builds a preset item from XML by extending the queue-item handler. It collects
 * text for the PresetName, PresetKey, Press_type, Volume and Name elements into one shared buffer
 * and stores each value on the item when the element ends. startElement records the current
 * element, characters appends to the buffer, and endElement moves the trimmed text into the
 * matching field and starts a new buffer. Each callback calls the superclass first.
 */
package org.teleal.cling.support.playqueue.callback;

import android.util.Log;

import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseQueueItemSaxHandler;
import org.teleal.cling.support.playqueue.callback.spotify.PresetItemSpotify;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PresetItemSaxHandler extends BrowseQueueItemSaxHandler {
    /**
     * Holds the qName of the last element that started; endElement leaves it unchanged.
     */
    String currentElement = null;
    /**
     * Stays null until text arrives for one of the five tracked elements, and is shared by all of
     * them.
     */
    StringBuffer buffer = null;
    public PresetItemSaxHandler(String xmlStr) {
        super(xmlStr);
        // The item from the superclass is replaced with a PresetItemSpotify; endElement casts to
        // that type.
        item = new PresetItemSpotify();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text that arrives before any element has started is ignored here.
        if (currentElement != null) {
            String value = new String(ch, start, length);

            // SAX may deliver one element's text over several characters calls, so each chunk is
            // appended instead of stored directly.
            if(currentElement.equals("PresetName")){
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                buffer.append(value);
            }
            else if(currentElement.equals("PresetKey")){
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                buffer.append(value);
            }
            else if(currentElement.equals("Press_type")){
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                buffer.append(value);
            }
            else if(currentElement.equals("Volume")){
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                buffer.append(value);
            }
            else if(currentElement.equals("Name")){
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                buffer.append(value);
            }

        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Because this is only reset by the next start tag, text after a closing tag still counts
        // toward that element; for example, whitespace between </PresetName> and <PresetKey> lands
        // in the buffer before PresetKey's text.
        currentElement = qName;

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName != null) {

            // If no text was collected, the buffer is still null and the field is left as it was.
            if(qName.equals("PresetName")){
                if (buffer != null) {

                    ((PresetItemSpotify) item).PresetName = (buffer.toString().trim());
                    // A new buffer is started so the next element's value does not carry over this
                    // one's text.
                    buffer = new StringBuffer();
                }
            }
            else if(qName.equals("PresetKey")){
                if (buffer != null) {

                    ((PresetItemSpotify) item).PresetKey = buffer.toString().trim();
                    buffer = new StringBuffer();
                }

            }
            else if(qName.equals("Press_type")){
                if (buffer != null) {
                    ((PresetItemSpotify) item).Press_type = buffer.toString().trim();
                    buffer = new StringBuffer();
                }

            }
            else if(qName.equals("Volume")){
                if (buffer != null) {
                    ((PresetItemSpotify) item).Volume = buffer.toString().trim();
                    buffer = new StringBuffer();
                }

            }
            else if(qName.equals("Name")){
                if (buffer != null) {
                    ((PresetItemSpotify) item).Name = buffer.toString().trim();
                    buffer = new StringBuffer();
                }
            }

        }


    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // Logs the parsed item at error level once the document ends.
        Log.e("label", "parse ok----------" + item);
    }
}
