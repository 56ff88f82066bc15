/*
 * Lists setting rows in a RecyclerView: each ContentSettingItem is shown as a title, an optional
 * subtitle and an optional arrow icon, all tinted with theme colors. A tap on a row is passed to
 * the registered OnItemClickListener2 with its position and item. setItems triggers no refresh, so
 * the list should be set before the adapter is attached.
 */
package com.galsaza.view.pagesmsccontent.menu_settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class ContentSettingAdapter extends RecyclerView.Adapter {

    List<ContentSettingItem> items = new ArrayList<>();

    Context context;

    private OnItemClickListener2 itemClickListener;

    public ContentSettingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object as it is, without copying it or notifying observers. Later
     * changes to that list appear only after the RecyclerView rebinds.
     */
    public void setItems(List<ContentSettingItem> items) {
        this.items = items;
    }

    public ContentSettingHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_menu_content_setting, parent, false);

        return new ContentSettingHolder(itemView);
    }

    public void bindHolder(ContentSettingHolder holder, final int position) {
        final ContentSettingItem item = items.get(position);
        holder.titleView.setText(item.title);

        // An empty or null sub_desc hides the subtitle with GONE, so the title takes its space.
        if (!TextUtils.isEmpty(item.sub_desc)) {
            holder.subTitleView.setVisibility(View.VISIBLE);
            holder.subTitleView.setText(item.sub_desc);
        } else {
            holder.subTitleView.setVisibility(View.GONE);
        }

        // The arrow uses INVISIBLE rather than GONE, so rows with and without it keep the same
        // layout. It also stays hidden when tintDrawable returns null.
        if (item.bvisibleMore) {
            Drawable moreIconDrawable = SkinStrings.tintDrawable(SkinStrings.getDrawableByName(item.icon_more_name), ThemeColors.colorOverlay);
            if (moreIconDrawable != null) {
                holder.moreIcon.setVisibility(View.VISIBLE);
                holder.moreIcon.setImageDrawable(moreIconDrawable);
            } else {
                holder.moreIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.moreIcon.setVisibility(View.INVISIBLE);
        }

        holder.titleView.setTextColor(ThemeColors.colorOverlay);
        holder.subTitleView.setTextColor(ThemeColors.colorSecondary);

        // The listener captures position and item at bind time but reads itemClickListener at
        // click time, so a listener registered after binding still receives clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, item);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ContentSettingHolder.
        bindHolder((ContentSettingHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list passed to setItems counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class ContentSettingHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView titleView;
        TextView subTitleView;
        ImageView moreIcon;

        public ContentSettingHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subTitleView = (TextView) itemView.findViewById(R.id.tv_sub_title);
            moreIcon = (ImageView) itemView.findViewById(R.id.iv_more);

        }
    }

    public void setOnItemClickListener(OnItemClickListener2 listener) {
        this.itemClickListener = listener;
    }


    public interface OnItemClickListener2 {
        void onItemClick(int pos, ContentSettingItem info);
    }

}
