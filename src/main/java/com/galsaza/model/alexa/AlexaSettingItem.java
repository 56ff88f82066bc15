package com.galsaza.model.alexa;

/**
 * One row of the Alexa settings list: which setting it is, its title and description, its kind
 * (1 a row that opens a page, 2 a switch), whether a switch is on, whether it can be used and
 * whether it is shown.
 */
public class AlexaSettingItem {

    /** The settings that the list can hold. */
    public enum SETTINGITEM_ID {
        ID_LAN,
        ID_REQUEST_SOUND,
        ID_ENABLE_SKILL,
        ID_VOICE_CONTROL
    }

    private SETTINGITEM_ID id;
    private String title;
    private String desc;
    private int type;
    private boolean inChecked;
    private boolean inEnable;
    private boolean bVisible;

    public SETTINGITEM_ID getId() {
        return id;
    }

    public void setId(SETTINGITEM_ID id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isInChecked() {
        return inChecked;
    }

    public void setInChecked(boolean inChecked) {
        this.inChecked = inChecked;
    }

    public void setInEnable(boolean inEnable) {
        this.inEnable = inEnable;
    }

    public boolean isbVisible() {
        return bVisible;
    }

    public void setbVisible(boolean bVisible) {
        this.bVisible = bVisible;
    }
}
