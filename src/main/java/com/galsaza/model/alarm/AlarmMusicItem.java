package com.galsaza.model.alarm;

/**
 * A music choice for an alarm. As a row of the source list it carries a title, an item type and
 * the source name the chooser dispatches on; as a pick it carries the source it came from and
 * the picked data (a track list, an album, a source item, ...), with a name, a search URL and,
 * for presets, the preset index.
 */
public class AlarmMusicItem {
    private String source = "";
    private Object data;
    private String title;
    private String name;
    private String sourceName = "";
    private String searchUrl;
    private int itemType;
    private int index;

    public AlarmMusicItem() {
    }

    public AlarmMusicItem(String source, Object data) {
        this.source = source;
        this.data = data;
    }

    public AlarmMusicItem(String title, int itemType, String sourceName) {
        this.title = title;
        this.itemType = itemType;
        this.sourceName = sourceName;
    }

    public String getSource() {
        return source;
    }

    public Object getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The name given to the pick, else its title. */
    public String getName() {
        return name != null ? name : title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
