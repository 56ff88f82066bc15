/*
 * Callback for a view that receives either a loaded browse root or a failure with its error code.
 */
package com.zentalia.tuneIn.view.page.browse;

import com.zentalia.tuneIn.BaseView;
import com.zentalia.tuneIn.bean.callback.BrowseRootCallBack;

public interface BrowseRootErrorView extends BaseView{
    void onBrowseRootLoaded(BrowseRootCallBack browseRootCallBack);
    void onLoadFailed(Exception e, int errorCode);
}
