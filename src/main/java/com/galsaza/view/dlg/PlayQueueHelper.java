package com.galsaza.view.dlg;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.adapter.PresetAdapter;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem;

/**
 * Popup listing the speaker's preset slots, titled with what is being saved. Tapping a slot tells
 * the listener which slot to store it in; the caller then reports the outcome with updatePreset or
 * resetPreset. Also holds the helpers that turn stored preset names into the names shown.
 */
public class PlayQueueHelper extends PopupWindow {

    /** Separates a preset's shown name from the suffix stored after it. */
    public static final String NAME_SUFFIX_SEPARATOR = "_#~";

    private final TextView titleView;
    private final PresetAdapter adapter;
    private PresetAdapter.OnPresetsChangedListener presetsChangedListener;

    public PlayQueueHelper(Context context) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(ThemeColors.colorContentBg);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(ThemeColors.colorOverlay);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        ListView listView = new ListView(context);
        adapter = new PresetAdapter(context);
        listView.setAdapter(adapter);
        box.addView(titleView);
        box.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(box);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(ThemeColors.colorContentBg));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (presetsChangedListener != null)
                    presetsChangedListener.onPresetsChanged(position, adapter.getPresets());
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(getPresetName(title));
    }

    public void setPresets(List<KeyMappingItem> presets) {
        adapter.setPresets(presets);
    }

    public void setOnPresetsChangedListener(PresetAdapter.OnPresetsChangedListener listener) {
        this.presetsChangedListener = listener;
    }

    /**
     * The slot now holds the new preset: redraw it and close the popup.
     */
    public void updatePreset(KeyMappingItem preset) {
        adapter.notifyDataSetChanged();
        dismiss();
    }

    /**
     * Saving failed and the slot was emptied: redraw the list so it shows as empty.
     */
    public void resetPreset(KeyMappingItem preset, int position) {
        adapter.notifyDataSetChanged();
    }

    /**
     * The preset that was overwritten, by its old name and image: redraw the list without it.
     */
    public void refreshOldPreset(String oldName, String oldImage) {
        adapter.notifyDataSetChanged();
    }

    /**
     * The shown part of a stored preset name: what comes before the suffix separator; "" for null.
     */
    public static String getPresetName(String fullName) {
        if (fullName == null)
            return "";
        int cut = fullName.indexOf(NAME_SUFFIX_SEPARATOR);
        return cut < 0 ? fullName : fullName.substring(0, cut);
    }

    /**
     * The first count presets (all of them when there are fewer); the device shows only that many.
     */
    public static List<KeyMappingItem> limitPresets(List<KeyMappingItem> presets, int count) {
        List<KeyMappingItem> result = new ArrayList<KeyMappingItem>();
        if (presets == null)
            return result;
        for (int i = 0; i < presets.size() && i < count; i++)
            result.add(presets.get(i));
        return result;
    }
}
