/*
 * Shows each AccessPoint as a single TextView with its decoded network name. Highlighting depends
 * on two independent selections, a position and a name, and a row matching either is drawn in the
 * tint colour.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.model.AccessPoint;
import com.galsaza.utils.SsidUtils;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Wi-Fi networks a speaker can join, by name. The network picked by position, or the one
 * with the selected name, is highlighted.
 */
public class ApListAdapter extends BaseAdapter {

    private final Context context;
    private List<AccessPoint> items = new ArrayList<AccessPoint>();
    /**
     * Both selections can be set at once; setting one does not clear the other.
     */
    private int selectedPosition = -1;
    private String selectedSsid = null;

    public ApListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<AccessPoint> items) {
        this.items = items == null ? new ArrayList<AccessPoint>() : items;
        // Redraws at once, while setSelectedPosition waits for the next redraw.
        notifyDataSetChanged();
    }

    public List<AccessPoint> getItems() {
        return items;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /** -1 when none is picked. */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Highlights the network with this name, as shown (a speaker sends the names in hex).
     */
    public void setSelectedSsid(String ssid) {
        this.selectedSsid = ssid;
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when it is a TextView; its padding, text and colour are all set
        // again below.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        AccessPoint ap = items.get(position);
        row.setText(SsidUtils.decodeSsid(ap.ssid));
        // The name is compared with the decoded text shown, not with ap.ssid: with
        // selectedPosition 2 and selectedSsid "Home", row 2 and every row showing "Home" are
        // highlighted.
        boolean selected = position == selectedPosition || (selectedSsid != null && selectedSsid.equals(row.getText().toString()));
        row.setTextColor(selected ? ThemeColors.colorTint : ThemeColors.colorBlack);
        return row;
    }
}
