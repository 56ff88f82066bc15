/*
 * A focusable popup holding a ListView backed by a TypeListAdapter. Callers set the names, the
 * selected index and a click listener. The listener receives list positions, so it must subtract
 * the one spacer row to get a name index.
 */
package com.galsaza.view.pagesmsccontent.rhapsody.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galsaza.view.pagesmsccontent.rhapsody.adapter.TypeListAdapter;

import config.ThemeColors;

import java.util.List;

/**
 * A drop-down list of names (genres, sources) under a pull-down bar, the selected one marked.
 * The list starts with a thin spacer row, so item positions are one ahead of the name indexes.
 */
public class SourcePopupWindow extends PopupWindow {

    private final ListView listView;
    private final TypeListAdapter adapter;

    public SourcePopupWindow(Context context, int width, int height) {
        super(context);
        listView = new ListView(context);
        View spacer = new View(context);
        // The spacer is 2 dp tall: on a screen of density 3.0 that is 2 × 3.0 = 6 pixels.
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) (2 * context.getResources().getDisplayMetrics().density)));
        // The header is added before setAdapter and marked not selectable, so tapping it fires no
        // item click, though it still takes position 0.
        listView.addHeaderView(spacer, null, false);
        adapter = new TypeListAdapter(context instanceof Activity ? (Activity) context : null);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ThemeColors.colorContentBg);
        setContentView(listView);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable is what lets older platform versions dismiss the popup on an
        // outside touch.
        setBackgroundDrawable(new ColorDrawable(ThemeColors.colorContentBg));
    }

    public void setItems(List<String> names) {
        adapter.setNames(names);
    }

    public void setSelectedIndex(int index) {
        // This is a name index, not a list position.
        adapter.setSelected(index);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
