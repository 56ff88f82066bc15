/*
 * Lists QQ FM categories by name, using the QQFMListAdapter row. titleOf shows the name of a
 * CategoryListBean and an empty row for any other item.
 */
package com.galsaza.view.pagesmsccontent.qqfm.adapter;

import android.content.Context;

import com.galsaza.view.pagesmsccontent.qqfm.model.CategoryListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the QQ FM category list: each category's name.
 */
public class CategoryListAdapter extends QQFMListAdapter<QQFMBaseItem> {
    public CategoryListAdapter(Context context) {
        super(context);
    }

    public void setItems(List<? extends QQFMBaseItem> list) {
        // Copies the list, so later changes to the caller's list do not alter the rows.
        items = new ArrayList<QQFMBaseItem>(list);
    }

    @Override
    protected String titleOf(QQFMBaseItem item) {
        return item instanceof CategoryListResult.CategoryListBean
                ? ((CategoryListResult.CategoryListBean) item).getCategory_name() : "";
    }
}
