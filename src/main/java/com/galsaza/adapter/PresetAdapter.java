/*
 * Binds device key presets to swipe-list rows numbered from 1, each showing either an empty-slot
 * placeholder or the preset's name with an icon. A slot is empty when its name is blank and it has
 * no picture URL. A filled slot gets its display name from PlayQueueHelper, with XML entities then
 * unescaped. Icons are wrapped and tinted with a two-state list from the overlay and secondary
 * theme colours. setPresets replaces the list and refreshes, and swiping is turned off for every
 * row.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.swipemenulistview.SwipeListBaseAdapter;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.dlg.PlayQueueHelper;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

public class PresetAdapter extends SwipeListBaseAdapter{
    /**
     * Held as given by setPresets; a null list is shown as empty.
     */
    List<KeyMappingItem> presets = new ArrayList<KeyMappingItem>();
    Context context;

    public PresetAdapter(Context ctx)
    {
        context = ctx;
    }

    public List<KeyMappingItem> getPresets()
    {
        return presets;
    }

    public void setPresets(List<KeyMappingItem> presets)
    {
        this.presets = presets;
        this.notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return presets == null ? 0 : presets.size();
    }


    @Override
    public Object getItem(int position) {
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    class PresetViewHolder
    {
        ImageView presetImage;
        ImageView secondaryImage;
        TextView indexText;
        TextView numText;
        TextView nameText;
        TextView sourceText;
        View rootView;
    }

    /**
     * Icon for slots with no content.
     */
    private int emptyIconRes = R.drawable.devicemanage_devicecontents_001_an_c;
    /**
     * Icon for slots that hold a preset.
     */
    private int presetIconRes = R.drawable.devicemanage_devicecontents_003_an_c;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PresetViewHolder holder;
        if(convertView == null)
        {
            holder = new PresetViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_key_preset_view_new, null);


            holder.presetImage = (ImageView)convertView.findViewById(R.id.vpreset_img);
            holder.secondaryImage = (ImageView)convertView.findViewById(R.id.vpreset_img1);
            holder.indexText = (TextView)convertView.findViewById(R.id.vpreset_index);
            holder.nameText = (TextView)convertView.findViewById(R.id.vpreset_name);
            holder.numText = (TextView)convertView.findViewById(R.id.tv_num);
            holder.sourceText = (TextView)convertView.findViewById(R.id.vsource_name);
            holder.rootView = convertView;
            convertView.setTag(holder);
        }
        else
        {
            holder = (PresetViewHolder)convertView.getTag();
        }

        KeyMappingItem preitem = presets.get(position);
        // Both number fields show the 1-based slot, so position 0 reads "1".
        holder.numText.setText((position+1)+"");
        holder.indexText.setText((position+1)+"");
        holder.indexText.setTextColor(ThemeColors.colorOverlay);
        holder.nameText.setTextColor(ThemeColors.colorSecondary);

        // sourceText is null-checked, so a layout without it is still bound. The label shows only
        // when source contains "SPOTIFY" in that exact case.
        if(holder.sourceText != null)
        {
            if(preitem.source.contains("SPOTIFY"))
            {
                holder.sourceText.setTextColor(ThemeColors.colorSecondary);
                holder.sourceText.setVisibility(View.VISIBLE);
                holder.sourceText.setText(SkinStrings.getString("Spotify"));
            }
            else
            {
                holder.sourceText.setVisibility(View.GONE);
            }
        }

        // Example: a preset named "  " with a null picUrl counts as empty, but the same name with
        // a picture URL counts as filled and goes through setPresetName. The name is trimmed
        // without a null check, so it must be non-null here.
        if(preitem.name.trim().length() == 0 && (preitem.picUrl == null || preitem.picUrl.trim().length() == 0))
        {
            holder.nameText.setText(SkinStrings.getString("preset_Content_is_empty"));
            holder.presetImage.setImageResource(emptyIconRes);

            holder.numText.setTextColor(ThemeColors.colorOverlay);
            Drawable drawable = WAApplication.instance.getResources().getDrawable(emptyIconRes);
            drawable = SkinStrings.wrapDrawable(drawable);

            ColorStateList tint;
            tint = SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary);
            drawable = SkinStrings.tintDrawable(drawable,tint);
            holder.presetImage.setImageDrawable(drawable);
            holder.numText.setTextColor(ThemeColors.colorOverlay);
        }
        else
        {
            // Filled slots paint the number in the content background colour, while empty slots
            // use the overlay colour.
            holder.numText.setTextColor(ThemeColors.colorContentBg);
            setPresetName(preitem.name,holder);


            if(AppConfig.isLightTheme)
            {
                // Loads through the application resources, then wraps the drawable and applies the
                // two-state tint before showing it.
                Drawable drawable =  WAApplication.instance.getResources().getDrawable(presetIconRes);
                drawable = SkinStrings.wrapDrawable(drawable);

                ColorStateList tint = null;
                tint = SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary);
                drawable = SkinStrings.tintDrawable(drawable,tint);
                holder.presetImage.setImageDrawable(drawable);
            }
            else
            {
                Drawable drawable =  WAApplication.instance.getResources().getDrawable(presetIconRes);
                drawable = SkinStrings.wrapDrawable(drawable);

                ColorStateList tint = null;
                tint = SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary);
                drawable = SkinStrings.tintDrawable(drawable,tint);
                holder.presetImage.setImageDrawable(drawable);
            }
        }

        return convertView;
    }

    /**
     * Takes the display part of the stored name via PlayQueueHelper, then unescapes XML entities
     * so text such as "&amp;" shows as "&".
     */
    private void setPresetName(String fullPresetName, PresetViewHolder holder){
        String strPreset = PlayQueueHelper.getPresetName(fullPresetName);
        strPreset=  XmlTextUtils.unescape(strPreset);
        holder.nameText.setText(strPreset);
    }

    /**
     * Returning false for every position keeps any row from being swiped open.
     */
    @Override
    public boolean isSwipeEnabled(int position) {
        return false;
    }

    /**
     * Listener contract that receives a position together with the full preset list.
     */
    public interface OnPresetsChangedListener
    {
        public void onPresetsChanged(int position, List<KeyMappingItem> albums);
    }
}
