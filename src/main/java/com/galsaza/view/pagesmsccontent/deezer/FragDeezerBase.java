/*
 * Base fragment for the Deezer browsing pages. It provides fragment navigation, pull-to-refresh
 * setup, loading and empty states, image loading, and a per-item options menu backed by each
 * entry's action list. The menu flow starts in showTrackDetail, which puts one entry into the
 * options dialog, lets updateMenuItems show or hide items by action id, and opens the dialog.
 * onOptionSelected then sends the choice to handlers that read optionsDialog.albumInfos at
 * selectedPosition. Network callbacks retry the same URL up to three times and then fall back to
 * loginDeezer. All delayed and posted UI work goes through one handler, which is cleared when the
 * view is destroyed.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerLogoutService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.model.tidal.obervable.TidalLoginStatus;
import com.galsaza.service.DlnaServiceProvider.CurrentQueueListener;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Subclasses assign listView, gridView or scrollView and override the empty hooks
 * (onEnterAnimationEnd, onDeezerRefresh, onDeezerUpdate, the dialog dismiss methods) to add
 * page-specific behaviour on top of the shared menu logic.
 */
public class FragDeezerBase extends FragTabBackBase {
    protected PTRListView listView;
    protected PTRGridView gridView;
    protected PTRScrollView scrollView;
    /**
     * Simple name of the runtime subclass, not of this base class, so each page gets its own tag.
     */
    protected final String tag = getClass().getSimpleName();
    /**
     * Created with the fragment and shared by every posted or delayed task here; onDestroyView
     * removes all of its pending work at once.
     */
    protected Handler handler = new Handler();
    /**
     * When true, showTrackDetail turns MENU_GO_DETAIL back on after updateMenuItems has hidden it;
     * AppConfig can still force it hidden in setItemsVisible.
     */
    protected boolean showFavoriteOption;
    protected Resources resources = WAApplication.instance.getResources();
    /**
     * Position of the latest favorite-status request; -1 until fetchFavoriteStatus first runs.
     * FavoriteStatusCallback compares its own position against it to drop replies for an item the
     * user has moved away from.
     */
    protected int currentPosition = -1;
    /**
     * Holds the newest in-flight status request, so fetchFavoriteStatus can mark it cancelled
     * before starting another one.
     */
    private FavoriteStatusCallback favoriteStatusCallback;

    /**
     * Replaces whatever is in container id with fragment, using the slide-in animation. With TAG
     * true the transaction goes on the back stack, so Back returns to the previous page.
     * commitAllowingStateLoss avoids an exception when called after the activity saved its state,
     * but such a transaction can be lost on restore.
     */
    public static void addFragment(FragmentActivity act, int id, Fragment fragment, boolean TAG) {
        if (act == null) {
            return;
        }

        FragmentManager fm = act.getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_anim_left_in, R.anim.frag_anim_left_out);
        if (ft == null) {
            return;
        }

