/*
 * Draws the slide menu with the shared iHeartRadio row: the entry's value is the title, there is
 * no subtitle or cover, and the row whose value equals selectedValue is marked selected.
 */
package com.galsaza.adapter.iheartradio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.model.newiheartradio.IHeartMenuItem;

import java.util.List;

/**
 * The entries of the iHeartRadio slide menu; the entry whose text is the selected value is shown
 * selected.
 */
public class MenuAdapter extends IHeartRadioBaseAdapter<IHeartMenuItem> {

    private String selectedValue;

    public MenuAdapter(Context context) {
        super(context);
    }

    public void setSelectedValue(String value) {
        // Does not redraw; the mark moves on the next getView.
        selectedValue = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        IHeartMenuItem item = getItem(position);
        // Set on every bind so a recycled row drops another entry's mark; an entry with a null
        // value is never selected.
        view.setSelected(item.value != null && item.value.equals(selectedValue));
        return view;
    }

    @Override
    protected String getTitle(IHeartMenuItem item) {
        return item.value;
    }

    @Override
    protected String getSubtitle(IHeartMenuItem item) {
        return "";
    }

    @Override
    protected String getImageUrl(IHeartMenuItem item) {
        // Null makes the base row hide the cover.
        return null;
    }
}
