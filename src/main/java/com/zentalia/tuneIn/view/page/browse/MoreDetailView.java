/*
 * Callbacks for a view showing a loaded more-detail result, or a failure with its error code.
 */
package com.zentalia.tuneIn.view.page.browse;

import com.zentalia.tuneIn.BaseView;
import com.zentalia.tuneIn.bean.callback.MoreDetailCallBack;

public interface MoreDetailView extends BaseView{
    void onMoreDetailLoaded(MoreDetailCallBack callBack);
    void onLoadFailed(Exception e, int errorCode);
}
