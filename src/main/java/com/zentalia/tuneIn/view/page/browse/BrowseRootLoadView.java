/*
 * View callbacks for the browse-root load: the loaded result, or the exception and error code.
 */
package com.zentalia.tuneIn.view.page.browse;

import com.zentalia.tuneIn.BaseView;
import com.zentalia.tuneIn.bean.callback.BrowseRootCallBack;

public interface BrowseRootLoadView extends BaseView {
    void onBrowseRootLoaded(BrowseRootCallBack browseRootCallBack);
    void onLoadFailed(Exception e, int errorCode);
}
