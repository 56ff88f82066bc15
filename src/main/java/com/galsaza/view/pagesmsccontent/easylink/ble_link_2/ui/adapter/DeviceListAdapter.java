/*
 * Feeds a RecyclerView with BLE DeviceInfo entries, one row per device showing its Bluetooth name,
 * and gives the row whose index equals selectedPosition a separate rounded background. The owner
 * supplies the list through setDevices, sets the highlighted row through setSelectedPosition, and
 * hears about taps through OnItemClickListener2. A tap only asks for a re-bind and forwards the
 * device with its bind-time position, so moving the highlight is left to the listener.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lp.ble.packet.DeviceInfo;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_2.shape.ShapeFactory;

import config.ThemeColors;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes"})
public class DeviceListAdapter extends RecyclerView.Adapter {
    Context context;
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    // -1 matches no adapter position, so no row is highlighted until setSelectedPosition is
    // called.
    private int selectedPosition = -1; // 记录当前选中位置

    GradientDrawable selectedBackground;
    GradientDrawable normalBackground;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }


    // Both backgrounds are built once here and shared by every bound row; the two calls differ
    // only in the second argument, which is the theme tint for the selected shape and the same
    // dark color as the other color argument for the normal one.
    public DeviceListAdapter(Context context) {
        this.context = context;

        int outsideColor = Color.parseColor("#13242B");
        int insideColor = ThemeColors.colorTint;

        //选中
        selectedBackground =
                new ShapeFactory().createRectangle(
                        (int) WAApplication.appResources.getDimension(R.dimen.width_2),
                        insideColor,
                        (int) WAApplication.appResources.getDimension(R.dimen.width_20),
                        true,
                        outsideColor,
                        255
                );

        //未选中
        normalBackground =
                new ShapeFactory().createRectangle(
                        (int) WAApplication.appResources.getDimension(R.dimen.width_2),
                        outsideColor,
                        (int) WAApplication.appResources.getDimension(R.dimen.width_20),
                        true,
                        outsideColor,
                        255
                );


    }

    // 设置选中位置的方法
    public void setSelectedPosition(int position) {
        // Only stores the index; rows keep their old backgrounds until the adapter is notified and
        // re-binds them.
        this.selectedPosition = position;
    }

    // 获取当前选中位置的方法
    public int getSelectedPosition() {
        return selectedPosition;
    }


    // Returns the adapter's own list, so changes made through it show up in the rows after a
    // notify call.
    public ArrayList<DeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<DeviceInfo> devices) {
        // Keeps the caller's list by reference and does not notify, so the rows refresh only on a
        // later notifyDataSetChanged or clearDevices; a null list is tolerated by getItemCount.
        this.devices = devices;
    }

    // Empties the current list in place, which also empties it for anyone holding the same
    // reference, then asks for a full redraw.
    public void clearDevices() {
        if (devices != null) {
            devices.clear();
        }
        notifyDataSetChanged();
    }

    public DeviceViewHolder createItemView(ViewGroup parent, int viewType){
        // The holder looks up its two child views once here, so binding does not search the view
        // tree again.
        View view = LayoutInflater.from(context).inflate(R.layout.item_blelink2_devices, null);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        return holder;
    }



    public void bindItem(final DeviceViewHolder holder, final int position) {
        final DeviceInfo device = devices.get(position);

        // TextUtils.isEmpty treats null and "" alike, so a device that reports no name shows the
        // placeholder text instead.
        holder.titleView.setText(device.getDevice().getName());

        if (TextUtils.isEmpty(device.getDevice().getName())) {
            holder.titleView.setText("UNKNOWN NAME");
        }

        // A background is set on both branches because holders are recycled; a row that was
        // highlighted earlier would otherwise keep the highlight at its new position.
        if (selectedPosition == position) {
            // 设置选中状态
            if (selectedBackground != null) {
                holder.itemLayout.setBackground(selectedBackground);
            }else {
                holder.itemLayout.setBackground(null);
            }
        } else {
            // 设置未选中状态
            if (normalBackground != null) {
                holder.itemLayout.setBackground(normalBackground);
            }else {
                holder.itemLayout.setBackground(null);
            }
        }

        // notifyDataSetChanged requests a re-bind of all rows, which happens after this click
        // returns, so a selectedPosition set by the listener shows in that same refresh.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick(device, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Treats a null list as empty, so setDevices(null) leaves the list blank instead of
        // failing here.
        return devices == null ? 0 : devices.size();
    }

    private OnItemClickListener2 listener;

    public void setOnItemClickListener(OnItemClickListener2 listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener2 {
        void onItemClick(DeviceInfo deviceInfo, int position);
    }


    // Holds the row's clickable container, which carries the selection background, and its name
    // label.
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView titleView;

        public DeviceViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.item_layout);
            titleView = view.findViewById(R.id.tv_title);
        }
    }
}
