/*
 * Lists UPnP devices in a ListView and shows each device's friendly name in a recycled row tinted
 * with the theme overlay colour. setDevices replaces the whole list and refreshes the view, and a
 * null list is shown as empty.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.Device;

public class DeviceListAdapter extends BaseAdapter{
	List<Device> devices = new ArrayList<Device>();
	Context c;
	
	public DeviceListAdapter(Context ctx)
	{
		c = ctx;
	}
	
	/**
	 * Keeps the caller's list reference as it is, so later changes to that list only appear after
	 * the next data-set refresh.
	 */
	public void setDevices(List<Device> devs)
	{
		devices = devs;
		this.notifyDataSetChanged();
	}
	
	public List<Device> getDevices()
	{
		return devices;
	}

	@Override
	public int getCount() {
		if(devices == null)
			return 0;
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The row is inflated and its title view cached in a tagged holder only on first use. A
	 * recycled row reuses that holder, so the colour and the text are set again on every bind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceListViewHolder holder;
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(c);
			convertView = inflater.inflate(R.layout.item_media_server_view, null);
			holder = new DeviceListViewHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.vtitle);
			convertView.setTag(holder);
		}
		else 
		{
			holder = (DeviceListViewHolder)convertView.getTag();
		}
		
		holder.titleView.setTextColor(ThemeColors.colorOverlay);
		Device device = devices.get(position);
		holder.titleView.setText(device.getDetails().getFriendlyName());
		return convertView;
	}
	
	private class DeviceListViewHolder
	{
		TextView titleView;
	}

}
