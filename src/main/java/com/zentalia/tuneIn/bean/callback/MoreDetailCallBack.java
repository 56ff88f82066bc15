package com.zentalia.tuneIn.bean.callback;

import com.galsaza.model.tunein.TuneInItem;

/**
 * A loaded "more" page of TuneIn: the further outlines of a section.
 */
public class MoreDetailCallBack {
    private final TuneInItem root;

    public MoreDetailCallBack(TuneInItem root) {
        this.root = root;
    }

    public TuneInItem getRoot() {
        return root;
    }
}
