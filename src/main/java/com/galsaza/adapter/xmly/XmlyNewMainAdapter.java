/*
 * Fills the shared item_ximalaya_new_albumlist row with one name per item on the Ximalaya main
 * page and picks the item class by tabType. Tab 1 uses XmlyNewCategoriesListItem with a small
 * cover, tab 2 XmlyNewZhiboItemInfo, and any other value XmlyNewZhuboItemInfo. getView casts every
 * item by the current tabType, so setTabType must match the list given to setItems before rows are
 * drawn.
 */
package com.galsaza.adapter.xmly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.BaseListAdapter;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewCategoriesListItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the Ximalaya main page. The tab type says what the items are: 1 categories
 * (name and cover), 2 live-radio categories, 3 announcer categories (names only).
 */
public class XmlyNewMainAdapter extends BaseListAdapter {

    private Context context;
    private List<XmlyNewBaseItem> items = new ArrayList<>();
    /**
     * Starts at 1, so a list given without setTabType is read as categories with covers.
     */
    private int tabType = 1;

    public XmlyNewMainAdapter(Context context) {
        this.context = context;
    }

    public void setTabType(int tabType) {
        this.tabType = tabType;
    }

    /** Keeps the caller's list; null shows no rows. */
    public void setItems(List<XmlyNewBaseItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ximalaya_new_albumlist, null);
            // Count, update time and the more button never appear here, so they are hidden once at
            // inflation. The icon is handled on every bind instead, because its visibility depends
            // on the tab.
            convertView.findViewById(R.id.vnum).setVisibility(View.GONE);
            convertView.findViewById(R.id.vupdtime).setVisibility(View.GONE);
            convertView.findViewById(R.id.vmore).setVisibility(View.GONE);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.vtitle);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.vicon);
        XmlyNewBaseItem item = items.get(position);
        if (tabType == 1) {
            XmlyNewCategoriesListItem category = (XmlyNewCategoriesListItem) item;
            titleView.setText(category.category_name);
            // Made visible again because a recycled row may have been bound under tab 2 or 3,
            // which hides the icon.
            iconView.setVisibility(View.VISIBLE);
            // The default image is both the placeholder and the error image, so a category without
            // a usable cover url shows it.
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(getDefaultImageResId())
                    .setErrorResId(getDefaultImageResId())
                    .build();
            // The cover is loaded on every bind of tab 1, without regard to isImageLoadPaused.
            GlideMgtUtil.loadStringRes(context, iconView, category.cover_url_small, config, null);
        } else if (tabType == 2) {
            titleView.setText(((XmlyNewZhiboItemInfo) item).radio_category_name);
            iconView.setVisibility(View.GONE);
        } else {
            // Every tabType other than 1 or 2 ends up here, e.g. 3 or 0.
            titleView.setText(((XmlyNewZhuboItemInfo) item).vcategory_name);
            iconView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
