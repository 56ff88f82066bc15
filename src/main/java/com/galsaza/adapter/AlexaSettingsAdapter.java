/*
 * Binds a list of AlexaSettingItem entries to RecyclerView rows built in code. onCreateViewHolder
 * hands out empty horizontal rows and onBindViewHolder rebuilds each row's contents from scratch,
 * so one reused holder can move between hidden, plain and switch layouts. A switch row writes the
 * new checked state into the item itself before telling its listener, so the item list also holds
 * the current settings.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.model.alexa.AlexaSettingItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Alexa settings: a title with a description; rows of type TYPE_SWITCH carry a switch
 * that flips the item's checked state and tells the switch listener, other rows tell the item
 * listener when tapped. Hidden items (bVisible false) take no space.
 */
public class AlexaSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Item type of a row with a switch. */
    public static final int TYPE_SWITCH = 2;

    public interface OnSwitchClickListener {
        void onSwitchClick(int position, AlexaSettingItem item);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, AlexaSettingItem item);
    }

    private final Context context;
    /**
     * Never null: setItems swaps a null argument for an empty list.
     */
    private List<AlexaSettingItem> items = new ArrayList<AlexaSettingItem>();
    private OnSwitchClickListener switchClickListener;
    private OnItemClickListener itemClickListener;

    public AlexaSettingsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<AlexaSettingItem> items) {
        // The caller's list is kept as is and no redraw is requested here.
        this.items = items == null ? new ArrayList<AlexaSettingItem>() : items;
    }

    public void setOnSwitchClickListener(OnSwitchClickListener listener) {
        this.switchClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows start empty; all content is added at bind time because a holder may be reused for
        // an item of either kind.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; viewType is
        // not used.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AlexaSettingItem item = items.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        // A reused row still carries the earlier item's views and click listener; clearing them
        // first keeps a switch row from also firing the item listener.
        row.removeAllViews();
        row.setOnClickListener(null);
        row.setClickable(false);
        if (!item.isbVisible()) {
            row.setVisibility(View.GONE);
            // Zero height, besides GONE, makes sure a hidden item leaves no gap in the list.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return;
        }
        row.setVisibility(View.VISIBLE);
        // Reset on every bind because the holder may have been hidden, at zero height, for an
        // earlier item.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTextColor(ThemeColors.colorPrimary);
        TextView desc = new TextView(context);
        desc.setText(item.getDesc());
        desc.setTextColor(ThemeColors.colorSecondary);
        texts.addView(title);
        texts.addView(desc);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (item.getType() == TYPE_SWITCH) {
            Switch toggle = new Switch(context);
            // The checked state is set before the listener is attached, so binding the row does
            // not report a change.
            toggle.setChecked(item.isInChecked());
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is updated first so the listener already reads the new state;
                    // position is the one at bind time.
                    item.setInChecked(isChecked);
                    if (switchClickListener != null)
                        switchClickListener.onSwitchClick(position, item);
                }
            });
            row.addView(toggle);
        } else {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(position, item);
                }
            });
        }
    }
}
