package com.galsaza.model.ximalaya_new;

/**
 * An announcer (a person who publishes albums), from an announcer category or a person search.
 */
public class XmlyNewZhuboAnnouncersItemInfo extends XmlyNewBaseItem {
    public long id;
    public String kind = "";
    public String nickname = "";
    public String avatar_url = "";
    public String vdesc = "";
    public long follower_count;
    public long following_count;
    public long released_album_count;
    public long released_track_count;
}
