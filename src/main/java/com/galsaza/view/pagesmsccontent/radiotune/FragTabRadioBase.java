package com.galsaza.view.pagesmsccontent.radiotune;

import android.view.View;
import android.widget.Button;

import com.galsaza.model.PresetModeItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

/**
 * The base of the radio pages (TuneIn, radio.net, vTuner, Douban, QingTing, QQ FM, Pandora): the
 * now-playing panel, presets, the empty hint and leaving the page.
 */
public class FragTabRadioBase extends FragTabBackBase {

    /** Opens the now-playing panel. */
    public void showPlayView() {
        FragMenuContentCT.switchPanel(getActivity(), true);
    }

    /** Playback was started from this page: the now-playing panel opens (not when picking an alarm). */
    protected void onPlayStarted() {
        if (!alarmMode) {
            showPlayView();
        }
    }

    /** Offers to save item as a preset of the speaker. */
    protected void showPresetDialog(PresetModeItem item) {
        new PubPresetFuc().addPreset(item);
    }

    /** Shows or hides the page's empty hint. */
    protected void showEmptyView(boolean show) {
        setEmptyVisible(rootView, show);
    }

    /** Leaves the page, as goBack() does. */
    protected void onBack() {
        goBack();
    }

    /** Makes the button leave the page. */
    protected void bindBackButton(Button button) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }
}
