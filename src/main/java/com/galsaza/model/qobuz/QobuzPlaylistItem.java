package com.galsaza.model.qobuz;

/**
 * A Qobuz playlist: featured, found by search or one of the user's own.
 */
public class QobuzPlaylistItem extends QobuzBaseItem {
    public String id = "";
    public String name = "";
    public String description = "";
    public String owner_id = "";
    public String owner_name = "";
    /** Cover images of the playlist, up to four. */
    public String[] image_large = new String[0];
    public String tracks_count = "";
    /** Total length of the playlist in seconds. */
    public long duration = 0;
    public boolean is_public = false;
    public boolean is_collaborative = false;
    /** True while the row shows its delete button in edit mode. */
    public boolean bClickedDel = false;

    public long getDuration() {
        return duration;
    }
}
