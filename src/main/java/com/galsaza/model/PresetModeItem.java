package com.galsaza.model;

import android.app.Activity;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What a page hands to the preset dialog to save the list it shows into a speaker's preset slot:
 * the page (activity and view to show the dialog over), the queue's name, source, search URL and
 * paging, its cover, its tracks and whether it is a radio.
 */
public class PresetModeItem {
    public Activity activity;
    public View parent;
    public String title = "";
    public String queueName = "";
    public String sourceType = "";
    public String searchUrl = "";
    public String strImgUrl = "";
    public String loginUserName = "";
    public String Url;
    public String Metadata;
    public long search_id = 0;
    public int search_page = 0;
    public int page_count = 0;
    public boolean isRadio = false;
    public List<AlbumInfo> albumlist;

    /**
     * The suffix that makes a queue name unique: "_#~" and the local time as
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static String getLocalFormatTime() {
        return "_#~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