        ft.replace(id, fragment);
        if (TAG) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Same replacement as addFragment, but the fade animations are set only when isAnimated is
     * true. Because these fade ids never match frag_anim_left_in, pages opened this way never get
     * onEnterAnimationEnd.
     */
    public static void addFragmentWithAnimation(FragmentActivity act, int id, Fragment fragment, boolean TAG, boolean isAnimated) {
        if (act == null) {
            return;
        }

        FragmentManager fm = act.getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimated) {
            ft.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out);
        }
        if (ft == null) {
            return;
        }

        ft.replace(id, fragment);
        if (TAG) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (enter && anim != null && nextAnim == R.anim.frag_anim_left_in) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onEnterAnimationEnd();
                    }
                });
            }
            return anim;
        }
    }

    /**
     * Called once the slide-in enter animation ends; empty by default.
     */
    protected void onEnterAnimationEnd() {

    }

    /**
     * Used both as placeholder and as error image in loadImage, so a failed load keeps showing the
     * same artwork; subclasses may return a different drawable.
     */
    protected int getPlaceholderResId() {
        return R.drawable.defaultrahpsodyartwork_deezer_002;
    }

    @Override
    public void initPageView(View v) {
        super.initPageView(v);

    }

    /**
     * Shows or hides the emtpy_layout panel. The text is replaced only when description is
     * non-empty, so a null or empty description leaves the previous text in place.
     */
    protected void showEmptyLayout(View v, boolean show, String description) {
        RelativeLayout emptyLayout = (RelativeLayout) v.findViewById(R.id.emtpy_layout);
        emptyLayout.setBackgroundColor(Color.parseColor("#141414"));
        if (emptyLayout == null) {
            return;
        }
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        TextView emptyTv = (TextView) v.findViewById(R.id.emtpy_textview);
        if (emptyTv != null && !StringUtils.isEmpty(description)) {
            emptyTv.setTextColor(resources.getColor(R.color.dark_gray));
            emptyTv.setText(description);
        }
    }

    /**
     * Shows the global loading dialog with description and schedules a hide after delayMillis,
     * whether or not the work has finished. The scheduled hide stays pending through later calls
     * until onDestroyView clears the handler.
     */
    protected void showTimedLoading(String description, boolean show, long delayMillis) {
        if (show) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, description);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, delayMillis);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Casts the host to MusicContentPagersActivity, so this needs that activity. The center menu
     * is made visible on every call. With show true the dialog is hidden after a fixed 3000 ms;
     * with show false nothing else happens and any dialog waits for its timed hide.
     */
    protected void showLoading(boolean show) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
        if (show) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        if (listView != null) {
            listView.setJustScrolling(true);
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            listView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }

        if (gridView != null) {
            gridView.setJustScrolling(true);
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
            gridView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            gridView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }

        if (scrollView != null) {
            scrollView.setJustScrolling(true);
            scrollView.setMode(PullToRefreshBase.Mode.BOTH);
            scrollView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            scrollView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }
    }


    @Override
    public void onDestroyView() {
        // Dropping all pending runnables stops timed dialog hides and posted UI updates from
        // running against a fragment whose views are gone.
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) data;
            if (messageItem.getType() == MessageType.Type_Deezer_Login_Status) {
                final TidalLoginStatus status = messageItem.getMessage();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!status.loggedIn) {
                            hideProgressDialog();
                        } else {
                            dismissProgressDialog(status.userInfo);
                        }
                    }
                });
            }
        }
    }


    /**
     * Closes the options dialog if it is showing; called when the login status reports logged out.
     */
    protected void hideProgressDialog() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    /**
     * Same dismissal as hideProgressDialog; the des argument is not used here, so subclasses that
     * need the user info must override this.
     */
    protected void dismissProgressDialog(String des) {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    /**
     * Does nothing once the fragment is detached, since the load needs the activity. The item is
     * decoded as a bitmap and cached with DiskCache.ALL.
     */
    protected void loadImage(ImageView imageView, String url) {
        if (getActivity() == null) {
            return;
        }
        ImageLoadConfig config = ImageLoadConfig
                .parseBuilder(GlideMgtUtil.defConfig)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                .setPlaceHolderResId(getPlaceholderResId())
                .setErrorResId(getPlaceholderResId())
                .build();
        GlideMgtUtil.loadStringRes(getActivity(), imageView, url, config, null);
    }


	/*
     * Deezer menus:
	 * 
	 * Add to Favorites;
	 * Remove From Favorites
	 * Add To Playlist
	 * Remove From Playlist
	 * Delete Playlist
	 * Queue Next;
	 * Open Artist;
	 * Open Album
	 */

    static final int MENU_ADD_TO_FAVORITES = 0;
    /**
     * These values are used directly as indexes into songOptionItems and as the index passed to
     * onOptionSelected. Their order must match the order of the menu items.
     */
    static final int MENU_REMOVE_FROM_FAVORITES = 1;
    /**
     * Each value selects a branch in onOptionSelected; updateMenuItems controls the ones in 0 to 4
     * from the entry's action ids.
     */
    static final int MENU_ADD_TO_PLAYLIST = 2;
    /**
     * Selecting this index calls onDeezerRefresh, not a removal method in this class.
     */
    static final int MENU_REMOVE_FROM_SONGLIST = 3;
    /**
     * Selecting this index calls onDeezerUpdate, which is empty unless a subclass overrides it.
     */
    static final int MENU_DELETE_PLAYLIST = 4;
    static final int MENU_QUEUE_NEXT = 5;
    /**
     * Opens FragDeezerArtistDetail; updateMenuItems never changes this item's visibility.
     */
    static final int MENU_OPEN_ARTIST = 6;
    static final int MENU_OPEN_ALBUM = 7;
    /**
     * onOptionSelected here has no branch for this index, so selecting it reaches only the
     * superclass handler. Its visibility depends on showFavoriteOption and AppConfig.
     */
    static final int MENU_GO_DETAIL = 8;

    @Override
    protected void onOptionSelected(int iItemIndex) {
        super.onOptionSelected(iItemIndex);
        if (iItemIndex == MENU_ADD_TO_FAVORITES) {
            addToFavorites();
        } else if (iItemIndex == MENU_REMOVE_FROM_FAVORITES) {
            removeFromFavorites();
        } else if (iItemIndex == MENU_ADD_TO_PLAYLIST) {
            addToPlaylist();
        } else if (iItemIndex == MENU_REMOVE_FROM_SONGLIST) {
            // Playlist pages override this hook to carry out the remove-from-playlist action.
            onDeezerRefresh();
        } else if (iItemIndex == MENU_DELETE_PLAYLIST) {
            onDeezerUpdate();
        } else if (iItemIndex == MENU_QUEUE_NEXT) {
            queueNextSong();
        } else if (iItemIndex == MENU_OPEN_ARTIST) {
            openArtistDetail();
        } else if (iItemIndex == MENU_OPEN_ALBUM) {
            openAlbumDetail();
        }
    }

    protected void onDeezerRefresh() {

    }

    protected void onDeezerUpdate() {

    }

    /**
     * Reads the selected item and, if it is a DeezerAlbumInfo, requests the URL of the first
     * action whose id contains "favorite.insert". The dialog is closed whenever the entry has a
     * non-empty action list, even if no action matched. With no actions the dialog stays open.
     */
    public void addToFavorites() {
        if (!isReady()) {
            return;
        }
        AlbumInfo done_abm = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (done_abm == null || !(done_abm instanceof DeezerAlbumInfo)) {
            return;
        }
        DeezerAlbumInfo dt = (DeezerAlbumInfo) done_abm;

        if (dt.deezerEntry != null && dt.deezerEntry.actions != null && dt.deezerEntry.actions.size() != 0) {
            for (int i = 0; i < dt.deezerEntry.actions.size(); i++) {
                DeezerEntry entry = dt.deezerEntry.actions.get(i);
                if (entry.id.contains("favorite.insert")) {
                    DeezerApi.request(entry.url, new FavoriteOptionCallback(entry.url));
                    break;
                }
            }
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }
    }

    /**
     * Mirror of addToFavorites for the first action whose id contains "favorite.remove". The same
     * FavoriteOptionCallback handles the reply, so the server's message becomes the toast.
     */
    protected void removeFromFavorites() {
        if (!isReady()) {
            return;
        }
        AlbumInfo done_abm = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (done_abm == null || !(done_abm instanceof DeezerAlbumInfo)) {
            return;
        }
        DeezerAlbumInfo dt = (DeezerAlbumInfo) done_abm;

        if (dt.deezerEntry != null && dt.deezerEntry.actions != null && dt.deezerEntry.actions.size() != 0) {

            for (int i = 0; i < dt.deezerEntry.actions.size(); i++) {
                DeezerEntry entry = dt.deezerEntry.actions.get(i);
                if (entry.id.contains("favorite.remove")) {
                    DeezerApi.request(entry.url, new FavoriteOptionCallback(entry.url));
                    break;
                }
            }
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }
    }

    /**
     * Passes itself back into DeezerApi.request on retry, so retryCount grows across attempts.
     * Failures 1 to 3 each resend the URL; the 4th failure (count 4 > 3) logs and calls
     * loginDeezer(null). That makes four requests at most.
     */
    class FavoriteOptionCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private String url;
        private int retryCount = 0;

        public FavoriteOptionCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess(DeezerEntry data) {
            if (data == null) {
                return;
            }
            // A successful reply resets the count, and data.message is shown as a toast.
            retryCount = 0;
            WAApplication.instance.showToast(getActivity(), true, data.message);
        }

        @Override
        public void onFailure(Throwable t) {
            retryCount++;
            if (retryCount <= 3) {
                if (!StringUtils.isEmpty(url)) {
                    DeezerApi.request(url, this);
                }
            } else {
                LogHelper.Logger.log("MUZO-UI", "Deezer " + "FragDeezerBase中favoriteOption失败超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * Opens FragDeezerAddToPlaylist with the first action whose id contains "playlist.insert",
     * pushed onto the back stack in vfrag. The dialog is closed under the same rule as
     * addToFavorites.
     */
    public void addToPlaylist() {
        if (!isReady()) {
            return;
        }
        AlbumInfo done_abm = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (done_abm == null || !(done_abm instanceof DeezerAlbumInfo)) {
            return;
        }
        DeezerAlbumInfo dt = (DeezerAlbumInfo) done_abm;
        if (dt.deezerEntry != null && dt.deezerEntry.actions != null && dt.deezerEntry.actions.size() != 0) {
            for (int i = 0; i < dt.deezerEntry.actions.size(); i++) {
                DeezerEntry entry = dt.deezerEntry.actions.get(i);
                if (entry.id.contains("playlist.insert")) {
                    final FragDeezerAddToPlaylist frag = new FragDeezerAddToPlaylist();
                    frag.setPlaylist(entry);
                    LogHelper.Logger.log("MUZO-UI", "Deezer add to playlist:" + entry.url);
                    addFragment(getActivity(), R.id.vfrag, frag, true);
                    break;
                }
            }
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }
    }

    /**
     * Queues the selected track to play next on the current device. The device's play medium must
     * contain SONGLIST-NETWORK or SONGLIST-LOCAL, the same test updateQueueButton uses to enable
     * the item. Each early exit closes the options dialog after its toast.
     */
    protected void queueNextSong() {
        if (!isReady()) {
            return;
        }
        final DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null || !(deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK")
                || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Unable_to_complete_this_operation"));
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            return;
        }

        AlbumInfo aInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (!(aInfo instanceof DeezerAlbumInfo)) {
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            return;
        }

        // Captures the track now playing on the device, used to refuse queueing a track that is
        // already playing.
        final AlbumInfo currentCurrent = WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo();

        final AlbumInfo selected = aInfo;

        final DeezerAlbumInfo deezerInfo = (DeezerAlbumInfo) selected;

        // Without a deezerEntry or streamUrl the track is treated as unavailable and nothing is
        // queued.
        if (deezerInfo.deezerEntry == null || deezerInfo.deezerEntry.streamUrl == null) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_This_track_is_not_available_"));
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            return;
        }

        // Title, album and artist must all match before the track counts as already playing.
        if (currentCurrent.title.equals(deezerInfo.title) && currentCurrent.album.equals(deezerInfo.album) && currentCurrent.artist.equals(deezerInfo.artist)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_The_music_is_playing"));
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            return;
        }

        // Shows the loading dialog with no timed hide; each queue callback below closes it.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Please_wait"));
        PlaybackService.getCurrentQueue(new CurrentQueueListener() {
            @Override
            public void onSuccess(SourceCurrentQueueItem sourceCurrentQueueItem) {
                AlbumInfo cInfo;
                // trackList is rebuilt from the device's current queue so the search below sees
                // the device's order.
                if (trackList != null) {
                    trackList.clear();
                }
                for (int i = 0; i < sourceCurrentQueueItem.tracksList.size(); i++) {
                    cInfo = sourceCurrentQueueItem.tracksList.get(i);
                    trackList.add(cInfo);
                }


                if (trackList != null) {

                    boolean alreadyInQueue = false;
                    // itemID is the 1-based queue position of the current candidate. If the third
                    // track matches, the loop breaks with itemID 3.
                    int itemID = 1;
                    Iterator it = trackList.iterator();
                    while (it.hasNext()) {
                        AlbumInfo album = (AlbumInfo) it.next();
                        // 在当前队列中查找所选歌曲
                        if (album.title.equals(selected.title) &&
                                album.album.equals(selected.album) &&
                                (album.artist.equals(selected.artist) || album.creator.equals(selected.creator))) {

                            alreadyInQueue = true;
                            break;
                        }
                        itemID++;
                    }
                    // Names the current queue as the insert target; the remaining fields are left
                    // empty.
                    final SourceItemBase base = new SourceItemBase();
                    base.Name = "CurrentQueue";
                    base.Source = "";
                    base.SearchUrl = "";
                    base.isRadio = false;
                    // A track not in the queue is inserted directly, and the return skips the
                    // remove path below.
                    if (!alreadyInQueue) {
                        PlaybackService.insertToQueue(base, selected, 1, new ServiceCallback() {

                            @Override
                            public void onSuccess(Map result) {
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                String text = SkinStrings.getString(WAApplication.instance, 0,"deezer_Next_To_Play") + " " + deezerInfo.deezerEntry.title;
                                WAApplication.instance.showToast(getActivity(), true, text);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Append_song_failed"));
                            }
                        });
                        return;
                    }

                    final int finalItemID = itemID;
                    // Removes just the matched entry (start and end are both itemID), then inserts
                    // it again, so a track already queued elsewhere is moved rather than
                    // duplicated.
                    PlaybackService.removeFromQueue(finalItemID, finalItemID, new ServiceCallback() {
                                @Override
                                public void onSuccess(Map result) {
                                    PlaybackService.insertToQueue(base, selected, 1, new ServiceCallback() {

                                        @Override
                                        public void onSuccess(Map result) {
                                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                            String text = SkinStrings.getString(WAApplication.instance, 0,"deezer_Next_To_Play") + " " + deezerInfo.deezerEntry.title;
                                            WAApplication.instance.showToast(getActivity(), true, text);
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Append_song_failed"));
                                        }
                                    });

                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    // The failure paths post to handler so the dialog is closed
                                    // and the toast is shown on the fragment's handler thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Append_song_failed"));
                                        }
                                    });
                                }
                            }

                    );
                }
            }

            @Override
            public void onFailure(Throwable error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_Append_song_failed"));
                    }
                });
            }
        });

        // The options dialog closes as soon as the queue request is issued; progress is shown only
        // by the loading dialog until a callback closes it.
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    /**
     * Opens the artist page only when the entry carries an artist. Otherwise the method returns
     * with the options dialog still open.
     */
    protected void openArtistDetail() {
        if (!isReady()) {
            return;
        }
        AlbumInfo done_abm = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (done_abm == null || !(done_abm instanceof DeezerAlbumInfo)) {
            return;
        }
        DeezerAlbumInfo dt = (DeezerAlbumInfo) done_abm;
        if (dt.deezerEntry != null && dt.deezerEntry.artist != null) {
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            final FragDeezerArtistDetail frag = new FragDeezerArtistDetail();
            frag.setArtist(dt.deezerEntry.artist);
            addFragment(getActivity(), R.id.vfrag, frag, true);

        }
    }

    /**
     * Same pattern as openArtistDetail, using the entry's album and FragDeezerAlbumDetail.
     */
    protected void openAlbumDetail() {
        if (!isReady()) {
            return;
        }

        AlbumInfo done_abm = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (done_abm == null || !(done_abm instanceof DeezerAlbumInfo)) {
            return;
        }
        DeezerAlbumInfo dt = (DeezerAlbumInfo) done_abm;
        if (dt.deezerEntry != null && dt.deezerEntry.album != null) {
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            final FragDeezerAlbumDetail frag = new FragDeezerAlbumDetail();
            frag.setAlbum(dt.deezerEntry.album);
            addFragment(getActivity(), R.id.vfrag, frag, true);

        }
    }

    /**
     * Each index is checked against songOptionItems before it is set. Indexes with no item are skipped
     * silently.
     */
    protected void setItemsVisible(boolean visible, int... indexes) {
        // isReady must pass, or no item changes.
        if (!isReady()) {
            return;
        }
        if (indexes == null) {
            return;
        }
        // Indexes are applied in the order given. Under limitedMenu, a call of (true,
        // MENU_GO_DETAIL, MENU_ADD_TO_FAVORITES) hides both items.
        for (int index = 0; index < indexes.length; index++) {
            int i = indexes[index];
            if (songOptionItems.get(i) != null) {
                // once hidden here, the remaining indexes are hidden as well
                if ((i == MENU_QUEUE_NEXT || i == MENU_GO_DETAIL) && (AppConfig.limitedMenu || !AppConfig.showDetailMenu)) {
                    visible = false;
                }
                songOptionItems.get(i).bVisible = visible;
            }
        }
    }

    /**
     * Enabling or disabling changes whether the item can be used, not whether it is shown; indexes
     * with no item are ignored.
     */
    protected void setItemEnabled(int item, boolean enabled) {
        if (!isReady()) {
            return;
        }
        if (songOptionItems.get(item) != null) {
            songOptionItems.get(item).bEnable = enabled;
        }
    }

    /**
     * Asks for the queue item to be shown, which AppConfig may still override. It is enabled only
     * when the current device plays a SONGLIST-NETWORK or SONGLIST-LOCAL medium, and a null device
     * disables it.
     */
    protected void updateQueueButton() {
        setItemsVisible(true, MENU_QUEUE_NEXT);

        final DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null && (deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK")
                || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
            setItemEnabled(MENU_QUEUE_NEXT, true);
        } else {
            setItemEnabled(MENU_QUEUE_NEXT, false);
        }
    }

    /**
     * A null or empty action list hides every action-driven item plus MENU_GO_DETAIL.
     * MENU_QUEUE_NEXT, MENU_OPEN_ARTIST and MENU_OPEN_ALBUM are never changed here.
     */
    protected void updateMenuItems(List<DeezerEntry> entries) {
        if (entries == null || entries.size() == 0) {
            setItemsVisible(false, MENU_ADD_TO_FAVORITES, MENU_REMOVE_FROM_FAVORITES, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_GO_DETAIL);
            return;
        }
        boolean hasInsert = false;
        boolean hasRemove = false;
        boolean hasAdd = false;
        boolean hasRemoveP = false;
        boolean hasDelete = false;
        // Ids are lower-cased before matching, and the else-if chain lets each action set at most
        // one flag, the first substring that matches.
        for (int i = 0; i < entries.size(); i++) {
            DeezerEntry entry = entries.get(i);
            if (entry.id.toLowerCase().contains("favorite.insert")) {
                hasInsert = true;
            } else if (entry.id.toLowerCase().contains("favorite.remove")) {
                hasRemove = true;
            } else if (entry.id.toLowerCase().contains("playlist.insert")) {
                hasAdd = true;
            } else if (entry.id.toLowerCase().contains("playlist.remove")) {
                hasRemoveP = true;
            } else if (entry.id.toLowerCase().contains("playlist.delete")) {
                hasDelete = true;
            }
        }
        setItemsVisible(hasInsert, MENU_ADD_TO_FAVORITES);
        setItemsVisible(hasRemove, MENU_REMOVE_FROM_FAVORITES);
        setItemsVisible(hasAdd, MENU_ADD_TO_PLAYLIST);
        setItemsVisible(hasRemoveP, MENU_REMOVE_FROM_SONGLIST);
        setItemsVisible(hasDelete, MENU_DELETE_PLAYLIST);
        // MENU_GO_DETAIL is always hidden here; showTrackDetail shows it again when
        // showFavoriteOption is set.
        setItemsVisible(false, MENU_GO_DETAIL);
    }

    /**
     * position must be a valid index in entries, or get throws. An entry with an empty url is
     * skipped without changing currentPosition. Otherwise the older callback is marked cancelled
     * and a new request for the entry's url starts, so only the newest reply opens the menu.
     */
    protected void fetchFavoriteStatus(final List<DeezerEntry> entries, final int position) {
        if (entries == null || entries.get(position) == null) {
            return;
        }
        if (StringUtils.isEmpty(entries.get(position).url)) {
            return;
        }

        currentPosition = position;

        if (favoriteStatusCallback != null) {
            favoriteStatusCallback.setCancelled(true);
        }
        favoriteStatusCallback = new FavoriteStatusCallback(entries.get(position).url, position, entries);

        DeezerApi.request(entries.get(position).url, favoriteStatusCallback);
    }

    /**
     * On success it merges the fresh favorite actions into the stored entry and opens the track
     * menu for it. Failures use the same retry rule as FavoriteOptionCallback: three resends, then
     * loginDeezer(null).
     */
    class FavoriteStatusCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private boolean cancelled;
        private String url;
        private int position;
        private List<DeezerEntry> entries;
        private int retryCount = 0;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public FavoriteStatusCallback(String url, int position, List<DeezerEntry> entries) {
            this.url = url;
            this.position = position;
            this.entries = entries;
        }

        @Override
        public void onSuccess(DeezerEntry data) {
            if (data == null) {
                return;
            }
            retryCount = 0;
            // A null optionsDialog passes this test; only a dialog that exists and is closed stops
            // the update.
            if (optionsDialog != null && !optionsDialog.isShowing()) {
                return;
            }
            // A reply for a position other than the latest request is dropped, even if it was not
            // cancelled.
            if (currentPosition != position) {
                return;
            }
            if (cancelled) {
                return;
            }
            DeezerEntry toUpdate = entries.get(position);
            data = mergeFavoriteEntries(toUpdate, data);
            // mergeFavoriteEntries returns the same object it was given as toUpdate, so this set
            // leaves the list entry itself in place, with its actions already changed.
            entries.set(position, data);

            showTrackDetail(entries, position);
        }

        @Override
        public void onFailure(Throwable t) {
            retryCount++;
            if (retryCount <= 3) {
                if (!StringUtils.isEmpty(url)) {
                    DeezerApi.request(url, this);
                }
            } else {
                LogHelper.Logger.log("MUZO-UI", "Deezer " + "FragDeezerBase中获取Favorite状态失败超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * Swaps toUpdate's favorite.insert and favorite.remove actions for those in data and keeps
     * every other action. If either action list is null or empty, toUpdate is returned unchanged.
     * Example: toUpdate [playlist.insert, favorite.insert] with data [favorite.remove] becomes
     * [playlist.insert, favorite.remove].
     */
    private static DeezerEntry mergeFavoriteEntries(DeezerEntry toUpdate, DeezerEntry data) {
        if (toUpdate.actions == null || toUpdate.actions.size() == 0) {
            return toUpdate;
        }

        if (data.actions == null || data.actions.size() == 0) {
            return toUpdate;
        }

        // The loop runs backwards so removing an element does not shift any index not yet visited.
        for (int i = toUpdate.actions.size() - 1; i >= 0; i--) {
            DeezerEntry entry = toUpdate.actions.get(i);
            if (entry.id.toLowerCase().contains("favorite.insert") || entry.id.toLowerCase().contains("favorite.remove")) {
                toUpdate.actions.remove(i);
            }
        }

        for (int i = 0; i < data.actions.size(); i++) {
            DeezerEntry entry = data.actions.get(i);
            if (entry.id.toLowerCase().contains("favorite.insert") || entry.id.toLowerCase().contains("favorite.remove")) {
                toUpdate.actions.add(entry);
            }
        }

        return toUpdate;
    }

    /**
     * Passes showTrackList a one-element list built from this entry, with index 0, so the menu
     * handlers work on exactly this track. The menu items are then set from its actions, and the
     * dialog is shown on rootView.
     */
    protected void showTrackDetail(List<DeezerEntry> entries, int position) {
        if (entries == null || entries.get(position) == null) {
            return;
        }
        final DeezerEntry entry = entries.get(position);
        showTrackList(Arrays.asList(DeezerAlbumInfo.convert(entry)), 0);

        updateMenuItems(entry.actions);

        if (showFavoriteOption) {
            setItemsVisible(true, MENU_GO_DETAIL);
        }

        showOptionsDialog(rootView);
    }

    /**
     * Sets the picture the menu shows for its selected entry; showTrackList must have run first.
     */
    protected void showHeaderImage(String picture) {
        // Only the model's albumArtURI is changed, using the URL built by DeezerEntry.getImageUrl;
        // isReady must pass first.
        if (!isReady()) {
            return;
        }
        AlbumInfo selected = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (selected != null) {
            selected.albumArtURI = DeezerEntry.getImageUrl(picture);
        }
    }

    /**
     * Callback run only after a successful check that finds a user already logged in.
     */
    interface LoginCallback {

        void onLoggedIn();

    }

    /**
     * Asks DeezerLogoutService for the user info. Only the msg "Auto_Define" saves the user
     * through AccountManager and calls the callback. "action timeout", "not login", any other msg
     * and request failures are only logged. Every caller in this class passes null.
     */
    protected void loginDeezer(final LoginCallback callback) {
        DeezerLogoutService.getInstance().getUserInfo("Deezer",new DeezerLogoutService.DeezerLogoutCallback() {
            @Override
            public void onSuccess(DeezerUserInfoItem item) {
                LogHelper.Logger.log("MUZO-UI", "Deezer " + "从盒子获取用户信息成功！！！");
                if (item.msg.equals("Auto_Define")) {
                    LogHelper.Logger.log("MUZO-UI", "Deezer " + "盒子已经有Deezer用户登录！！！" + "      " + "msg: " + item.toString());
                    AccountManager.getInstance().saveUserInfo(item);
                    if (callback != null) {
                        callback.onLoggedIn();
                    }
                } else if (item.msg.equals("action timeout")) {
                    LogHelper.Logger.log("MUZO-UI", "Deezer " + "用户登录超时！！！");

                } else if (item.msg.equals("not login")) {
                    LogHelper.Logger.log("MUZO-UI", "Deezer " + "盒子没有Deezer用户登录！！！");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.Logger.log("MUZO-UI", "Deezer " + "从盒子获取用户信息失败！！！");
            }
        });
    }

    /**
     * Every Deezer page reports the constant 2 unless a subclass overrides it.
     */
    @Override
    protected int getSourceType() {
        return 2;
    }

    /**
     * No refresh work by default; pages that reload content override this.
     */
    @Override
    public void onRefreshData() {
    }
}
