/*
 * Contract for turning a layout-type name into a view type and building a holder for it.
 */
package com.zentalia.lpmstidalui.factory;

import android.view.View;

import com.zentalia.lpmstidalui.viewholder.BaseHolder;

public interface ViewTypeFactory {
    int getViewType(String layoutType);
    BaseHolder createViewHolder(View view, int viewType);
}
