package com.galsaza.model;

/**
 * One row of the slide menu: its icon, its title and the type string that tells the rows apart.
 * Rows are content rows unless setSlideGroup says otherwise.
 */
public class MenuSlideItem {

    /**
     * The group decides the row layout; its ordinal is the adapter's view type.
     */
    public enum EnumSlideGroup {
        TYPE_CONTENT_GROUP,
        TYPE_PLM_SWITCHMODE_GROUP,
        TYPE_SEPERATOR_GROUP,
        TYPE_PLM_COMING_SOON
    }

    public int iconID;
    public String title;
    public String type;
    public EnumSlideGroup slideGroup = EnumSlideGroup.TYPE_CONTENT_GROUP;

    public MenuSlideItem(int iconID, String title, String type) {
        this.iconID = iconID;
        this.title = title;
        this.type = type;
    }

    public void setSlideGroup(EnumSlideGroup slideGroup) {
        this.slideGroup = slideGroup;
    }
}
