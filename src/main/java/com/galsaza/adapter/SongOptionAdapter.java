/*
 * Lists song action options, each with an icon and a title, and dims the disabled ones. The caller
 * sets the option list without a refresh, and a null list counts as empty.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.SongOptionItem;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class SongOptionAdapter extends BaseAdapter{
	private Context context = null;
	private List<SongOptionItem> options = new ArrayList<SongOptionItem>();
	
	public SongOptionAdapter(Context ctx)
	{
		context = ctx;
	}
	
	public void setOptions(List<SongOptionItem> items)
	{
		options = items;
	}
	
	public List<SongOptionItem> getOptions()
	{
		return options;
	}
	
	public int getCount() {
		if(options == null)
			return 0;
		return options.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		SongOptionViewHolder holder;
		if(convertView == null)
		{
			holder = new SongOptionViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_song_option, null); //渲染视图
			holder.iconView = (ImageView)convertView.findViewById(R.id.vicon);
			holder.titleView = (TextView)convertView.findViewById(R.id.vtitle);
			convertView.setTag(holder);
		}
		else
			holder = (SongOptionViewHolder)convertView.getTag();
		
		
		SongOptionItem item = options.get(position);

		// Icons load through the application resources on each bind. When AppConfig turns tinting
		// on, they are coloured with a fixed dark colour before display.
		Drawable drawable = WAApplication.instance.getResources().getDrawable(item.icon_ID);

		if(AppConfig.isTinted)
		{
			drawable = SkinStrings.tintDrawableWithColor(WAApplication.instance,drawable,context.getResources().getColor(R.color.color_E5000000));
		}
		// A null drawable leaves the row's existing image in place.
		if(drawable!=null){
			holder.iconView.setImageDrawable(drawable);
		}

		holder.titleView.setText(item.strTitle);

		// Disabled options show the icon at alpha 125 of 255, about half, with grey text. Enabled
		// options get full alpha and the overlay colour again. The alpha is applied to whatever
		// drawable the ImageView holds at this point.
		if(!item.bEnable)
		{
			holder.iconView.getDrawable().setAlpha(125);
			holder.titleView.setTextColor(0xff888888);
		}
		else
		{
			holder.iconView.getDrawable().setAlpha(255);
			holder.titleView.setTextColor(ThemeColors.colorOverlay);
		}

		return convertView;
	}
	
	
	static class SongOptionViewHolder
	{
		private ImageView iconView;
		private TextView titleView;
	}

}
