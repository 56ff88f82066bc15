package org.teleal.cling.support.playqueue.callback.keymapping;

/**
 * One preset key of the speaker: the queue name it plays (name), its play URL (url), its picture (picUrl),
 * its source type (source) and whether it is a radio station (isRadio).
 */
public class KeyMappingItem {
    public String name = "";
    public String url = "";
    public String picUrl = "";
    public String source = "";
    public boolean isRadio = false;
}
