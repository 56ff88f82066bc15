/*
 * The page's views are built in code. onCreateView adds optional status-bar padding, an optional
 * back button and a list bound to albumTitles. onViewCreated then asks for the first page of 20
 * albums. The answer clears and refills albumIds and albumTitles together, so a row's position
 * indexes both lists, and then tells the adapter. A tap opens the album detail for the id at the
 * tapped position.
 */
package com.jaltalor.platform.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaltalor.platform.JaltalorPlatform;
import com.jaltalor.platform.sdk.AlbumCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's music page: a list of the service's albums (GET albums/list, answered with "albums",
 * each with "id" and "album_title"). Tapping an album hands it to the platform's album detail
 * callback.
 */
public class JaltalorMusicFragment extends Fragment {

    /**
     * What the page shows around the list: a back button, room for the status bar, and an
     * entrance to the player.
     */
    public static class PageConfig {
        /**
         * All three flags default to true, so an untouched config shows everything.
         */
        private boolean showBackBtn = true;
        private boolean showStateBar = true;
        private boolean showPlayEntrance = true;

        public void setShowBackBtn(boolean show) {
            showBackBtn = show;
        }

        public void setShowStateBar(boolean show) {
            showStateBar = show;
        }

        public void setShowPlayEntrance(boolean show) {
            showPlayEntrance = show;
        }

        public boolean isShowBackBtn() {
            return showBackBtn;
        }

        public boolean isShowStateBar() {
            return showStateBar;
        }

        public boolean isShowPlayEntrance() {
            return showPlayEntrance;
        }
    }

    /**
     * getInstance replaces this when it is given a config; otherwise the defaults stay.
     */
    private PageConfig config = new PageConfig();
    /**
     * Parallel to albumTitles: index i in both describes the same album. One loop fills both lists
     * to keep them that way.
     */
    private final List<String> albumIds = new ArrayList<>();
    private final List<String> albumTitles = new ArrayList<>();
    /**
     * Set in onCreateView; the answer handler checks it for null before notifying.
     */
    private ArrayAdapter<String> adapter;

    public static JaltalorMusicFragment getInstance(PageConfig config) {
        JaltalorMusicFragment fragment = new JaltalorMusicFragment();
        // A null config keeps the defaults.
        if (config != null) {
            fragment.config = config;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Looks up the platform's status_bar_height dimen by name. When it is not found the id is
        // 0 and no padding is added.
        if (config.isShowStateBar()) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                root.setPadding(0, getResources().getDimensionPixelSize(id), 0, 0);
            }
        }
        if (config.isShowBackBtn()) {
            Button back = new Button(getContext());
            back.setText("Back");
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity is null once the fragment is detached, so a tap then does
                    // nothing.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            root.addView(back);
        }
        ListView listView = new ListView(getContext());
        // The adapter wraps albumTitles itself, so refilling that list and calling
        // notifyDataSetChanged updates the rows.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, albumTitles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes albumIds because both lists are filled together.
                JaltalorPlatform.openAlbumDetail(getActivity(), new AlbumCore(albumIds.get(position)));
            }
        });
        // A height of 0 with weight 1 gives the list all the space left below the back button.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view requests again, so returning to the page reloads the list.
        loadAlbums();
    }

    private void loadAlbums() {
        Map<String, String> params = new TreeMap<>();
        // Only page 1, with 20 albums, is asked for; no later page is fetched here.
        params.put("page", "1");
        params.put("count", "20");
        JaltalorPlatform.requestJson("/albums/list", params, new JaltalorPlatform.JsonAnswer() {
            @Override
            public void onAnswer(JsonObject answer) {
                // Cleared first, so a repeated load replaces the list instead of adding to it.
                albumIds.clear();
                albumTitles.clear();
                // A missing albums key gives an empty list.
                JsonArray albums = answer.has("albums") ? answer.getAsJsonArray("albums") : new JsonArray();
                for (JsonElement element : albums) {
                    JsonObject album = element.getAsJsonObject();
                    albumIds.add(album.get("id").getAsString());
                    // A missing title becomes empty row text, which keeps both lists the same
                    // length.
                    albumTitles.add(album.has("album_title") ? album.get("album_title").getAsString() : "");
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failure is only printed; the list keeps what it showed.
                e.printStackTrace();
            }
        });
    }
}
