package com.galsaza.model.newiheartradio;

/**
 * One row of the iHeartRadio settings list: a title, a type (0 a section title, 1 a row) and the
 * value shown beside the title (null for none).
 */
public class IHeartSettingItem {
    public String title;
    public int type;
    public String value;

    public IHeartSettingItem(String title, int type, String value) {
        this.title = title;
        this.type = type;
        this.value = value;
    }
}
