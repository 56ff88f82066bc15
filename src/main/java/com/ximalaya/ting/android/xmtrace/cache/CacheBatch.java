package com.ximalaya.ting.android.xmtrace.cache;

/**
 * A batch of cached trace rows for one upload: their contents, one a line, and the id of the last.
 */
public class CacheBatch {
    private final String content;
    private final int lastId;

    public CacheBatch(String content, int lastId) {
        this.content = content;
        this.lastId = lastId;
    }

    public String getContent() {
        return content;
    }

    public int getLastId() {
        return lastId;
    }
}
