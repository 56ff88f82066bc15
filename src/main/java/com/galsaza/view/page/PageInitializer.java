package com.galsaza.view.page;

import android.view.View;

/**
 * A page (activity or fragment) whose root view is themed when it is set up.
 */
public interface PageInitializer {
    void initPageView(View rootView);
}
