/*
 * View contract for a program detail page: it takes the browse root and program detail results, a
 * load failure with error code, and refresh, retry, close and load-more events.
 */
package com.zentalia.tuneIn.view.page.browse;

import com.zentalia.tuneIn.BaseView;
import com.zentalia.tuneIn.bean.callback.BrowseRootCallBack;
import com.zentalia.tuneIn.bean.callback.ProgramDetailCallBack;

public interface ProgramDetailView extends BaseView {
    void onBrowseRootLoaded(BrowseRootCallBack browseRootCallBack);
    void onProgramDetailLoaded(ProgramDetailCallBack programDetailCallBack);
    void onLoadFailed(Exception e, int errorCode);
    void onRefresh();
    void onRetry();
    void onClose();
    void onLoadMore();
}
