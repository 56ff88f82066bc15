/*
 * Shows mode items as grid cells, each with an optional tinted icon and a label in the theme
 * accent colour. Every cell is outlined, and only the cell at the selected index is also filled.
 * The caller sets the list and the selected index through setters that do not notify the
 * RecyclerView, so the caller must trigger a refresh for changes to appear. A tap reports the
 * cell's layout position to the registered listener.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesdevcenter.iotlightsetting.adapter.model.ModeItem;

import config.ThemeColors;

import java.util.List;

public class GridModeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ModeItem> modes;
    private OnItemClickListener2 itemClickListener;
    /**
     * -1 means no cell is selected, since no adapter position equals it.
     */
    private int selectedPosition = -1;
    /**
     * It is created once and set on whichever cell is selected, so every bind of the selected cell
     * shares this one drawable instance.
     */
    GradientDrawable selectedBackground = new GradientDrawable();

    public void setModes(List<ModeItem> modes) {
        this.modes = modes;
    }

    public void setSelectedPosition(int tv) {
        this.selectedPosition = tv;
    }

    public GridModeAdapter() {
        this.selectedBackground.setShape(GradientDrawable.RECTANGLE);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        this.selectedBackground.setStroke((int) WAApplication.appResources.getDimension(R.dimen.width_2), ThemeColors.colorAccent);
        this.selectedBackground.setCornerRadius((int) WAApplication.appResources.getDimension(R.dimen.width_20));
        this.selectedBackground.setColor(ThemeColors.colorAccent);
        // Alpha 100 of 255 applies to the whole drawable, so both the fill and the stroke are
        // drawn translucent.
        this.selectedBackground.setAlpha(100);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_iot_light_situational_mode_item_grid, parent, false);
        return new GridViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This guards against a list that setModes replaced with fewer items before the
        // RecyclerView was refreshed.
        if (position > modes.size() - 1) {
            return;
        }
        if (modes.get(position) == null) {
            return;
        }
        if (!(holder instanceof GridViewHolder)) {
            return;
        }
        GridViewHolder gridViewHolder = (GridViewHolder) holder;
        // -100 marks a mode without an icon
        if (modes.get(position).iconRes != -100) {
            gridViewHolder.icon.setVisibility(View.VISIBLE);
            Drawable drawable = WAApplication.appResources.getDrawable(modes.get(position).iconRes);
            // If tinting yields null, the plain resource image is shown instead, without the
            // accent tint.
            Drawable d = SkinStrings.tintDrawable(drawable, ThemeColors.colorAccent);
            if (d != null) {
                gridViewHolder.icon.setImageDrawable(d);
            } else {
                gridViewHolder.icon.setImageResource(modes.get(position).iconRes);
            }
        } else {
            // GONE rather than INVISIBLE also frees the space the icon would take up.
            gridViewHolder.icon.setVisibility(View.GONE);
        }


        gridViewHolder.label.setText(modes.get(position).label);
        gridViewHolder.label.setTextColor(ThemeColors.colorAccent);

        if (selectedPosition == position) {
            if (selectedBackground != null) {
                gridViewHolder.background.setBackground(selectedBackground);
            } else {
                gridViewHolder.background.setBackground(SkinStrings.getSkinDrawable("iot_light_mode_background_checked"));
            }
        } else {
            // Unselected cells get a fresh outline-only drawable on each bind; no fill colour is
            // set, so the interior stays transparent.
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.RECTANGLE);
            d.setStroke((int) WAApplication.appResources.getDimension(R.dimen.width_2), ThemeColors.colorAccent);
            d.setCornerRadius((int) WAApplication.appResources.getDimension(R.dimen.width_20));
            gridViewHolder.background.setBackground(d);
        }
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list also keeps onBindViewHolder from being called before
        // setModes.
        return modes == null ? 0 : modes.size();
    }

    private class GridViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView label;
        private RelativeLayout content;
        private RelativeLayout background;

        public GridViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_mode);
            label = itemView.findViewById(R.id.txt_mode);
            content = itemView.findViewById(R.id.content);
            background = itemView.findViewById(R.id.background);
            itemView.setOnClickListener(view -> onItemClicked(view));
        }

        private void onItemClicked(View view) {
            if (itemClickListener != null) {
                // The layout position can differ from the adapter position while updates are
                // pending, and only this int is passed, so the listener must look up the item
                // itself.
                itemClickListener.onItemClickListener(getLayoutPosition());
            }
        }

    }

    public void setOnItemClickListener(OnItemClickListener2 itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
