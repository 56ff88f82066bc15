package org.teleal.cling.support.playqueue.callback.spotify;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * A Spotify preset of the speaker: its name, the key it is stored under, the press type and the
 * volume it plays at.
 */
public class PresetItemSpotify extends SourceItemBase {
    public String PresetName = "";
    public String PresetKey = "";
    public String Press_type = "";
    public String Volume = "";

    @Override
    public String toString() {
        return "PresetItemSpotify{PresetName=" + PresetName + ", PresetKey=" + PresetKey
                + ", Press_type=" + Press_type + ", Volume=" + Volume + ", Name=" + Name + "}";
    }
}
