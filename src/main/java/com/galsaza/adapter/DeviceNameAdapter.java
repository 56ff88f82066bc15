/*
 * Shows a list of name strings with at most one highlighted row and tracks which name was picked.
 * A row is highlighted only when its position equals the index stored by selectItem and its text
 * equals the name given to setSelectedName, so both must agree. Tapping a row calls selectItem,
 * which updates the check-state map, refreshes the list and reports the position and name to the
 * registered listener. setNames, setCheckStates and setSelectedName do not refresh the view
 * themselves.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DeviceNameAdapter extends BaseAdapter {
	Vector<String> names = new Vector<String>();
	List<String> selectedNames =  new ArrayList<String>();
	/**
	 * Maps each name to whether it is the chosen one; selectItem rewrites it on each selection.
	 */
	Map<String, Boolean	> checkStates = new HashMap<String, Boolean>();
	Context context;
	/**
	 * Zero-based row index from the last selectItem call; the first row by default.
	 */
	private int selectedIndex = 0;
	private String selectedName = "";
	
	public DeviceNameAdapter(Context ctx)
	{
		context = ctx;
	}
	
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class DeviceNameViewHolder
	{
		TextView nameText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DeviceNameViewHolder holder;
		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_fabriq_devname, null);
			holder = new DeviceNameViewHolder();			
			holder.nameText = (TextView)convertView.findViewById(R.id.vname);
			convertView.setTag(holder);
			ViewUtils.applyStyle((ViewGroup)convertView);
		}
		else
			holder = (DeviceNameViewHolder)convertView.getTag();
		

		String name = names.get(position);
		holder.nameText.setText(name == null ? "" : name);
		holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
		
		// Example: after selectItem(2) with selectedName "Kitchen", only row 2 is highlighted, and
		// only if its text is "Kitchen". An empty selectedName highlights nothing.
		if(selectedIndex==position && isSelectedName(name)) {
			holder.nameText.setTextColor(WAApplication.instance.getResources().getColor(R.color.white));
			convertView.setBackgroundColor(ThemeColors.colorAccent);
		}else {
			holder.nameText.setTextColor(WAApplication.instance.getResources().getColor(R.color.black));
			convertView.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.transparent));
		}

		// The listener is set again on every bind, so a recycled row reports the position it
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				selectItem(position);
				
			}
		});
		
		return convertView;
	}

	public void setSelectedName(String name){
		selectedName = name;
	}
	private boolean isSelectedName(String name){
		if(StringUtils.isEmpty(selectedName)){
			return false;
		}
			
		if(selectedName.equals(name))
			return true;
		else
			return false;
	}


	public void setNames(Vector<String> name)
	{
		names = name;
	}

	public void setCheckStates(Map<String, Boolean> states)
	{
		checkStates = states;
	}

	public void setSelectedNames(List<String> selectedNames)
	{
		this.selectedNames = selectedNames;
	}

	/**
	 * The index is stored before the range check, so an index past the end is still kept even
	 * though no refresh or callback follows.
	 */
	public void selectItem(int position) 
	{
		
		selectedIndex = position;
		// This resets names whose indices are below both the map's size and the list's size. With
		// 3 map entries and 5 names, only names 0 to 2 are set to false.
		for(int i = 0; i< checkStates.size(); i++)
		{
			if(i < names.size())
				checkStates.put(names.get(i), false);
		}
		
		if(position >= names.size())
			return;
		
		String name = names.get(position);
		checkStates.put(name, true);
		this.notifyDataSetChanged();
		
		if(selectListener!= null)
			selectListener.onSelect(position,name);
	}
	
	public interface OnSelectListener
	{
		public void onSelect(int position, String name);
	}
	
	OnSelectListener selectListener;
	
	public void setSelectListener(OnSelectListener listener)
	{
		selectListener = listener;
	}
}
