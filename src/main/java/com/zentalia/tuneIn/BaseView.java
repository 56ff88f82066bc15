package com.zentalia.tuneIn;

/**
 * What every TuneIn page view can be told: that a load began and ended.
 */
public interface BaseView {
    void showLoading();

    void hideLoading();
}
