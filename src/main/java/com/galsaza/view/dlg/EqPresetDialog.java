package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesdevcenter.equalizersettings.EqPreset;

import java.util.ArrayList;
import java.util.List;

/**
 * Pick list of a speaker's EQ presets, with the current one checked. A tap closes the dialog and
 * tells the listener the position of the chosen preset.
 */
public class EqPresetDialog extends Dialog {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /** The id of the preset that getDefaultItem returns. */
    static final String DEFAULT_PRESET_ID = "0";

    private final List<EqPreset> items;
    private final ListView listView;
    private OnItemSelectedListener listener;

    public EqPresetDialog(Context context, List<EqPreset> presets) {
        super(context, R.style.CustomDialog);
        this.items = presets == null ? new ArrayList<EqPreset>() : presets;
        List<String> names = new ArrayList<String>();
        for (EqPreset preset : items)
            names.add(preset.name);
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, names));
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null)
                    listener.onItemSelected(position);
            }
        });
    }

    public List<EqPreset> getItems() {
        return items;
    }

    /**
     * Checks the preset with this id.
     */
    public void setSelectedId(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id != null && items.get(i).id.equals(id))
                listView.setItemChecked(i, true);
        }
    }

    /**
     * The preset a reset returns to (id "0"); the first one when there is none with that id, null
     * for an empty list.
     */
    public EqPreset getDefaultItem() {
        for (EqPreset preset : items) {
            if (DEFAULT_PRESET_ID.equals(preset.id))
                return preset;
        }
        return items.isEmpty() ? null : items.get(0);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
