package com.galsaza.view.pagesmsccontent.qqfm.view;

import com.zalsabex.SkinStrings;

/**
 * The QQ FM home page: the top-level category list.
 */
public class FragQQFMMain extends FragQQFMCategoryList {
    public FragQQFMMain() {
        setCategoryId("0");
        setTitle(SkinStrings.getString("qqfm_QQ_FM"));
    }
}
