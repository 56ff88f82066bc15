package org.teleal.cling.support.playqueue.callback.keymapping;

/**
 * One preset key of the speaker: the queue name it plays (a), its play URL (b), its picture (c),
 * its source type (e_3) and whether it is a radio station (f).
 */
public class KeyMappingItem {
    public String a = "";
    public String b = "";
    public String c = "";
    public String e_3 = "";
    public boolean f = false;
}
