/*
 * Binds a list of strings to RecyclerView rows that all use one item layout. Each row shows its
 * string and a tinted trailing icon that does not respond to touch. Callers hand over the list
 * with setItems and a click callback with setListener. A tap on a row passes that row's bound
 * position to the callback. Null or empty strings produce blank rows that ignore taps.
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

public class AccountSettingAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{   private List<String> items = new ArrayList<>();
    /**
     * Captured at construction; newViewHolder uses it to get the LayoutInflater for every row.
     */
    private Context context;
    /**
     * May stay null, in which case row taps are ignored.
     */
    private AccountSettingAdapter.OnItemClickListener listener;
    
    public AccountSettingAdapter(Context context) {
        this.context = context;
    }
    /**
     * Only swaps the list reference and does not notify the RecyclerView, so the caller must
     * trigger the refresh. A null list is allowed because getItemCount then reports zero rows.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only ItemViewHolder instances, whatever
        // the viewType.
        bindView((AccountSettingAdapter.ItemViewHolder) holder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }
    
    public AccountSettingAdapter.ItemViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_iot_account_setting, parent, false);
        AccountSettingAdapter.ItemViewHolder holder = new AccountSettingAdapter.ItemViewHolder(v);
        return holder;
    }
    
    public void bindView(final AccountSettingAdapter.ItemViewHolder holder, final int position) {
        String label = items.get(position);
        // A null or empty label clears the text and listener and skips the binding below.
        if (StringUtils.isEmpty(label)) {
            holder.label.setText("");
            holder.rootView.setOnClickListener(null);
            return;
        }
        
        holder.label.setText(label);
        holder.label.setTextColor(ThemeColors.colorBlack);
        // A fresh drawable is loaded, wrapped and tinted on every bind, using a color state list
        // built from colorActive and colorSelected.
        Drawable moreIcon = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_local_more)), 
            SkinStrings.createColorStateList(ThemeColors.colorActive, 
            ThemeColors.colorSelected));
        holder.moreIcon.setImageDrawable(moreIcon);
        // A non-clickable, disabled icon does not consume the touch, so a tap on it reaches the
        // row's click listener.
        holder.moreIcon.setClickable(false);
        holder.moreIcon.setEnabled(false);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after binding still
                // gets taps, with the position captured when the row was bound.
                if (listener != null)
                    listener.onItemClick(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }
    public void setListener(AccountSettingAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    /**
     * Looks up the label and icon views once per inflated row, so binds do not repeat
     * findViewById.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
         TextView label;
        ImageView moreIcon;
        public ItemViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.label = (TextView)  itemView.findViewById(R.id.tv_info_label);
            this.moreIcon = (ImageView) itemView.findViewById(R.id.vmore);
        }
    }
}
