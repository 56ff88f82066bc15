package com.galsaza.adapter.iheartradio;

import android.content.Context;

import com.galsaza.model.newiheartradio.IHeartSettingItem;
import com.zalsabex.SkinStrings;

import java.util.List;

/**
 * The rows of the iHeartRadio settings page: section titles (type 0) and rows (type 1) showing
 * their value. The explicit content row shows the state given by setCustomRadioState once set.
 */
public class IHeartRadioSettingsAdapter extends IHeartRadioBaseAdapter<IHeartSettingItem> {

    private String customRadioState;

    public IHeartRadioSettingsAdapter(Context context) {
        super(context);
    }

    /** The value ("On" or "Off") shown on the explicit content row. */
    public void setCustomRadioState(String state) {
        customRadioState = state;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type == 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }

    @Override
    protected String getTitle(IHeartSettingItem item) {
        return item.title;
    }

    @Override
    protected String getSubtitle(IHeartSettingItem item) {
        if (customRadioState != null && item.title != null
                && item.title.equals(SkinStrings.getString("iheartradio_Explicit_Content"))) {
            return customRadioState;
        }
        return item.value;
    }

    @Override
    protected String getImageUrl(IHeartSettingItem item) {
        return null;
    }
}
