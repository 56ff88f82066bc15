/*
 * Backs a list of scanned ApItem access points. Each row shows the display SSID, a signal icon
 * picked from four rssi bands, a lock icon for any entry whose encryption is not "NONE", and a
 * check mark. Rows are recycled through a WifiViewHolder kept in the view's tag. The check mark is
 * first set by comparing selectedSsid with the item's display SSID. The selectedPosition test that
 * follows sets both the mark and the text color again, so the final result follows
 * selectedPosition alone.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lp.ble.manager.ApItem;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.SsidUtils;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private Context context;
    private List<ApItem> items = new ArrayList<>();
    /**
     * Run through SsidUtils.normalize and then stripQuotes before it is compared in getView.
     */
    String selectedSsid = "";
    /**
     * -1 means no row is selected, so every row then gets colorOverlay text and a hidden check
     * mark.
     */
    private int selectedPosition = -1;

    public WifiListAdapter(Context context) {
        this.context = context;
    }

    public List<ApItem> getItems() {
        return items;
    }

    public void setItems(List<ApItem> items) {
        this.items = items;
    }

    public void setSelectedSsid(String selectedSsid) {
        this.selectedSsid = selectedSsid;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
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
        // The id is just the position, so ids do not stay the same across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiViewHolder viewHolder;
        // The first use inflates the row and stores its holder in the tag; recycled rows reuse
        // that holder instead of calling findViewById again.
        if (convertView == null) {
            viewHolder = new WifiViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_blelink3_select_network, null);
            viewHolder.levelIcon = (ImageView) convertView.findViewById(R.id.wifi_level);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.wifi_name);
            viewHolder.checkedIcon = (ImageView) convertView.findViewById(R.id.wifi_checked);
            viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.iv_lock);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WifiViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setTextColor(ThemeColors.colorBorder);
        ApItem item = items.get(position);
        // Bands: rssi below 25, 25 to 59, 60 to 89, and 90 or more. Example: rssi 70 fails the
        // first two tests and passes the third, so it gets the third icon.
        if (item.getRssi() < 25) {
            viewHolder.levelIcon.setImageResource(R.drawable.deviceaddflow_selectwifi_015_an);
        } else if (item.getRssi() < 60) {
            viewHolder.levelIcon.setImageResource(R.drawable.deviceaddflow_selectwifi_014_an);
        } else if (item.getRssi() < 90) {
            viewHolder.levelIcon.setImageResource(R.drawable.deviceaddflow_selectwifi_013_an);
        } else {
            viewHolder.levelIcon.setImageResource(R.drawable.deviceaddflow_selectwifi_012_an);
        }

        // Only the exact string "NONE" hides the lock. Any other value, null included, shows it.
        if (TextUtils.equals(item.getEncry(), "NONE")) {
            if (viewHolder.lockIcon != null) {
                viewHolder.lockIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            if (viewHolder.lockIcon != null) {
                viewHolder.lockIcon.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.nameView.setText(item.getDisplaySSID());
        // Every field is set again because a recycled row still carries the previous item's state.
        viewHolder.levelIcon.setVisibility(View.VISIBLE);
        viewHolder.checkedIcon.setVisibility(View.INVISIBLE);

        String ssid = SsidUtils.normalize(selectedSsid);
        String displaySSID = item.getDisplaySSID();
        // Both sides pass through stripQuotes, and selectedSsid is also normalized, before the
        // exact equals test.
        if (WAApplication.stripQuotes(ssid).equals(WAApplication.stripQuotes(displaySSID))) {
            viewHolder.checkedIcon.setVisibility(View.VISIBLE);
        }

        int whiteColor = context.getResources().getColor(R.color.white);
        int colorOverlay = ThemeColors.colorOverlay;
        // This runs after the SSID test and sets the check mark in both branches, overriding that
        // test's result. It also overrides the text color set earlier in this method.
        if (position == selectedPosition) {
            viewHolder.nameView.setTextColor(whiteColor);
            viewHolder.checkedIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.nameView.setTextColor(colorOverlay);
            viewHolder.checkedIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public static class WifiViewHolder {
        public ImageView levelIcon;
        public TextView nameView;
        public ImageView checkedIcon;
        public ImageView lockIcon;

        public WifiViewHolder() {
        }
    }
}
