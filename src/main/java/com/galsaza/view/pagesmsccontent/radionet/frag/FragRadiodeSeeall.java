/*
 * Shows the playlists of one account as a list grouped under letter sections, with a floating
 * section header that follows the scroll, and lets the user open a playlist, add tracks to one, or
 * create a new one. Views are built once in onCreateView, and the playlists are fetched only after
 * the enter animation ends. PlaylistsLoadCallback tags each playlist with a section, sorts the
 * list with SectionComparator and hands it to the adapter. The scroll listener and
 * refreshEmptyState read the shared playlists field through getSectionForPosition and
 * getPositionForSection, so that field must hold the same sorted list the adapter shows. Creating
 * a playlist goes through an input dialog and AddPlaylistCallback, which shows the new entry at
 * once and then reloads the full list. Adding tracks depends on addMode and pops this page off the
 * back stack on success.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.PlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyPlaylistTracks;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodySearch;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * rootView, handler and the loading, empty-view and page helpers used below come from the
 * FragTabRadioNetBase superclass chain.
 */
public class FragRadiodeSeeall extends FragTabRadioNetBase {

    /**
     * Created on first use and reused for the first load and for every reload after a playlist is
     * created.
     */
    PlaylistsLoadCallback loadCallback;

    private ListView listView;

    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    private TextView catalogTitleView;
    private TextView createPlaylistView;

    private LinearLayout titleLayout;
    private SectionComparator sectionComparator;
    private PlaylistAdapter adapter;

    private List<Playlist> playlists;
    /**
     * Starts at -1, which no visible position equals, so the first onScroll call always sets the
     * header text.
     */
    private int lastFirstVisibleItem = -1;

    /**
     * Track added by a row click in add mode 1; such clicks do nothing while it is null.
     */
    private RhapsodyTrack selectedPlaylist = null;
    /**
     * Tracks added by a row click in add mode 2; a null or empty list makes those clicks do
     * nothing.
     */
    private List<RhapsodyTrack> selectedPlaylistItems = null;

    private int addMode = 0; // 0: open the playlist, 1: add one track to it, 2: add several tracks to it

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives when the page comes back from the back stack, so views, listeners and
        // data are set up only on the first call. initViews must run before bindListeners because
        // the listeners are attached to the views it looks up.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_seeall, null);
            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initData() {

    }

    /**
     * Tells the clicked view apart by identity with the fields filled in initViews, so it only
     * matches once those fields are set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                // switch to search
                FragRhapsodySearch f = new FragRhapsodySearch();
                FragTabRadioNetBase.replaceFragment(getActivity(), R.id.vfrag, f, true);
            } else if (v == createPlaylistView) {
                showCreatePlaylistDialog();
            }

        }
    };

    /**
     * Initialize views
     */
    @Override
    public void initViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        titleView.setText(SkinStrings.get("radionet_Playlists").toUpperCase());
        createPlaylistView = (TextView) rootView.findViewById(R.id.create_new_playlist);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
        // The floating section header stays gone until data arrives; refreshEmptyState and the
        // load callback then make it visible or invisible.
        titleLayout.setVisibility(View.GONE);
        catalogTitleView = (TextView) rootView.findViewById(R.id.title_layout_catalog);

        // Shared by the first load and by AddPlaylistCallback, so both order sections the same
        // way.
        sectionComparator = new SectionComparator();

