/*
 * Binds SecurityItem rows for the hidden-network security choice to the item_hidden_ssid_security
 * layout: one row per item, showing its name and a check mark that follows the item's checked
 * flag.
 */
package com.galsaza.view.pagesmsccontent.easylink.hiddenssid.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model.SecurityItem;

import java.util.List;

/**
 * The security types of a hidden network, one row each, the chosen one marked.
 */
public class SecurityAdapter extends BaseQuickAdapter<SecurityItem, BaseViewHolder> {

    public SecurityAdapter(List<SecurityItem> data) {
        super(R.layout.item_hidden_ssid_security, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, SecurityItem item) {
        holder.setText(R.id.tv_security_name, item.getName());
        // The mark is set on every bind, so a recycled row never keeps an old state; after
        // changing checked flags, the caller must refresh the adapter to redraw the rows.
        holder.setVisible(R.id.iv_security_checked, item.isChecked());
    }
}
