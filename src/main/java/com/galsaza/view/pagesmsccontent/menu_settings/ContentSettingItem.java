package com.galsaza.view.pagesmsccontent.menu_settings;

/**
 * One row of the settings list: its title, a line under it, whether it shows the "more" arrow (and
 * the skin name of that icon), and which page it opens.
 */
public class ContentSettingItem {

    public enum SETTING_ITEM_TYPE {
        VER_TYPE,
        FEEDBACK_TYPE,
        FAQ_TYPE
    }

    public String title = "";
    public String sub_desc = "";
    public boolean bvisibleMore = false;
    public String icon_more_name = "";
    public SETTING_ITEM_TYPE item_type = SETTING_ITEM_TYPE.VER_TYPE;
}