        // On first creation playlists is still null. Rows arrive later through adapter.setPlaylists.
        adapter = new PlaylistAdapter(getActivity(), playlists);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        createPlaylistView.setText(SkinStrings.get("radionet_Create_New_Playlist"));

    }

    /**
     * Bind listener
     */
    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        createPlaylistView.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // No header views are added to this list, so index is the adapter position.
                Playlist playlist = adapter.getItem(index);
                AppLogger.log("APP-UI", "FragRhapsodyMyPlaylists playlistId:" + playlist.id + "   " + playlist.name);

                // Mode 0 opens the playlist's tracks page in edit mode; modes 1 and 2 add tracks
                // to the clicked playlist instead, and any other value ignores the click.
                if (addMode == 0 ) {
                    FragRhapsodyPlaylistTracks fragment = new FragRhapsodyPlaylistTracks();
                    fragment.setPlaylist(playlist);
                    fragment.setEditMode(true);
                    FragTabRadioNetBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                } else if (addMode == 1 ) {
                    if (selectedPlaylist == null)
                        return;

                    addItemToPlaylist(selectedPlaylist, playlist);

                } else if (addMode == 2 ) {
                    if (selectedPlaylistItems == null || selectedPlaylistItems.size() == 0)
                        return;

                    addItemsToPlaylist(selectedPlaylistItems, playlist);

                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Both section helpers return -1 on an empty list, so scrolling before data
                // arrives, or with no playlists, changes nothing.
                if (playlists == null || playlists.size() == 0) {
                    return;
                }

                // Sections are handled as character codes: a playlist in section "B" gives 66, and
                // getPositionForSection(66) gives the first row of that section in the sorted
                // list.
                int section = getSectionForPosition(firstVisibleItem);
                int nextSection = getSectionForPosition(firstVisibleItem + 1);
                // When the next row is past the end, nextSection is -1 and so is nextSecPosition,
                // which never equals firstVisibleItem + 1, so the last row never pushes the
                // header.
                int nextSecPosition = getPositionForSection(nextSection);

                // Only when the top row changes is the header put back at its resting place and
                // given the current section's letter, read from that section's first row.
                if (firstVisibleItem != lastFirstVisibleItem) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                    params.topMargin = 0;
                    titleLayout.setLayoutParams(params);

                    int curSecPosition = getPositionForSection(section);
                    Playlist track = playlists.get(curSecPosition);
                    catalogTitleView.setText(track.getSection());

                }
                // push the floating section header up when the next section reaches it
                if (nextSecPosition == firstVisibleItem + 1) {
                    View childView = view.getChildAt(0);
                    if (childView != null) {
                        // Here the top row is the last one of its section, so once its bottom edge
                        // rises above the header's height the header moves up by the difference:
                        // height 40 and bottom 25 give a top margin of -15.
                        int titleHeight = titleLayout.getHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                        if (bottom < titleHeight) {
                            float pushedDistance = bottom - titleHeight;
                            params.topMargin = (int) pushedDistance;
                            titleLayout.setLayoutParams(params);
                        } else {
                            // Skipping setLayoutParams when the margin is already 0 avoids a new
                            // layout request on every scroll event.
                            if (params.topMargin != 0) {
                                params.topMargin = 0;
                                titleLayout.setLayoutParams(params);
                            }
                        }
                    }
                }

                lastFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

    }

    InputDialog createDialog = null;

    private void showCreatePlaylistDialog() {
        // Only one create dialog is kept: one still showing from an earlier tap is closed before a
        // new one replaces it.
        if (createDialog != null && createDialog.isShowing()) {
            createDialog.dismiss();
            createDialog = null;
        }

        createDialog = new InputDialog(getActivity(), R.style.CustomDialog);

        createDialog.setTitle(SkinStrings.get("radionet_Create_New_Playlist"));
        createDialog.setMessage(SkinStrings.get("Enter a name for this playlist"));
        createDialog.setCancelButton(SkinStrings.get("radionet_Cancel"), ThemeColors.colorPrimary);
        createDialog.setConfirmButton(SkinStrings.get("radionet_Confirm"), ThemeColors.colorPrimary);
        // Not cancelable, so the dialog closes only through its two buttons, and both handlers
        // dismiss it, which also hides the keyboard.
        createDialog.setCancelable(false);

        createDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dialog is read through the field when it is dismissed, to find the input
                // whose window token hides the keyboard.
                hideSoftKeyboard(createDialog.inputText);
            }
        });

        createDialog.setInputDialogListener(new InputDialog.InputDialogListener() {

            @Override
            public void onConfirm(String input) {
                // The dialog is dismissed before the input is checked, so an empty name closes it
                // without creating anything.
                createDialog.dismiss();
                if (StringUtils.isEmpty(input))
                    return;

                createPlaylist(input);
            }

            @Override
            public void onCancel() {
                createDialog.dismiss();
            }
        });

        createDialog.setInputTextWatcher(new InputDialog.InputTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, Button btn) {

                // Keeps the confirm button disabled and dark gray while the field is empty, and
                // enables it in the highlight colour once any text is typed.
                if (text.length() <= 0 ) {
                    btn.setTextColor(WAApplication.instance.getResources().getColor(
                            R.color.dark_gray));
                    btn.setEnabled(false);
                } else {
                    btn.setTextColor(WAApplication.instance.getResources().getColor(
                            R.color.rhapsody_sign_up));
                    btn.setEnabled(true);
                }

            }
        });

        createDialog.show();

    }

    /**
     * Uses the fragment's activity to get the input method service.
     */
    protected void hideSoftKeyboard(EditText input) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    AddPlaylistCallback playlistAddCallback = null;

    /** The account whose playlists the page lists and changes. */
    private String sourceId = "";

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    private void createPlaylist(String name) {
        // Checked here as well as in the dialog, so no empty name reaches the service.
        if (StringUtils.isEmpty(name)) {
            return;
        }
        // One callback object is made on first use and reused for every later creation.
        if (playlistAddCallback == null) {
            playlistAddCallback = new AddPlaylistCallback();
        }

        PlaylistService.createPlaylist(sourceId, name, playlistAddCallback);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        showLoading(SkinStrings.get("radionet_Loading____"), true, 5000L);
        // The fetch is posted through the handler to run 150 ms later instead of running at once,
        // after the loading indicator is shown.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (loadCallback == null) {
                    loadCallback = new PlaylistsLoadCallback();
                }
                // The result arrives in PlaylistsLoadCallback.onPlaylistsLoaded, the same path the
                // reload after a creation takes.
                PlaylistService.getPlaylists(sourceId, loadCallback, true);
            }
        }, 150);

    }

    /**
     * Shows either the empty view or the floating header for the given list, and sets the header
     * to the section of the top visible row; both callers set the playlists field and call
     * adapter.setPlaylists before calling this.
     */
    private void refreshEmptyState(List<Playlist> playlists) {
        // The section is read before the empty check; an empty list gives -1, which is not used.
        // Until the list is laid out again its first visible position is the old list's, which may
        // lie past the end of a shorter new list, so it is taken no further than the last row.
        int section = getSectionForPosition(Math.min(listView.getFirstVisiblePosition(), adapter.getCount() - 1));

        if (playlists == null || playlists.size() == 0) {
            titleLayout.setVisibility(View.INVISIBLE);
            showEmptyView(rootView, true, SkinStrings.get("radionet_Create_playlists_to_play"));
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            showEmptyView(rootView, false, null);
            // Maps the section code back to its first row, so the header shows that row's section
            // letter.
            catalogTitleView.setText(playlists.get(getPositionForSection(section)).getSection());
        }
    }

    /**
     * Tags each playlist with the upper-case first character of its sort string from
     * CharacterSorter when that is A to Z, and "#" otherwise: "rock" gives "R" and "90s" gives
     * "#". The playlists are changed in place and collected in a new list in the same order, so
     * the caller sorts afterwards.
     */
    private List<Playlist> buildSectionLetters(List<Playlist> list) {
        List<Playlist> out = new ArrayList<Playlist>();
        for (int i = 0; i < list.size(); i++) {
            Playlist track = list.get(i);
            String pinyin = CharacterSorter.getInstance().toSortString(list.get(i).name);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                track.setSection(sortString.toUpperCase());
            } else {
                track.setSection("#");
            }
            out.add(track);
        }

        return out;
    }

    /**
     * Returns the character code of the row's section letter, so "A" gives 65, or -1 when there is
     * no list or the position lies outside it.
     */
    public int getSectionForPosition(int position) {
        if (playlists == null || playlists.size() == 0)
            return -1;

        if (position < 0 || position >= playlists.size()) {
            return -1;
        }
        return playlists.get(position).getSection().charAt(0);

    }

    /**
     * Linear scan for the first playlist whose section starts with the given character code; on
     * the sorted list that is the first row of the section. Gives -1 when nothing matches, which
     * includes a section of -1.
     */
    public int getPositionForSection(int section) {
        if (playlists == null || playlists.size() == 0)
            return -1;

        for (int i = 0; i < playlists.size(); i++) {
            String sortTracks = playlists.get(i).getSection().toUpperCase();

            char firstChar = sortTracks.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Receives playlist loads both after the enter animation and after a playlist is created.
     */
    class PlaylistsLoadCallback implements RhapsodyCallbacks.ListCallback<Playlist> {

        @Override
        public void onPlaylistsLoaded(List<Playlist> items) {

            // An empty result only shows the empty view and hides the header, then returns; the
            // playlists field and the adapter keep what they held.
            if (items == null || items.size() == 0) {
                titleLayout.setVisibility(View.INVISIBLE);
                showEmptyView(rootView, true, SkinStrings.get("radionet_Create_playlists_to_play"));
                return;
            }

            titleLayout.setVisibility(View.VISIBLE);
            showEmptyView(rootView, false, null);

            // playlists must be replaced before refreshEmptyState runs, because the section
            // helpers it calls read this field, and the adapter gets the same sorted list so that
            // rows and sections line up.
            playlists = buildSectionLetters(items);
            // Collections.sort is stable, so playlists within one section keep the order the
            // service returned.
            Collections.sort(playlists, sectionComparator);
            adapter.setPlaylists(playlists);

            refreshEmptyState(playlists);

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        @Override
        public void onPlaylistsLoadFailed(Throwable error) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

    }

    /**
     * Orders playlists by section only: "@" first, "#" last and letters in between by
     * String.compareTo, so sections B, #, A sort to A, B, #; equal sections compare as 0.
     */
    private class SectionComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSections((Playlist) lhs, (Playlist) rhs);
        }

        public int compareSections(Playlist lhs, Playlist rhs) {
            if (lhs.getSection().equals(rhs.getSection())) {
                return 0;
            } else if (lhs.getSection().equals("@") || rhs.getSection().equals("#")) {
                return -1;
            } else if (lhs.getSection().equals("#") || rhs.getSection().equals("@")) {
                return 1;
            } else {
                String leftStr = lhs.getSection();
                String rightStr = rhs.getSection();

                return leftStr.compareTo(rightStr);
            }
        }

    }

    /**
     * Receives the result of createPlaylist; a null item is ignored.
     */
    class AddPlaylistCallback implements RhapsodyCallbacks.ItemCallback<Playlist> {

        @Override
        public void onPlaylistAdded(Playlist item) {

            if (item == null)
                return;

            // A playlist created before any load has filled the field starts a new list.
            if (playlists == null) {
                playlists = new ArrayList<Playlist>();
            }
            // The new playlist is shown at once: it is appended, every playlist is tagged again,
            // the list is sorted and handed to the adapter.
            playlists.add(item);
            playlists = buildSectionLetters(playlists);

            Collections.sort(playlists, sectionComparator);
            adapter.setPlaylists(playlists);

            refreshEmptyState(playlists);

            if (loadCallback == null) {
                loadCallback = new PlaylistsLoadCallback();
            }

            // Afterwards the full list is reloaded from the service through loadCallback, whose
            // result replaces this local one.
            PlaylistService.getPlaylists(sourceId, loadCallback, false);

        }

        /**
         * A failed creation is ignored: no message is shown and the list stays as it was.
         */
        @Override
        public void onPlaylistAddFailed(Throwable error) {

        }
    }

    private void addItemToPlaylist(final RhapsodyTrack item, final Playlist playList) {
        // Shows the loading dialog and schedules its dismissal after 5000 ms, so it goes away even
        // if the service never calls back; both callbacks below also dismiss it.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("radionet_Add____"));

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));
            }
        }, 5000);

        // On success shows a toast built from the format string with the track and playlist names,
        // then leaves this page; on error shows a failure toast and stays, so another playlist can
        // be chosen.
        PlaylistService.addTrackToPlaylist(sourceId, item.id, playList.id, new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                String added = String.format(SkinStrings.get("radionet___added_to__"), item.name, playList.name);

                WAApplication.instance.showToast(
                        getActivity(), true, added);

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));

                FragmentSwitcher.popBackStack(getActivity());
            }

            @Override
            public void onError(Exception error) {
                String added = SkinStrings.get("radionet_Add_Failedy");

                WAApplication.instance.showToast(
                        getActivity(), true, added);

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));
            }
        });

    }

    /**
     * Reads the target playlist's current tracks first, then sends them together with the new ones
     * through addItemsToPlaylistAndRefresh, under the same 5000 ms loading-dialog limit as
     * addItemToPlaylist.
     */
    private void addItemsToPlaylist(final List<RhapsodyTrack> items, final Playlist playList) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("radionet_Add____"));

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));
            }
        }, 5000);

        PlaylistService.getPlaylistTracks(playList.id, new RhapsodyCallbacks.ListCallback<RhapsodyTrack>() {

            // If the current tracks cannot be read, nothing is added, a failure toast is shown and
            // the page stays.
            @Override
            public void onPlaylistsLoadFailed(Throwable error) {
                String added = SkinStrings.get("radionet_Add_Failedy");
                WAApplication.instance.showToast(
                        getActivity(), true, added);

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));
            }

            @Override
            public void onPlaylistsLoaded(List<RhapsodyTrack> tracks) {
                // When the playlist has no tracks, or none come back, only the selected tracks are
                // sent.
                List<RhapsodyTrack> allTracks = new ArrayList<RhapsodyTrack>(items);
                if ( tracks != null && tracks.size() != 0) {
                    // This appends the playlist's existing tracks after the new ones in a copy
                    // of the caller's list, so selectedPlaylistItems stays as selected. The
                    // combined list is then sent in one call.
                    allTracks.addAll(tracks);
                }

                addItemsToPlaylistAndRefresh(allTracks, playList);
            }
        }, false);

    }

    /**
     * Last step of adding several tracks: on success the loading dialog is dismissed and the page
     * is popped with no toast; on error a failure toast is shown and the page stays.
     */
    private void addItemsToPlaylistAndRefresh(final List<RhapsodyTrack> items, final Playlist playList) {

        PlaylistService.addTracksToPlaylist(sourceId, items, playList.id, new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));

                FragmentSwitcher.popBackStack(getActivity());
            }

            @Override
            public void onError(Exception error) {
                String added = SkinStrings.get("radionet_Add_Failedy");

                WAApplication.instance.showToast(
                        getActivity(), true, added);

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, SkinStrings.get("radionet_Add____"));
            }
        });

    }

}
