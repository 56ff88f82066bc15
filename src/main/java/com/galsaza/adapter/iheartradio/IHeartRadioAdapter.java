package com.galsaza.adapter.iheartradio;

import androidx.fragment.app.Fragment;

import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioStationGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations of a "Perfect For" activity: the stations of all its groups in order, each showing
 * the title of its group.
 */
public class IHeartRadioAdapter extends IHeartRadioBaseAdapter<IHeartRadioItem> {

    private final List<String> groupTitles = new ArrayList<String>();

    public IHeartRadioAdapter(Fragment fragment) {
        super(fragment.getActivity());
    }

    /** Shows the stations of the groups (null for none). */
    public void setData(List<IHeartRadioStationGroup> groups) {
        groupTitles.clear();
        if (groups == null) {
            setItems(null);
            return;
        }
        List<IHeartRadioItem> stations = new ArrayList<IHeartRadioItem>();
        for (IHeartRadioStationGroup group : groups) {
            for (IHeartRadioItem item : group.items) {
                stations.add(item);
                groupTitles.add(group.title);
            }
        }
        setItems(stations);
    }

    @Override
    protected String getTitle(IHeartRadioItem item) {
        return item.name;
    }

    @Override
    protected String getSubtitle(IHeartRadioItem item) {
        int index = items.indexOf(item);
        return index >= 0 && index < groupTitles.size() ? groupTitles.get(index) : item.description;
    }

    @Override
    protected String getImageUrl(IHeartRadioItem item) {
        return item.imageUrl;
    }
}
