/*
 * Shows a Deezer user's library menu as a list of titled rows and opens the matching sub-screen
 * when a row is tapped. onCreateView inflates the layout once, then runs initViews, bindListeners
 * and initData in that order, so the buttons and adapter exist before listeners are attached. The
 * entry to show is set through setEntry before the page resumes. onResume then requests that
 * entry's url through DeezerApi, shows whatever the call returns at once, and lets
 * EntryLoadCallback fill the list or retry later. Row taps are routed by matching the row id
 * against patterns for tracks, playlists, albums, artists and programs.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

/**
 *     Library
 *         Tracks
 *         Playlists
 *         Albums
 *         Artists
 *         Mixes
 *
 */
public class FragDeezerUserLibrary extends FragDeezerBase {
    /**
     * Header title. It is read only in initViews, so setTitleText must be called before the view
     * is first created to have any effect.
     */
    private String titleText = "";

    public void setTitleText(String text) {
        titleText = text;
    }

    View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;


    DeezerLibraryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so a fragment that comes back reuses its built views and
        // listeners instead of inflating again and binding twice.
        if (rootView == null) {
            rootView = inflater.inflate(com.galsaza.AudioCast.R.layout.frag_rhapsody_listview, null);

            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {

        headerView = rootView.findViewById(com.galsaza.AudioCast.R.id.vheader);
        headerView.setVisibility(View.VISIBLE);

        titleView = (TextView) rootView.findViewById(com.galsaza.AudioCast.R.id.vtitle);
        titleView.setText(titleText);

        backButton = (Button) rootView.findViewById(com.galsaza.AudioCast.R.id.vback);
        moreButton = (Button) rootView.findViewById(com.galsaza.AudioCast.R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        listView = (PTRListView) rootView.findViewById(com.galsaza.AudioCast.R.id.vlist);
        listView.getRefreshableView().setDivider(null);
        // The adapter must exist here because bindListeners, which runs next, attaches the row
        // click listener to it.
        adapter = new DeezerLibraryAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void initData() {

    }

    @Override
    public void bindListeners(){
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);


        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>(){

            @Override
            public void onItemClick(int position, List<DeezerEntry> dataList) {
                // Stops on a null list or a null row. The position is taken to be inside the list,
                // since the adapter passes its own row index.
                if(dataList == null || dataList.get(position) == null)
                    return;

                // The id is lower-cased, then matched anywhere against
                // "user.<digits>.library.<section>". For example, "x/user.123.library.albums"
                // takes the albums branch. An id that matches none of the five patterns does
                // nothing.
                DeezerEntry entry = dataList.get(position);

                //Tracks
                if(entry.id.toLowerCase().matches(".*user[.][0-9]+[.]library[.]tracks.*")){
                    // Each branch builds a new fragment, hands it the tapped entry so it can load
                    // that section, uses the upper-cased row title as its header, and adds it into
                    // the vfrag container.
                    FragDeezerRecommandationTracks tracksFrag = new FragDeezerRecommandationTracks();
                    tracksFrag.setShowHeader(true);
                    tracksFrag.setCurrentEntry(entry);
                    tracksFrag.setTitle(entry.title.toUpperCase());
                    tracksFrag.setEmptyText("");
                    addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, tracksFrag, true);

                //Playlists
                } else if(entry.id.toLowerCase().matches(".*user[.][0-9]+[.]library[.]playlists.*")){
                    FragDeezerPlaylists fragPlaylists = new FragDeezerPlaylists();
                    fragPlaylists.setEntry(entry);
                    fragPlaylists.setShowHeader(true);
                    fragPlaylists.setCompact(true);
                    fragPlaylists.setTitle(entry.title.toUpperCase());
                    fragPlaylists.setEmptyText("");
                    addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, fragPlaylists, true);

                //Albums
                } else if(entry.id.toLowerCase().matches(".*user[.][0-9]+[.]library[.]albums.*")){
                    FragDeezerAlbums fragAlbums = new FragDeezerAlbums();
                    fragAlbums.setHeaderVisible(true);
                    fragAlbums.setTitle(entry.title.toUpperCase());
                    fragAlbums.setEmptyMessage("");
                    fragAlbums.setAlbumEntry(entry);
                    addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, fragAlbums, true);

                //Artists
                } else if(entry.id.toLowerCase().matches(".*user[.][0-9]+[.]library[.]artists.*")){
                    FragDeezerArtists fragArtists = new FragDeezerArtists();
                    fragArtists.setHeaderVisible(true);
                    fragArtists.setTitle(entry.title.toUpperCase());
                    fragArtists.setEmptyMessage("");
                    fragArtists.setArtistEntry(entry);
                    addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, fragArtists, true);

                //Mixes
                } else if(entry.id.toLowerCase().matches(".*user[.][0-9]+[.]library[.]programs.*")){
                    // The mixes page has no header flag. Its footer text is what it shows when the
                    // first load comes back empty.
                    FragDeezerUserMixes fragMixes = new FragDeezerUserMixes();
                    fragMixes.setTitle(entry.title.toUpperCase());
                    fragMixes.setFooterText("");
                    fragMixes.setEntry(entry);
                    addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, fragMixes, true);
                }
            }
        });

    }

    /**
     * Both buttons share this listener and are told apart by identity. Back pops the fragment
     * stack through FragmentSwitcher, and more opens a new search page in the same container.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == backButton){
                FragmentSwitcher.popBackStack(getActivity());

            } else if(v == moreButton){
                FragDeezerSearch fragSearch = new FragDeezerSearch();
                addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, fragSearch, true);

            }
        }
    };

    /**
     * Entry whose url onResume loads. While it is null, the page never requests anything.
     */
    private DeezerEntry entry = null;
    public void setEntry(DeezerEntry de){
        // A null entry is ignored. An entry with the same url as the current one is also ignored,
        // so setting the same section again keeps the stored entry and any items it already holds.
        if(de == null){
            return;
        }
        if(entry != null && entry.url.equals(de.url)){
            return;
        }
        entry = de;
    }


    /**
     * Callback of the most recent load started by onResume.
     */
    EntryLoadCallback loadCallback = null;

    @Override
    public void onResume() {
        super.onResume();

        if(entry == null)
            return;

        // Loads only while the entry has no items. A page that comes back already filled skips the
        // request and the loading dialog.
        if( (entry.data == null || entry.data.items == null || entry.data.items.size() == 0)) {
            final String url = entry.url;

            // A new callback is built with the current url on each load, so its retry count starts
            // at zero.
            loadCallback = new EntryLoadCallback(url);

            // A 15000 ms timed loading dialog. onEntryLoaded closes it when items arrive, and
            // EntryLoadCallback closes it after repeated failures.
            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0,"deezer_Loading____"), true, 15000);
            // DeezerApi.request both returns an entry at once (which may be null) and reports
            // later through loadCallback. The returned entry is passed with useLocal true, so an
            // empty result here leaves the dialog open while the callback is pending.
            final DeezerEntry localEntry = DeezerApi.request(url, loadCallback);
            onEntryLoaded(localEntry,true);
        }
    }

    /**
     * Fills the list only when the entry has at least one item; that case replaces the adapter
     * list and closes the dialog. An empty or null result closes the dialog only when it came from
     * the callback (useLocal false).
     */
    private void onEntryLoaded(DeezerEntry deezerEntry, boolean useLocal) {
        if(deezerEntry != null && deezerEntry.data != null && deezerEntry.data.items != null
                && deezerEntry.data.items.size() != 0){

            List<DeezerEntry> entries = deezerEntry.data.items;

            adapter.setItems(entries);

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            return;

        }
        if(!useLocal){
            WAApplication.instance.toggleLoadingDialog(this.getActivity(), false, null);
        }
    }

    /**
     * Shows each entry's title in one text row. A null item list counts as zero rows.
     */
    class DeezerLibraryAdapter extends BaseItemAdapter {

        private LayoutInflater inflater = LayoutInflater.from(WAApplication.instance);


        List<DeezerEntry> items;

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stores the given list itself rather than a copy, then redraws.
         */
        public void setItems(List<DeezerEntry> items){
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            TextView text = null;
            // A recycled row carries its TextView in the tag, so findViewById runs only when a row
            // is first inflated.
            if(convertView == null){
                convertView = inflater.inflate(com.galsaza.AudioCast.R.layout.rhapsody_menu_item1, null);
                text = (TextView)convertView.findViewById(com.galsaza.AudioCast.R.id.tv_name);
                convertView.setTag(text);
            } else {
                text = (TextView)convertView.getTag();
            }

            text.setText(items.get(position).title);
            text.setTextColor(config.ThemeColors.colorText);

            // The click listener is replaced on every bind so it captures this row's current
            // position. It hands the whole items list to the listener set through
            // setOnItemClickListener.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null){
                        itemClickListener.onItemClick(position, items);
                    }
                }
            });
            return convertView;
        }

    }


    /**
     * Retries the same url after a failure. With failCount starting at 0, failures one to three
     * each re-request the url. The fourth failure logs, closes the loading dialog and calls
     * loginDeezer with no callback. A success resets the count and passes the entry to
     * onEntryLoaded as a callback result. A null success does nothing.
     */
    class EntryLoadCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        EntryLoadCallback(String url){
            this.url = url;
        }

        String url;
        private int failCount = 0;

        @Override
        public void onSuccess(DeezerEntry deezerEntry) {
            if(deezerEntry == null){
                return;
            }

            failCount = 0;
            onEntryLoaded(deezerEntry, false);
        }

        @Override
        public void onFailure(Throwable error) {

            failCount++;
            if(failCount <= 3){
                DeezerApi.request(url, this);

            } else {
                LogHelper.AppLogger.log("MUZO-UI","FragDeezerUserInfo中获取userEntry失败超过3次");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loginDeezer((FragDeezerBase.LoginCallback)null);
            }
        }
    }
}
