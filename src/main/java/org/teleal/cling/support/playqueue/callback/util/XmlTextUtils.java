package org.teleal.cling.support.playqueue.callback.util;

/**
 * Text helpers for the queue and metadata XML the speaker exchanges: null-safe text and the five
 * XML entities.
 */
public class XmlTextUtils {

    /**
     * Returns the text, or "" for null.
     */
    public static String normalize(String text) {
        return text == null ? "" : text;
    }

    /**
     * Replaces &amp;, &lt;, &gt;, &quot; and &apos; by their entities; null stays null.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the five XML entities back into their characters; null stays null. &amp; goes last,
     * so "&amp;lt;" becomes "&lt;" and not "<".
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
