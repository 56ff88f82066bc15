package com.galsaza.service.upnp.events;

import android.util.Xml;

import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.state.StateVariableValue;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a GENA event of the speaker into a flat map from state variable name to value: the
 * event's variables as they are, and each variable inside its LastChange document (an element
 * with a val attribute) under the element's name.
 */
public class EventParser {

    public static Map<String, String> parseAVTransport(GENASubscription sub) {
        return parse(sub);
    }

    public static Map<String, String> parseRenderingControl(GENASubscription sub) {
        return parse(sub);
    }

    public static Map<String, String> parsePlayQueue(GENASubscription sub) {
        return parse(sub);
    }

    /** The event's values; null for a null subscription. */
    @SuppressWarnings("rawtypes")
    static Map<String, String> parse(GENASubscription sub) {
        if (sub == null) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        Map current = sub.getCurrentValues();
        if (current == null) {
            return values;
        }
        for (Object entry : current.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            String name = String.valueOf(e.getKey());
            Object value = e.getValue() instanceof StateVariableValue
                    ? ((StateVariableValue) e.getValue()).getValue() : e.getValue();
            String text = value == null ? null : value.toString();
            if ("LastChange".equals(name) && text != null) {
                parseLastChange(text, values);
            } else {
                values.put(name, text);
            }
        }
        return values;
    }

    /** Adds each element that has a val attribute, by the element's name (Master channel wins). */
    static void parseLastChange(String xml, Map<String, String> values) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String val = parser.getAttributeValue(null, "val");
                if (val == null) {
                    continue;
                }
                String channel = parser.getAttributeValue(null, "channel");
                String name = parser.getName();
                if (channel == null || "Master".equals(channel) || !values.containsKey(name)) {
                    values.put(name, val);
                }
            }
        } catch (Exception ignored) {
            // A broken LastChange adds what was read before the fault.
        }
    }
}
