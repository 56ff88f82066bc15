/*
 * Builds one padded TextView listing the selected device's name, IP, UUID and firmware. The values
 * are read once from WAApplication.instance.selectedDevice in onCreate, and nothing refreshes them
 * afterwards.
 */
package com.galsaza.view.pagesdevconfig;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

/**
 * About the selected speaker: its name, IP address, UUID and firmware version.
 */
public class AboutDeviceActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        text.setPadding(pad, pad, pad, pad);
        DeviceItem device = WAApplication.instance.selectedDevice;
        StringBuilder sb = new StringBuilder();
        // With no selected device the page stays blank. The firmware line is left out when the
        // device has no devStatus.
        if (device != null) {
            sb.append(device.Name).append('\n');
            sb.append("IP: ").append(device.IP).append('\n');
            sb.append("UUID: ").append(device.uuid).append('\n');
            if (device.devStatus != null) {
                sb.append("Firmware: ").append(device.devStatus.firmware);
            }
        }
        text.setText(sb.toString());
        setContentView(text);
    }
}
