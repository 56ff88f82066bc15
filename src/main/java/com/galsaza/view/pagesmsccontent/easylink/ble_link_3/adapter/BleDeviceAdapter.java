/*
 * Feeds a RecyclerView with BLE3BluetoothItem entries. Each row shows the device name with either
 * a selected or an unselected background and text color, and a tap on a row goes to an
 * OnDeviceClickListener. The list, the selected index and the listener are plain fields set from
 * outside, and the adapter never changes selectedPosition itself. The caller has to call
 * setSelectedPosition and trigger a refresh for the highlight to move. Both row backgrounds are
 * loaded by name once, in the constructor, and every row reuses them.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.BLE3BluetoothItem;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;

public class BleDeviceAdapter extends RecyclerView.Adapter {
    Context context;
    private ArrayList<BLE3BluetoothItem> devices = new ArrayList<>();
    private OnDeviceClickListener listener;
    /**
     * -1 means no row is selected. No valid position equals it, so while it holds every row draws
     * unselected.
     */
    private int selectedPosition = -1;
    private Drawable selectedBackground;
    private Drawable unselectedBackground;

    public BleDeviceAdapter(Context context) {
        this.context = context;
        this.selectedPosition = -1;
        // Either drawable may come back null; binding then skips setBackground for that state.
        selectedBackground = SkinStrings.loadDrawable("bg_ble3_device_item");
        unselectedBackground = SkinStrings.loadDrawable("bg_ble3_device_uncheck_item");
    }

    public void clear() {
        // devices can be null after setDevices(null), which is why getItemCount also checks for
        // null.
        if (devices != null) {
            devices.clear();
        }

        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list field, so changes made by the caller appear on the next refresh.
     */
    public ArrayList<BLE3BluetoothItem> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<BLE3BluetoothItem> devices) {
        // Does not notify the RecyclerView; the caller must refresh after swapping the list.
        this.devices = devices;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with no parent, so the root's layout_* attributes from XML are not
        // resolved against the RecyclerView.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_blelink3_device, null);
        DeviceViewHolder holder = new DeviceViewHolder(itemView);
        return holder;
    }

    public void bindDeviceViewHolder(final DeviceViewHolder holder, final int position) {
        final BLE3BluetoothItem item = devices.get(position);
        holder.title.setText(item.bluetoothDevice.getDevice().getName());
        // TextUtils.isEmpty is true for null as well as for "", so a device with no name shows the
        // placeholder instead.
        if (TextUtils.isEmpty(item.bluetoothDevice.getDevice().getName())) {
            holder.title.setText("UNKNOWN NAME");
        }

        // Example: with selectedPosition 2, row 2 gets the selected background and either the
        // surface or the highlight color, depending on the AppConfig flag. Rows 0, 1 and 3 get the
        // unselected background and the border color.
        if (selectedPosition == position) {
            if (selectedBackground != null) {
                holder.layout.setBackground(selectedBackground);
            }

            if (AppConfig.useAltSelectedTextColor) {
                holder.title.setTextColor(ThemeColors.colorSurface);
            } else {
                holder.title.setTextColor(ThemeColors.colorHighlight);
            }
        } else {
            if (unselectedBackground != null) {
                holder.layout.setBackground(unselectedBackground);
            }

            holder.title.setTextColor(ThemeColors.colorBorder);
        }

        // Every bind attaches a new listener that captures this row's item and position. A full
        // refresh is requested before the listener is told.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onDeviceClick(item.bluetoothDevice, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDeviceViewHolder((DeviceViewHolder) holder, position);
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(DeviceInfo device, int position);
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RelativeLayout layout;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_layout);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}
