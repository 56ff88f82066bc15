/*
 * Lists groups of music services. Each group always shows a header. A group that is switchable,
 * expanded and has items also shows one row per service, each with a switch showing the service's
 * on state. Any other group's header is clickable and reports the group's position. getView builds
 * each group's views fresh on every call, so the rows always reflect the current model.
 */
package com.galsaza.adapter.services;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galsaza.model.local_music.LocalMusicGroup;
import com.galsaza.model.local_music.MainItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The music services to show on the main screen, by group: each group is a header row; a
 * switchable, expanded group lists its services with a switch each, which tells onItemToggle; a
 * tap on another group's header tells onItemClick with the group's index.
 */
public class ServiceListAdapter extends BaseAdapter {

    public interface ItemActionListener {
        void onItemClick(int groupIndex);

        /**
         * The first argument is the index of the service within its group, not the group's
         * position, and the second is that group's service list.
         */
        void onItemToggle(int groupIndex, List<MainItem> items);
    }

    private final Context context;
    private List<LocalMusicGroup> items = new ArrayList<LocalMusicGroup>();
    private ItemActionListener itemActionListener;

    public ServiceListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<LocalMusicGroup> groups) {
        // Null becomes an empty list. The caller's list is kept, not copied, and the redraw shows
        // the new groups.
        this.items = groups == null ? new ArrayList<LocalMusicGroup>() : groups;
        notifyDataSetChanged();
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int groupIndex, View convertView, ViewGroup parent) {
        final LocalMusicGroup group = items.get(groupIndex);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels; at a density of 2.0 this gives 24 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView header = new TextView(context);
        header.setPadding(pad, pad, pad, pad);
        header.setText(group.title);
        header.setTextColor(ThemeColors.colorOverlay);
        box.addView(header);
        // All three conditions are needed for service rows. A null item list is treated like a
        // collapsed group, so its header becomes clickable instead.
        if (group.switchable && group.expanded && group.items != null) {
            for (int i = 0; i < group.items.size(); i++) {
                // A final copy of the loop index, so each switch's listener keeps its own row's
                // index.
                final int index = i;
                MainItem item = group.items.get(i);
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, 0, pad, 0);
                TextView name = new TextView(context);
                name.setText(item.Name);
                name.setTextColor(ThemeColors.colorSecondary);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Switch toggle = new Switch(context);
                // The initial state is set before the listener is attached, so filling in the row
                // does not report a toggle.
                toggle.setChecked(item.bOpen);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (itemActionListener != null)
                            itemActionListener.onItemToggle(index, group.items);
                    }
                });
                row.addView(toggle);
                box.addView(row);
            }
        } else {
            // Only headers without service rows are clickable. An expanded switchable group's
            // header does nothing when tapped.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemActionListener != null)
                        itemActionListener.onItemClick(groupIndex);
                }
            });
        }
        return box;
    }
}
