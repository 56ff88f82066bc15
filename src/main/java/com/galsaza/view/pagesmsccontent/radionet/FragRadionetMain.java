/*
 * Builds the Discover list once: a podcasts row, then one row per browse category, each labelled
 * from a skin string. Tapping a row opens its page in the R.id.vfrag container through
 * FragmentSwitcher. The podcasts row opens FragPodcastsAll. A category row opens FragTypeSeeall
 * with a RadioItem built for that category. When a host fragment has been set, it is hidden after
 * each page opens.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragTypeSeeall;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Discover" tab of radio.net: podcasts and the browse categories (genres, topics, countries,
 * cities, languages); a category opens its A-Z / by-country page.
 */
public class FragRadionetMain extends FragTabRadioNetBase {
    /** Category ids, in the order of the rows after the podcasts row. */
    private static final String[] CATEGORY_IDS = {"genre", "topic", "country", "city", "language"};
    /**
     * Kept parallel to CATEGORY_IDS: key i labels list row i + 1 and pairs with id i, so the two
     * arrays must change together.
     */
    private static final String[] CATEGORY_KEYS = {"radionet_Genres", "radionet_Topics", "radionet_Countries",
            "radionet_Cities", "radionet_Languages"};

    private FragMain hostFragment;
    private ListView listView;

    public void setHostFragment(FragMain hostFragment) {
        this.hostFragment = hostFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and kept in rootView, so later calls reuse the same list and adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radionet_discover, null);
            listView = (ListView) rootView.findViewById(R.id.radionet_discover_list);
            List<String> rows = new ArrayList<String>();
            rows.add(SkinStrings.getString("radionet_Podcasts"));
            for (String key : CATEGORY_KEYS) {
                rows.add(SkinStrings.getString(key));
            }
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's shown label is passed on as the category title.
                    openRow(position, (String) parent.getItemAtPosition(position));
                }
            });
        }
        return rootView;
    }

    private void openRow(int position, String title) {
        if (position == 0) {
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, new FragPodcastsAll(), true);
        } else {
            RadioItem category = new RadioItem();
            // Row 0 is podcasts, so category rows are offset by one. For example, position 3 gives
            // CATEGORY_IDS[2], "country", which is used as both the id and the system name.
            category.id = CATEGORY_IDS[position - 1];
            category.api_systemEnglish = CATEGORY_IDS[position - 1];
            category.title = title;
            FragTypeSeeall frag = new FragTypeSeeall();
            frag.setCategory(CATEGORY_IDS[position - 1], category, title);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
        }
        // Hiding is skipped when no host was set, which leaves the host visible under the new
        // page.
        if (hostFragment != null) {
            FragmentSwitcher.hideFragment(getActivity(), hostFragment);
        }
    }
}
