/*
 * Lists the albums of a QQ FM category by name, using the QQFMListAdapter row. titleOf shows the
 * name of an AlbumListBean and an empty row for any other item.
 */
package com.galsaza.view.pagesmsccontent.qqfm.adapter;

import android.content.Context;

import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the QQ FM album list of a category: each album's name.
 */
public class AlbumListAdapter extends QQFMListAdapter<QQFMBaseItem> {
    public AlbumListAdapter(Context context) {
        super(context);
    }

    public void setItems(List<? extends QQFMBaseItem> list) {
        // Copies the list, so later changes to the caller's list do not alter the rows.
        items = new ArrayList<QQFMBaseItem>(list);
    }

    @Override
    protected String titleOf(QQFMBaseItem item) {
        return item instanceof AlbumListResult.AlbumListBean
                ? ((AlbumListResult.AlbumListBean) item).getAlbum_name() : "";
    }
}
