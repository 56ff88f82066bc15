/*
 * View contract that takes a loaded browse root and receives refresh, retry and close events.
 */
package com.zentalia.tuneIn.view.page.browse;

import com.zentalia.tuneIn.BaseView;
import com.zentalia.tuneIn.bean.callback.BrowseRootCallBack;

public interface BrowseRootView extends BaseView{
    void onBrowseRootLoaded(BrowseRootCallBack browseRootCallBack);
    void onRefresh();
    void onRetry();
    void onClose();
}
