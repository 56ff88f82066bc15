package com.galsaza.view.pagesmsccontent;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * Base of the pages that list saved tracks (the favourites): a plain list with an empty view, a
 * back button, and a "more" menu per track built on the options menu of FragTabMoreDlgShower, whose
 * first entry removes the track from the list.
 */
public class FragTabFavoriteBase extends FragTabBackBase {

    /**
     * The list and the track the "more" menu was opened on.
     */
    public static class MoreMenuData {
        public List<AlbumInfo> albumList;
        public AlbumInfo albumInfo;
    }

    /** The page's list; a plain ListView rather than the pull-to-refresh one. */
    protected ListView listView = null;
    protected MoreMenuData moreMenuData = new MoreMenuData();

    /**
     * Hook: refresh the page's buttons after the list changed.
     */
    public void updateControls() {
    }

    /**
     * Hook: a track was removed through the "more" menu.
     */
    public void onItemDeleted() {
    }

    public void initBackButton(Button backButton) {
        if (backButton == null)
            return;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
    }

    /**
     * Opens the now-playing panel.
     */
    public void showPlayView() {
        FragMenuContentCT.switchPanel(getActivity(), true);
    }

    /**
     * Records the track the menu is for and hands the list to the options menu.
     */
    public void setMoreMenuData(List<AlbumInfo> list, int position) {
        moreMenuData.albumList = list;
        moreMenuData.albumInfo = list.get(position);
        showTrackList(list, position);
    }

    /** The first entry of the menu removes the track. */
    public void setDeleteOptionVisible(boolean visible) {
        setFirstOptionVisible(visible);
    }

    public void setAddToPlaylistVisible(boolean visible) {
        setOptionFourVisible(visible);
    }

    /** The preset entry is the menu's eighth. */
    public void setAddToPresetVisible(boolean visible) {
        setOptionVisible(8, visible);
    }

    /**
     * Brings the entries up to date with the track (no "add" for a track already saved).
     */
    public void prepareMoreMenu() {
        refreshAddVisibility();
    }

    public void showMoreMenu(ListView anchor) {
        showOptionsDialog(anchor);
    }

    @Override
    public void addToFavorites() {
        super.addToFavorites();
        onItemDeleted();
    }
}
