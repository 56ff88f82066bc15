/*
 * Binds a fixed list of folder entries to menu rows, each with a tinted icon, a name and a song
 * count. The list comes from the constructor and is held as given, so getCount needs it to be
 * non-null.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.model.FolderItem;

import config.ThemeColors;

import java.util.List;

public class MenuMusicAdapter extends  BaseAdapter{

	List<FolderItem> items;
	Context context;
	
	public MenuMusicAdapter(Context ctx, List<FolderItem> folderItems)
	{
		context = ctx;
		items = folderItems;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuMusicViewHolder holder;
		if(convertView==null)
		{
			holder = new MenuMusicViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_menu_music, null);
			holder.iconView = (ImageView)convertView.findViewById(R.id.vicon);
			holder.titleText = (TextView)convertView.findViewById(R.id.vtitle);
			holder.songsText = (TextView)convertView.findViewById(R.id.vsongs);
			convertView.setTag(holder);
		}
		else 
		{
			holder = (MenuMusicViewHolder)convertView.getTag();
		}
		
		holder.titleText.setTextColor(ThemeColors.colorOverlay);
		FolderItem item = items.get(position);
		// Each bind loads the item's icon resource, wraps it and tints both colour states with the
		// theme text colour. The tint therefore follows the current theme colours on every bind.
		Drawable drawable = context.getResources().getDrawable(item.iconRes);
		drawable = SkinStrings.wrapDrawable(drawable);
		ColorStateList tint = SkinStrings.createColorStateList(ThemeColors.colorText, ThemeColors.colorText);
		drawable = SkinStrings.tintDrawable(drawable,tint);
		// A null result leaves whatever image the recycled row already shows.
		if(drawable != null)
			holder.iconView.setImageDrawable(drawable);

		holder.titleText.setText(item.name);
		// Counts of 0 and 1 use the singular label. For example, 1 gives "1 " plus the singular
		// string and 5 gives "5 " plus the plural one.
		if(item.count <= 1)
			holder.songsText.setText(item.count + " " + SkinStrings.getString("mymusic__Song"));
		else 
			holder.songsText.setText(item.count + " " + SkinStrings.getString("mymusic__Songs"));
		
		return convertView;
	}
	
	public List<FolderItem> getItems()
	{
		return items;
	}
	
	class MenuMusicViewHolder
	{
		public ImageView iconView;
		public TextView titleText;
		public TextView songsText;
	}
}
