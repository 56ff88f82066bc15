/*
 * Lists OtherNetworkSecurityItem names and marks the chosen entry by showing its radio button; the
 * other rows keep theirs invisible. Every row tap sends the item to OnSecurityClickListener. The
 * choice is held by name in selectedName, not by position, and while that name is empty the entry
 * named "None" is the one marked. The tinted check drawable is loaded on the first bind and then
 * shared by every row.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model.OtherNetworkSecurityItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class SecurityAdapter2 extends RecyclerView.Adapter {
    List<OtherNetworkSecurityItem> securities = new ArrayList<>();
    /**
     * Loaded lazily in bindSecurityViewHolder. If loading returns null, it is tried again on the
     * next bind.
     */
    Drawable checkedDrawable = null;
    private OnSecurityClickListener listener;
    private Context context;
    /**
     * Empty means no explicit choice yet, and rows then compare against "None" instead.
     */
    private String selectedName = "";

    public SecurityAdapter2(Context context) {
        this.context = context;
    }

    public void setSecurities(List<OtherNetworkSecurityItem> securities) {
        this.securities = securities;
    }

    public SecurityViewHolder createSecurityViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with the parent but not attached to it, so the root's layout params
        // come from the RecyclerView.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_select_security, parent, false);
        SecurityViewHolder holder = new SecurityViewHolder(view);
        return holder;
    }

    public void bindSecurityViewHolder(final SecurityViewHolder holder, final int position) {
        final OtherNetworkSecurityItem item = securities.get(position);
        if (checkedDrawable == null) {
            checkedDrawable = SkinStrings.loadTintedDrawable("global_choice_an", ThemeColors.colorTint);
        }

        if (checkedDrawable != null) {
            holder.radioButton.setButtonDrawable(checkedDrawable);
        }

        // TextUtils.isEmpty also counts null as empty. Example: with selectedName "", only the
        // "None" row shows its radio button. With selectedName set to the second row's name, only
        // that row shows it.
        if (TextUtils.isEmpty(selectedName)) {
            if (TextUtils.equals(item.name, "None")) {
                holder.radioButton.setVisibility(View.VISIBLE);
            } else {
                holder.radioButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // The match is an exact string comparison, so if no item name equals selectedName, no
            // row is marked.
            if (TextUtils.equals(item.name, selectedName)) {
                holder.radioButton.setVisibility(View.VISIBLE);
            } else {
                holder.radioButton.setVisibility(View.INVISIBLE);
            }
        }

        holder.labelView.setText(item.name);
        holder.labelView.setTextColor(ThemeColors.colorBorder);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecurityClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return securities == null ? 0 : securities.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSecurityViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSecurityViewHolder((SecurityViewHolder) holder, position);
    }

    public void setSelectedName(String selectedName) {
        // Does not refresh the list; rows change on their next bind.
        this.selectedName = selectedName;
    }

    public void setOnSecurityClickListener(OnSecurityClickListener listener) {
        this.listener = listener;
    }

    public interface OnSecurityClickListener {
        void onSecurityClick(OtherNetworkSecurityItem item);
    }

    public static class SecurityViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        RadioButton radioButton;
        RelativeLayout layout;

        public SecurityViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_label_1);
            radioButton = itemView.findViewById(R.id.rb_select);
            layout = itemView.findViewById(R.id.relayout_1);
        }
    }
}
