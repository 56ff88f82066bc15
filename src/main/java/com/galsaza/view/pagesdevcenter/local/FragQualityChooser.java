/*
 * Shows each EQuality value as one row of a plain ListView and ticks the one equal to
 * QualitySettings.currentQuality. A tap stores the tapped value there and rebuilds the list so the
 * tick moves. Row positions follow EQuality.values() order, and both fill and the click handler
 * rely on that.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.teleal.cling.support.playqueue.callback.model.EQuality;
import org.teleal.cling.support.playqueue.callback.util.QualitySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the streaming qualities and makes the tapped one the quality that new play queues are
 * sent with; the current one is ticked.
 */
public class FragQualityChooser extends Fragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setClickable(true);
        fill();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes values() directly because fill adds one row per value in
                // the same order; tapping the third row, for example, stores values()[2].
                QualitySettings.currentQuality = EQuality.values()[position];
                fill();
            }
        });
        return listView;
    }

    /**
     * Builds the rows from scratch and sets a new adapter instead of notifying the old one. It
     * runs once at creation and again after each tap.
     */
    private void fill() {
        List<String> rows = new ArrayList<>();
        for (EQuality q : EQuality.values()) {
            rows.add(q.name() + (q == QualitySettings.currentQuality ? "  \u2713" : ""));
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
