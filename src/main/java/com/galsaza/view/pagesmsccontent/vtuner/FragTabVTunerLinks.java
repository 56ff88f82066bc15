/*
 * A page that browses one directory. It lists the address of the item set on it, or the root
 * address when none was set, and fills the adapter when the browse returns. Tapping a "Dir" entry
 * pushes a new instance of this page for that entry, so deeper levels stack up. Tapping a station
 * plays a one-item queue. The preset button wraps the station's play address and metadata in a
 * preset item for the base dialog. Subclasses may override getListUrl and getPageTitle.
 */
package com.galsaza.view.pagesmsccontent.vtuner;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.vtuner.VTunerApi;
import com.galsaza.action.vtuner.VTunerSearchCallback;
import com.galsaza.adapter.vtuner.VTunerListAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A vTuner directory: its subdirectories open further pages, its stations play on the speaker.
 */
public class FragTabVTunerLinks extends FragTabRadioBase {
    /**
     * Null at the top level.
     */
    protected VTunerBaseItem vTunerItem;
    private VTunerListAdapter adapter;
    private TextView emptyView;

    /** The directory the page lists. */
    public void setVTunerItem(VTunerBaseItem item) {
        this.vTunerItem = item;
    }

    /** The address the page lists. */
    protected String getListUrl() {
        // With no item set, the root address; otherwise the entry's UrlDir.
        return vTunerItem == null ? VTunerApi.getRootUrl() : vTunerItem.UrlDir;
    }

    /** The title of the page. */
    protected String getPageTitle() {
        return vTunerItem == null ? "vTuner" : vTunerItem.Title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built and the list loaded only on first creation. A re-created view reuses
        // rootView and the items it already holds.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_vtuner_links, null);
            bindBackButton((Button) rootView.findViewById(R.id.vtuner_links_back));
            ((TextView) rootView.findViewById(R.id.vtuner_links_title)).setText(getPageTitle());
            emptyView = (TextView) rootView.findViewById(R.id.vtuner_links_empty);
            ListView list = (ListView) rootView.findViewById(R.id.vtuner_links_list);
            adapter = new VTunerListAdapter(getActivity());
            list.setAdapter(adapter);
            adapter.setOnItemClickListener(new VTunerListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, VTunerBaseItem item) {
                    // The item type is tested first, so a "Dir" entry opens a page even if it is a
                    // station instance. Items that are neither do nothing.
                    if (item.ItemType.equals("Dir")) {
                        FragTabVTunerLinks f = new FragTabVTunerLinks();
                        f.setVTunerItem(item);
                        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
                    } else if (item instanceof VTunerStationItem) {
                        play((VTunerStationItem) item);
                    }
                }
            });
            adapter.setOnPresetClickListener(new VTunerListAdapter.OnPresetClickListener() {
                @Override
                public void onPresetClick(int position, VTunerBaseItem item) {
                    // The item is treated as a station, and its converted info supplies the
                    // preset's title, art and play address.
                    AlbumInfo info = VTunerStationItem.covert2AlbumInfo((VTunerStationItem) item);
                    com.galsaza.model.PresetModeItem preset = new com.galsaza.model.PresetModeItem();
                    preset.activity = getActivity();
                    preset.parent = rootView;
                    preset.title = info.title;
                    preset.queueName = info.title;
                    preset.strImgUrl = info.albumArtURI;
                    preset.sourceType = "vTuner";
                    preset.Url = info.playUri;
                    preset.Metadata = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(info, true);
                    preset.isRadio = true;
                    showPresetDialog(preset);
                }
            });
            load();
        }
        return rootView;
    }

    private void load() {
        // The result replaces the adapter's items. The empty hint shows for an empty result and
        // for a failure.
        VTunerApi.browse(getListUrl(), new VTunerSearchCallback() {
            @Override
            public void onSuccess(List<VTunerBaseItem> lst) {
                adapter.setItems(lst);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(lst.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Throwable e) {
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The queue holds only this station, is named after it and starts at index 0.
     */
    private void play(VTunerStationItem station) {
        List<AlbumInfo> items = new ArrayList<AlbumInfo>();
        AlbumInfo info = VTunerStationItem.covert2AlbumInfo(station);
        items.add(info);
        SourceItemBase source = new SourceItemBase();
        source.Name = info.title;
        source.Source = "vTuner";
        source.SearchUrl = "";
        source.isRadio = true;
        PlaybackService.playList(source, items, 0);
        // Opens the now-playing panel unless the page is picking an alarm.
        onPlayStarted();
    }
}
