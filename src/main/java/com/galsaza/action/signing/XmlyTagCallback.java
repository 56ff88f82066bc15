package com.galsaza.action.signing;

import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;

import java.util.List;

/**
 * Receives a plain list from {@link XmlySearchApi}: categories, tags, live-radio categories or
 * announcer categories.
 */
public interface XmlyTagCallback {
    void onSuccess(List<XmlyNewBaseItem> items);

    void onFailure(Throwable error);
}
