/*
 * Lists the speakers a BLE search found, one row each, labelled with the speaker's identification
 * or its Bluetooth name. A tap hands that row's DeviceInfo to the selection listener. The list is
 * the caller's own: it can be swapped with setDevices or read back with getDevices.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.lp.ble.packet.DeviceInfo;

import java.util.ArrayList;

/**
 * The speakers found over BLE, one row each with the speaker's name; a tap selects it.
 */
public class BLEDeviceListAdapter extends BaseAdapter {

    /**
     * Told which speaker was tapped.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceInfo device);
    }

    private final Context context;
    /**
     * The list is held as given, not copied, so getDevices returns the same list the caller
     * filled. The rows only change once the adapter is told its data changed.
     */
    private ArrayList<DeviceInfo> devices;
    private OnDeviceSelectedListener listener;

    public BLEDeviceListAdapter(Context context, ArrayList<DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    public ArrayList<DeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<DeviceInfo> devices) {
        this.devices = devices;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the row's place and not the speaker.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ble_device, parent, false);
        }
        final DeviceInfo device = devices.get(position);
        TextView name = convertView.findViewById(R.id.vble_device_name);
        // The identification comes first; if it is null, the Bluetooth device's name is used. If
        // both are missing, the label stays null and the row shows no text.
        String label = device.getIdentification();
        if (label == null && device.getDevice() != null) {
            label = device.getDevice().getName();
        }
        name.setText(label);
        // The click listener is set again on each bind because a recycled row may have shown
        // another speaker. The listener is read when the tap happens, so one set after binding
        // still gets it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
        return convertView;
    }
}
