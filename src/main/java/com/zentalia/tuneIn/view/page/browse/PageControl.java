/*
 * Lifecycle hooks a page receives when shown, hidden, refreshed or destroyed.
 */
package com.zentalia.tuneIn.view.page.browse;

public interface PageControl {
    void onPageShow();
    void onPageHide();
    void onPageRefresh();
    void onPageDestroy();
}
