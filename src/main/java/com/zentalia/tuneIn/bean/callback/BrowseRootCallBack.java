package com.zentalia.tuneIn.bean.callback;

import com.galsaza.model.tunein.TuneInItem;

/**
 * A loaded TuneIn browse page: its root, whose outlines are its children.
 */
public class BrowseRootCallBack {
    private final TuneInItem root;

    public BrowseRootCallBack(TuneInItem root) {
        this.root = root;
    }

    public TuneInItem getRoot() {
        return root;
    }
}
