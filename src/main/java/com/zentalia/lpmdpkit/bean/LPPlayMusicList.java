package com.zentalia.lpmdpkit.bean;

import java.util.List;

/**
 * A play list as handed to the speaker: the account it belongs to, its header, its tracks and an
 * index (the track to start at, or the preset slot it is stored in).
 */
public class LPPlayMusicList {
    protected LPAccount account;
    protected LPPlayHeader header;
    protected List<LPPlayItem> list;
    protected int index;

    public LPPlayMusicList() {
    }

    /**
     * An empty list that only names a slot, as used to clear a preset.
     */
    public LPPlayMusicList(int index) {
        this.index = index;
    }

    public LPAccount getAccount() {
        return account;
    }

    public void setAccount(LPAccount account) {
        this.account = account;
    }

    public LPPlayHeader getHeader() {
        return header;
    }

    public void setHeader(LPPlayHeader header) {
        this.header = header;
    }

    public List<LPPlayItem> getList() {
        return list;
    }

    public void setList(List<LPPlayItem> list) {
        this.list = list;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
