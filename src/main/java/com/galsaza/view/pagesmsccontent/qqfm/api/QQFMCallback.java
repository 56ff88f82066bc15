package com.galsaza.view.pagesmsccontent.qqfm.api;

import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import java.util.List;

/**
 * Told the entries of a QQ FM list, or the failure.
 */
public interface QQFMCallback {
    void onSuccess(List<? extends QQFMBaseItem> items);

    void onFailure(Throwable ex);
}
