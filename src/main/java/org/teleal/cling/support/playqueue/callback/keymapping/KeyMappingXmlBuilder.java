/*
 * Writes the key-mapping document by string concatenation. It has a fixed list name, MaxNumber
 * equal to the preset count, then one KeyN block per preset in list order. Each text field is
 * passed through normalize and then escape, so a null field becomes an empty element and markup
 * characters become entities.
 */
package org.teleal.cling.support.playqueue.callback.keymapping;

import java.util.List;

import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

/**
 * Builds the key-mapping XML (SetKeyMapping) from the preset list: one KeyN element per preset,
 * numbered from 1, with its name, URL, source, picture and radio flag.
 */
public class KeyMappingXmlBuilder {

    public static String build(List<KeyMappingItem> presets) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<KeyList>");
        sb.append("<ListName>KeyMappingQueue</ListName>");
        // A null list gives MaxNumber 0 and no key blocks, the same output as an empty list.
        sb.append("<MaxNumber>").append(presets == null ? 0 : presets.size()).append("</MaxNumber>");
        if (presets != null) {
            for (int i = 0; i < presets.size(); i++) {
                KeyMappingItem preset = presets.get(i);
                // Keys are numbered from 1, so the third preset (i = 2) is written as Key3.
                String key = "Key" + (i + 1);
                sb.append("<").append(key).append(">");
                sb.append("<Name>").append(XmlTextUtils.escape(XmlTextUtils.normalize(preset.name))).append("</Name>");
                sb.append("<Url>").append(XmlTextUtils.escape(XmlTextUtils.normalize(preset.url))).append("</Url>");
                sb.append("<Source>").append(XmlTextUtils.escape(XmlTextUtils.normalize(preset.source))).append("</Source>");
                sb.append("<PicUrl>").append(XmlTextUtils.escape(XmlTextUtils.normalize(preset.picUrl))).append("</PicUrl>");
                // The radio flag is sent as 1 for a radio preset and 0 otherwise.
                sb.append("<Radio>").append(preset.isRadio ? 1 : 0).append("</Radio>");
                sb.append("</").append(key).append(">");
            }
        }
        sb.append("</KeyList>");
        return sb.toString();
    }
}
