/*
 * Browse-root view callbacks that keep the first load apart from a later update, plus a failure
 * callback with exception and error code.
 */
package com.zentalia.tuneIn.view.page.browse;

import com.zentalia.tuneIn.BaseView;
import com.zentalia.tuneIn.bean.callback.BrowseRootCallBack;

public interface BrowseRootRefreshView extends BaseView{
    void onBrowseRootLoaded(BrowseRootCallBack browseRootCallBack);
    void onLoadFailed(Exception e, int errorCode);
    void onBrowseRootUpdated(BrowseRootCallBack browseRootCallBack);
}
