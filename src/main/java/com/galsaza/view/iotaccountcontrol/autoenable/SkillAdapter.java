/*
 * Binds a list of LPIoTSkillInfo objects to RecyclerView rows, showing each skill's name and a
 * tinted trailing icon. The list arrives through setSkills and a click callback through
 * setListener. A tap on a row reports its bound position, which the caller maps back into its own
 * skill list. The adapter keeps no selection; rows whose skill has an empty name are rendered
 * blank and ignore taps.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class SkillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{ 
    private List<LPIoTSkillInfo> skills = new ArrayList<>();
    /**
     * Used only by newViewHolder to get a LayoutInflater.
     */
    private Context context;
    /**
     * Null until setListener is called; taps are dropped while it is null.
     */
    private OnSkillClickListener listener;
        
    public SkillAdapter(Context context) {
        this.context = context;
    }
    /**
     * Stores the reference without notifying the RecyclerView, so the caller refreshes it
     * afterwards. A null list gives zero rows.
     */
    public void setSkills(List<LPIoTSkillInfo> skills) {
        this.skills = skills;
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from newViewHolder, so the cast to SkillViewHolder matches whatever
        // the viewType.
        bindView((SkillAdapter.SkillViewHolder) holder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }
    
    public SkillAdapter.SkillViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only provides
        // layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.item_iot_link_skill_home, parent, false);
        SkillAdapter.SkillViewHolder holder = new SkillAdapter.SkillViewHolder(v);
        return holder;
    }
    
    public void bindView(final SkillAdapter.SkillViewHolder holder, final int position) {
        // Reads the skill at the bound position; the name decides which branch below runs.
        LPIoTSkillInfo item = skills.get(position);
        // A skill with an empty name is shown as a blank row without icon or listener, so a
        // recycled holder keeps nothing from its earlier skill.
        if (StringUtils.isEmpty(item.skillName)) {
            holder.label.setText("");
            holder.moreIcon.setImageDrawable(null);
            holder.rootView.setOnClickListener(null);
            return;
        }
        
        holder.label.setText(item.skillName);
        holder.label.setTextColor(ThemeColors.colorBlack);
        // The icon is rebuilt on each bind, tinted with colorActive and colorSelected, and
        // restored here after an empty-name bind cleared it.
        Drawable moreIcon = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_local_more)), 
            SkinStrings.createColorStateList(ThemeColors.colorActive, 
            ThemeColors.colorSelected));
        holder.moreIcon.setImageDrawable(moreIcon);
        // Making the icon non-clickable and disabled leaves the tap to the row root's listener.
        holder.moreIcon.setClickable(false);
        holder.moreIcon.setEnabled(false);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is fetched when clicked, so it may be set after rows are bound; the
                // position is the one captured at bind time.
                if (listener != null)
                    listener.onSkillClick(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // Guards against a null list set through setSkills.
        return skills == null ? 0 : skills.size();
    }
    public void setListener(SkillAdapter.OnSkillClickListener listener) {
        this.listener = listener;
    }
    public interface OnSkillClickListener {
        void onSkillClick(int position);
    }
    /**
     * Holds the row root for click handling and the label and icon found once at inflation.
     */
    public class SkillViewHolder extends RecyclerView.ViewHolder {
        View rootView;
         TextView label;
        ImageView moreIcon;
        public SkillViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.label = (TextView)  itemView.findViewById(R.id.tv_info_label);
            this.moreIcon = (ImageView) itemView.findViewById(R.id.vmore);
        }
    }
}
