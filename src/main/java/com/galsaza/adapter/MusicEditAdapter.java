/*
 * Lists folder entries in an editing mode; each row shows a name, a song count, a delete icon and
 * an edit icon. A tap on either icon goes to one MusicEditListener along with the row position and
 * the whole backing list, so the caller can remove or change entries and then refresh. The list is
 * held as given from the constructor and is exposed through getItems.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.model.FolderEntry;

import config.ThemeColors;

import java.util.List;

public class MusicEditAdapter extends BaseAdapter{

	Context context;
	List<FolderEntry> items;
	ListView listView;
	
	/**
	 * Both callbacks receive the adapter's own list, so changes made through it show after the
	 * next refresh.
	 */
	public interface MusicEditListener
	{
		public void onDelete(int position, List<FolderEntry>items);
		public void onEdit(int position,List<FolderEntry> items);
	}
	
	MusicEditListener editListener;
	
	public MusicEditAdapter (Context ctx, List<FolderEntry> entries, ListView list)
	{
		context = ctx;
		items = entries;
		listView = list;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		MusicEditViewHolder holder;
		if(convertView == null)
		{
			holder = new MusicEditViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_menu_edit_music, null);
			holder.deleteIcon = (ImageView)convertView.findViewById(R.id.vdel);
			holder.titleText = (TextView)convertView.findViewById(R.id.vtitle);
			holder.songsText = (TextView)convertView.findViewById(R.id.vsongs);
			holder.editIcon = (ImageView)convertView.findViewById(R.id.vedit);
			convertView.setTag(holder);
		}
		else 
		{
			
			holder = (MusicEditViewHolder)convertView.getTag();
		}
		
		holder.titleText.setTextColor(ThemeColors.colorOverlay);
		FolderEntry item = items.get(position);
		holder.titleText.setText(item.name);
		// Zero and one use the singular label; anything larger uses the plural.
		if(item.count <= 1)
			holder.songsText.setText(item.count + " " + SkinStrings.getString("mymusic__Song"));
		else 
			holder.songsText.setText(item.count + " " + SkinStrings.getString("mymusic__Songs"));
		
		// The edit icon's background is tinted with a two-state list built from the overlay and
		// secondary theme colours. It is rebuilt on each bind, so theme colours apply to recycled
		// rows too.
		Drawable drawable = context.getResources().getDrawable(R.drawable.select_icon_mymusic_edit_bg);
		drawable = SkinStrings.wrapDrawable(drawable);
		ColorStateList tint = SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary);
		drawable = SkinStrings.tintDrawable(drawable,tint);
		holder.editIcon.setBackground(drawable);
		holder.editIcon.setVisibility(View.VISIBLE);
		holder.deleteIcon.setImageResource(R.drawable.select_icon_mymusic_del);

		// Listeners are replaced on every bind because rows are recycled, and the captured
		// position is the one this row shows now. With no listener set, taps do nothing.
		holder.deleteIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(editListener!=null)
					editListener.onDelete(position, items);	
			}
		});
		
		holder.editIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(editListener!= null)
					editListener.onEdit(position, items);
			}
		});
		
		return convertView;
	}
	
	public void setEditListener(MusicEditListener listener)
	{
		editListener = listener;
	}
	
	public List<FolderEntry> getItems()
	{
		return items;
	}
	
	
	class MusicEditViewHolder
	{
		public ImageView deleteIcon;
		public TextView titleText;
		public TextView songsText;
		public ImageView editIcon;
	}

}
