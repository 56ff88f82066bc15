/*
 * Builds a manual network-entry form from OtherNetworkItem rows and picks each row's layout from
 * the item id. Id 2 becomes a tappable row showing a label, a value and a "more" icon, and its
 * taps go to OnNetworkClickListener. Ids 1, 3 and 4 become editable text rows. A per-holder
 * TextWatcher copies every edit straight back into item.name, so the list given to setNetworks
 * always holds what the user has typed. Only id 4 gets a show/hide toggle, which onPasswordToggled
 * handles.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.model.OtherNetworkItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class OtherNetworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Text edits change these items in place, so the caller reads the entered values back from
     * this same list.
     */
    private List<OtherNetworkItem> networks = new ArrayList<>();
    private OnNetworkClickListener listener;

    public OtherNetworkAdapter(Context context) {
        this.context = context;
    }

    public void setNetworks(List<OtherNetworkItem> networks) {
        // Does not notify the RecyclerView; the caller must refresh after swapping the list.
        this.networks = networks;
    }

    public List<OtherNetworkItem> getNetworks() {
        return networks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 comes from id 2 and type 2 from ids 1, 3 and 4, as mapped in getItemViewType.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_other_network_type1, parent, false);
            return new NetworkViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_other_network_type2, parent, false);
            return new PasswordViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OtherNetworkItem item = networks.get(position);
        if (holder instanceof NetworkViewHolder) {
            final NetworkViewHolder holder1 = (NetworkViewHolder) holder;
            // The listener sits on the whole row and reports the item bound at this position.
            holder1.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNetworkClick(item);
                    }
                }
            });

            holder1.labelView.setText(item.label);
            holder1.valueView.setText(item.name);
            holder1.labelView.setTextColor(ThemeColors.colorBorder);
            if (item.id == 2) {
                holder1.moreIcon.setVisibility(View.VISIBLE);
            } else {
                holder1.moreIcon.setVisibility(View.GONE);
            }
        } else if (holder instanceof PasswordViewHolder) {
            final PasswordViewHolder holder1 = (PasswordViewHolder) holder;
            holder1.labelView.setText(item.label);
            // The watcher left on a recycled holder still points at the previous item. It has to
            // be removed before setText, or this item's text would be copied into that other
            // item's name.
            if (holder1.watcher != null) {
                holder1.passwordEdit.removeTextChangedListener(holder1.watcher);
            }
            // No watcher is attached at this moment, so loading the stored value does not write
            // back into the item.
            holder1.passwordEdit.setText(item.name);
            holder1.labelView.setTextColor(ThemeColors.colorBorder);
            // The new watcher captures this bind's item and copies the whole current text into
            // item.name on every change.
            holder1.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    item.name = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            holder1.passwordEdit.addTextChangedListener(holder1.watcher);

            // Only id 4 gets the show/hide toggle. Each bind starts it masked with the toggle off
            // until the toggle changes it.
            if (item.id == 4) {
                // The listener is cleared before setChecked(false), so resetting a recycled toggle
                // does not fire onPasswordToggled.
                holder1.showToggle.setOnCheckedChangeListener(null);
                holder1.showToggle.setChecked(false);
                holder1.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                holder1.showToggle.setVisibility(View.VISIBLE);
                // The toggle background is loaded by name, and its checked and unchecked states
                // are both tinted with colorMuted. If the result is null, the toggle keeps
                // whatever background it already had.
                Drawable stateDrawable = SkinStrings.wrapDrawable(SkinStrings.loadResourceDrawable(WAApplication.instance, 0, "select_icon_pwd_shower_ggmm"));
                Drawable tintedDrawable = SkinStrings.applyTint(stateDrawable, SkinStrings.getColorStateList(ThemeColors.colorMuted, ThemeColors.colorMuted));
                if (holder1.showToggle != null && tintedDrawable != null) {
                    holder1.showToggle.setBackground(tintedDrawable);
                }

                // The listener is attached only after the reset, so it reacts to user changes
                // alone.
                holder1.showToggle.setOnCheckedChangeListener((button, checked) -> onPasswordToggled(holder1, button, checked));
            } else {
                // Ids 1 and 3 use the visible-password variation, which shows the text in plain
                // form.
                holder1.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                holder1.showToggle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every user change of the toggle. It hides the soft keyboard, switches between masked
     * and plain input, then returns focus to the field.
     */
    private void onPasswordToggled(PasswordViewHolder holder, CompoundButton button, boolean checked) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(holder.passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (checked) {
            holder.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            holder.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        holder.passwordEdit.requestFocus();
        // Changing the input type can move the cursor, so the cursor is put back at the end of the
        // text. For the text "abc" the selection becomes 3.
        holder.passwordEdit.setSelection(holder.passwordEdit.getText().toString().length());
    }

    @Override
    public int getItemCount() {
        return networks == null ? 0 : networks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty or null list maps to type 0.
        if (networks == null || networks.size() == 0)
            return 0;

        OtherNetworkItem item = networks.get(position);
        // Example: ids 1, 3 and 4 map to type 2 (editable text row) and id 2 maps to type 1
        // (tappable row). Any other id maps to 0.
        switch (item.id) {
            case 1:
            case 3:
            case 4:
                return 2;
            case 2:
                return 1;
        }

        return 0;
    }

    public void setOnNetworkClickListener(OnNetworkClickListener listener) {
        this.listener = listener;
    }

    public interface OnNetworkClickListener {
        void onNetworkClick(OtherNetworkItem item);
    }

    public static class PasswordViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        RelativeLayout layout;
        EditText passwordEdit;
        ToggleButton showToggle;
        TextWatcher watcher;

        public PasswordViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_label_1);
            passwordEdit = itemView.findViewById(R.id.edit_password);
            showToggle = itemView.findViewById(R.id.toggle_btn_password);
            layout = itemView.findViewById(R.id.layout_1);
        }
    }

    public static class NetworkViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView labelView;
        TextView valueView;
        ImageView moreIcon;
        RelativeLayout layout;

        public NetworkViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            labelView = itemView.findViewById(R.id.tv_label_1);
            valueView = itemView.findViewById(R.id.tv_label_2);
            moreIcon = itemView.findViewById(R.id.iv_more);
            layout = itemView.findViewById(R.id.layout_1);
        }
    }
}
