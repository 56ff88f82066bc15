/*
 * Base fragment for the streaming-music source pages: it adjusts the shared header layout, loads
 * cover art, turns on pull-to-refresh and logs lifecycle steps, and it maps the numbered entries
 * of the options menu to account and playback actions. The static rhapsodyMode flag, set through
 * setRhapsodyMode, picks which of two source names goes into playback items and account lookups,
 * and which login-status messages update() reacts to. Most menu actions read the entry at
 * dialog.selectedPosition in dialog.albumInfos, call PlaylistService or PlaybackService with
 * userId, and dismiss the dialog. Their success callbacks re-sync a cached list and call hook
 * methods that subclasses override. The shared handler carries delayed and posted UI work, and
 * onPause drops all of it.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyStation;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.model.tidal.obervable.TidalLoginStatus;
import com.galsaza.service.DlnaServiceProvider.CurrentQueueListener;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class FragRhapsodyBase extends FragTabBackBase {

    /**
     * Built from the runtime class, so each subclass gets its own simple name here rather than
     * this base class's name.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * Static, so every page built on this class reads the same value; switching it through
     * setRhapsodyMode changes the source name for all of them at once.
     */
    protected static boolean rhapsodyMode = true;
    protected PTRGridView gridView;
    protected PTRListView listView;
    protected PTRScrollView scrollView;
    protected Resources resources;
    /**
     * Set to true on each onResume.
     */
    boolean resumed = false;
    /**
     * Scroll offset of scrollView, saved in onPause and scrolled back to in onActivityCreated.
     */
    int scrollPosition = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries the delayed
     * loading-dialog hides, the delayed favorites sync, the scroll restore and the posted dialog
     * dismissals. onPause removes every pending callback and message from it.
     */
    protected Handler handler = new Handler();
    /**
     * Created by showUpgradeDialog. onDestroy dismisses and clears it, and so do the dismiss
     * helpers when it is showing.
     */
    private MessageDialog upgradeDialog = null;
    /** The options menu of FragTabMoreDlgShower, under the name this page's code uses. */
    protected OptionsDialog dialog;
    /** The key the Napster account is kept under: the current speaker's uuid. */
    protected String userId;

    /**
     * Also writes PlaylistService.sourceName, so service requests and this class's getSourceName
     * agree. Both derive from the same flag, so call this before a page builds requests if the
     * mode is to change.
     */
    public static void setRhapsodyMode(boolean isRhapsody) {
        rhapsodyMode = isRhapsody;

        // These two strings must stay the same as the ones in getSourceName. isTrackPlaying
        // matches the device's track source against that name.
        PlaylistService.sourceName = rhapsodyMode ? "Rhapsody" : "AldiLife";
    }

    public static boolean isRhapsody() {
        return rhapsodyMode;
    }

    /**
     * Recomputed on every call from the static flag, so a page picks up a mode switch without
     * being recreated.
     */
    protected String getSourceName() {
        return isRhapsody() ? "Rhapsody" : "AldiLife";
    }

    @Override
    public void initPageView(View v) {
        super.initPageView(v);

        // Only the side-menu layout changes the header. Fresh LayoutParams replace the ones from
        // XML, so any rule or margin set there for these views is dropped.
        if(AppConfig.isSideMenuLayout) {
            View backView = v.findViewById(R.id.rl_back);
            if (backView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Margins come from dimension resources, so they scale with screen density.
                params.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                backView.setLayoutParams(params);
            }

            View titleView = v.findViewById(R.id.vtitle);
            if(titleView != null){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                // RIGHT_OF only takes effect when rl_back is a sibling inside the same
                // RelativeLayout as the title.
                params.addRule(RelativeLayout.RIGHT_OF, R.id.rl_back);
                titleView.setLayoutParams(params);
            }
        }
    }

    /**
     * Loads the URL as a bitmap, with every disk cache level on and the default artwork drawable
     * as placeholder and error image. The bitmap is then passed to BackgroundImageLoader with
     * FIT_XY scaling. If the fragment is not attached to an activity, getActivity() is null and
     * nothing is loaded.
     */
    protected void loadArtwork(final ImageView view, String url) {
        if(getActivity() == null){
            return;
        }
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.defaultrahpsodyartwork_002)
                .setErrorResId(R.drawable.defaultrahpsodyartwork_002)
                .build();

        // No view is handed to the loader here; only onSuccess touches the ImageView. On error
        // nothing is set, so the view keeps whatever image it already shows.
        GlideMgtUtil.loadBitmap(getActivity(), url, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BackgroundImageLoader.setBitmap(view, bitmap, ImageView.ScaleType.FIT_XY);
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Unlike loadArtwork, this hands the view itself to the loader and passes no listener, so the
     * loader sets the placeholder, the result or the error drawable directly.
     */
    protected void loadImageResource(ImageView view, String url) {
        if(getActivity() == null){
            return;
        }
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                .setPlaceHolderResId(R.drawable.defaultrahpsodyartwork_002)
                .setErrorResId(R.drawable.defaultrahpsodyartwork_002)
                .build();

        GlideMgtUtil.loadStringRes(getActivity(), view, url, config, null);
    }

    /**
     * Static so any screen can swap the page in a container. It returns silently when the activity
     * or its fragment manager is null.
     */
    public static void replaceFragment(FragmentActivity activity, int id, Fragment fragment, boolean addToBackStack) {
        if (activity == null) return;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) return;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // frag_left_in is the one entering animation that onCreateAnimation hooks, so pages opened
        // through here get onAnimationEnded called.
        fragmentTransaction.setCustomAnimations(R.anim.frag_left_in, R.anim.frag_left_out);

        if (fragmentTransaction == null) return;

        fragmentTransaction.replace(id, fragment);

        // When the transaction is added under a null name, the back button pops back to the page
        // that was replaced.
        if (addToBackStack)
            fragmentTransaction.addToBackStack((String) null);
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the change can then be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource was requested, so the framework default from
        // super is used.
        if (nextAnim == 0) return super.onCreateAnimation(transit, enter, nextAnim);
        
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // Only the entering slide-in gets a listener. Exit animations, and pages shown with other
        // animations, never trigger onAnimationEnded.
        if (enter && anim != null && nextAnim == R.anim.frag_left_in) {
            anim.setAnimationListener(new  Animation.AnimationListener() { 

                public void onAnimationStart(Animation animation) { 
                   
                } 

                public void onAnimationRepeat(Animation animation) { 

                } 

                public void onAnimationEnd(Animation animation) {
                    LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + FragRhapsodyBase.this.getClass().getSimpleName() + "  onFragAnimationEnd");
                    // Routes to the overridable hook, so a subclass can start work once the slide
                    // has finished.
                    FragRhapsodyBase.this.onAnimationEnded();
                } 
            });  
        }
        
        return anim;
    }

    /**
     * Empty by default. It runs only for the entering frag_left_in animation, as set up in
     * onCreateAnimation.
     */
    protected void onAnimationEnded() {

    }

    /**
     * Missing layout means the page has no empty state, so nothing happens. The text is replaced
     * only when emptyText is non-empty. A null or empty string keeps the previous text while still
     * toggling visibility.
     */
    protected void showEmptyView(View rootView, boolean showEmptyView, String emptyText){
        RelativeLayout emptyLayout = (RelativeLayout)rootView.findViewById(R.id.emtpy_layout);
        if(emptyLayout == null){
            return;
        }

        emptyLayout.setVisibility(showEmptyView ? View.VISIBLE: View.GONE);

        TextView emptyTextView = (TextView)rootView.findViewById(R.id.emtpy_textview);
        if(emptyTextView != null && !StringUtils.isEmpty(emptyText)){
            emptyTextView.setText(emptyText);
        }
    }

    /**
     * Shows the app-wide loading dialog and posts a hide after delayTime milliseconds, whether or
     * not the work has finished by then. Passing visible = false hides it at once. onPause removes
     * a hide that is still pending.
     */
    protected void showLoading(String message, boolean visible, long delayTime) {
        if (visible) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, message);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, delayTime);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once per instance. Application resources are used, so the value does not depend
        // on the fragment being attached.
        if (resources == null) {
            resources = WAApplication.instance.getResources();
        }
        // Points to whatever optionsDialog refers to at this moment. If the base class later
        // assigns a new object to optionsDialog, dialog still refers to the old one.
        dialog = optionsDialog;
        // Read once, in onCreate: the current speaker's uuid, or an empty string when no speaker
        // is selected. Selecting another speaker later does not change it for this page.
        userId = WAApplication.instance.currentDevice == null ? "" : WAApplication.instance.currentDevice.uuid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vId = super.onCreateView(inflater, container, savedInstanceState);

        return vId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onActivityCreated");
        // Posted rather than run inline, so the restore happens on a later pass of the message
        // loop, after this lifecycle step returns.
        if (scrollView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.getRefreshableView().smoothScrollTo(0, scrollPosition);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onResume");
        // Runs on every resume, so pull-to-refresh settings are applied again each time the page
        // returns to the foreground.
        enablePullToRefresh();
        resumed = true;
        // Restarts image requests that onPause cancelled.
        GlideMgtUtil.resumeAllTasks(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onPause");
        // Passing null removes every pending callback and message. That includes delayed
        // loading-dialog hides, a scheduled favorites sync and posted dialog dismissals; none of
        // them run once the page pauses.
        handler.removeCallbacksAndMessages(null);

        GlideMgtUtil.cancelAllTasks(getActivity());

        if (scrollView != null) {
            // Saved here so onActivityCreated can scroll back to it when the view is rebuilt.
            scrollPosition = scrollView.getRefreshableView().getScrollY();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onDestroyView");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onDestroy");

        // Both dialogs are closed so neither stays on screen after the fragment is gone.
        // upgradeDialog is also cleared, but dialog is left set because it is shared with the base
        // class.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        if (upgradeDialog != null) {
            if (upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
            }
            upgradeDialog = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY " + this.getClass().getSimpleName() + "  onDetach");

    }

    /**
     * Each refreshable view that a subclass has assigned gets pull-to-refresh from both ends. The
     * list's loading footer is styled with a 40%-white colour resource and text size 14. The
     * scroll view is moved to offset 20 on each call.
     */
    private void enablePullToRefresh() {
        if (gridView != null) {
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
            gridView.setJustScrolling(true);
        }

        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.setJustScrolling(true);

            listView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));

            listView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }

        if (scrollView != null) {
            scrollView.setMode(PullToRefreshBase.Mode.BOTH);
            scrollView.setJustScrolling(true);
            scrollView.getRefreshableView().smoothScrollTo(0, 20);
        }
    }

    /**
     * Hook run after a track-level change succeeds. removeAlbumFromLibrary passes state 2 and
     * removeAlbumFromFavorites passes 0.
     */
    protected void onTrackAction(RhapsodyTrack track, int state) {

    }

    /**
     * Hook run after followAlbum succeeds, with the album that was followed.
     */
    protected void onAlbumAction(RhapsodyAlbum album) {

    }

    /**
     * Hook run after addStationToFavorites succeeds, with the station that was added.
     */
    protected void onArtistAction(RhapsodyStation station) {

    }

    /**
     * Reads the cached library tracks for userId (limit 999, offset 0), so it reflects the last
     * sync and not the server. Option 4 (addAlbumToLibrary) and option 5 (removeAlbumFromLibrary)
     * are shown as a pair. Example: cache ids [a, b] and track b gives option 4 hidden and option
     * 5 shown. An empty or null cache shows only option 4.
     */
    protected void refreshTrackButtons(RhapsodyTrack track) {
        boolean isInLibrary = false;

        String userId = this.userId;

        List<RhapsodyTrack> tracks = PlaylistService.getTracks(userId, 999, 0);
        if (tracks == null || tracks.size() == 0) {
            setOptionVisible(4, true);
            setOptionVisible(5, false);
            return;
        }

        for (int i = 0; i < tracks.size(); i++) {
            // Matches on id only, via equals. The loop stops at the first hit, so duplicate
            // entries in the cache make no difference.
            if (tracks.get(i).id.equals(track.id)) {
                isInLibrary = true;
                break;
            }
        }
        setOptionVisible(4, !isInLibrary);
        setOptionVisible(5, isInLibrary);
    }

    /**
     * Fetches the library from the server, then sets options 4 and 5 from the refreshed cache and
     * shows the menu again through onCancelClicked. If the dialog exists but the user has already
     * closed it, it is not reopened. A failure changes nothing, so the options keep whatever state
     * they had.
     */
    protected void fetchTracks(final RhapsodyTrack track) {
        PlaylistService.getLibraryTracks(userId, 999, 0, new RhapsodyCallbacks.ListCallback<RhapsodyTrack>() {
            @Override
            public void onSuccess(List<RhapsodyTrack> result) {
                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        return;
                    }
                }

                refreshTrackButtons(track);
                onCancelClicked(rootView);
            }

            @Override
            public void onFailure(Throwable cause) {

            }

        }, false);
    }

    /**
     * Same request as fetchTracks with a null callback, so only the cached library is refreshed
     * and no menu state changes.
     */
    protected void syncTracks() {
        PlaylistService.getLibraryTracks(userId, 999, 0, null, false);
    }

    /**
     * Same pattern as refreshTrackButtons, but over the cached favorites. Option 7
     * (addAlbumToFavorites) is shown when the track is absent and option 8
     * (removeAlbumFromFavorites) when it is present.
     */
    protected void refreshTrackFavorites(RhapsodyTrack track) {
        boolean isInFavorites = false;

        String userId = this.userId;

        List<RhapsodyTrack> tracks = PlaylistService.getFavorites(userId, 999, 0);
        if (tracks == null || tracks.size() == 0) {
            setOptionVisible(7, true);
            setOptionVisible(8, false);
            return;
        }

        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).id.equals(track.id)) {
                isInFavorites = true;
                break;
            }
        }
        setOptionVisible(7, !isInFavorites);
        setOptionVisible(8, isInFavorites);
    }

    /**
     * Asks the server for this track's status instead of reading a cache. A response body that,
     * lower-cased, contains "id" or "tra" shows option 8 and hides option 7; any other body does
     * the reverse. A failure falls back to showing option 7. In every case the menu is re-shown
     * only if it is still open.
     */
    protected void fetchTrackStatus(final RhapsodyTrack track) {
        PlaylistService.getTrackStatus(userId, track.id, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null result leaves the options untouched and does not re-show the menu.
                if (result == null) {
                    return;
                }

                HttpResponse resp = (HttpResponse)result;

                if (resp == null) {
                    return;
                }

                String info = resp.body;

                if (info.toLowerCase().contains("id") || info.toLowerCase().contains("tra")) {
                    setOptionVisible(7, false);
                    setOptionVisible(8, true);
                } else {
                    setOptionVisible(7, true);
                    setOptionVisible(8, false);
                }
                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        return;
                    }
                }

                onCancelClicked(rootView);
            }

            @Override
            public void onFailure(Exception error) {
                setOptionVisible(7, true);
                setOptionVisible(8, false);

                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        return;
                    }
                }

                onCancelClicked(rootView);
            }
        });
    }

    /**
     * Waits 2000 ms before refreshing the cached favorites, then fires a request with no callback.
     * If the page pauses first, onPause removes the pending run and no sync happens.
     */
    protected void scheduleSync() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaylistService.getFavoriteTracks(userId, 999, 0, null, false);
            }
        }, 2000);
    }


    /**
     * Reads the cached library artists. Option 11 (addStationToFavorites) is shown when the
     * artist's id is absent and option 12 (addStationToMyStations) when it is present. An empty or
     * null cache shows only option 11.
     */
    protected void updateArtistButtons(RhapsodyArtist artist) {
        boolean isInLibrary = false;

        List<RhapsodyArtist> artists = PlaylistService.getArtists(userId);
        if (artists == null || artists.size() == 0) {
            setOptionVisible(11, true);
            setOptionVisible(12, false);
            return;
        }

        for (int i = 0; i < artists.size(); i++) {
            if (artists.get(i).id.equals(artist.id)) {
                isInLibrary = true;
                break;
            }
        }
        setOptionVisible(11, !isInLibrary);
        setOptionVisible(12, isInLibrary);
    }

    /**
     * An empty or null server result returns before touching the options or the menu. In the same
     * case, loadAlbumStatus still refreshes its options.
     */
    protected void loadArtists(final RhapsodyArtist artist) {
        PlaylistService.getLibraryArtists(userId, new RhapsodyCallbacks.ListCallback<RhapsodyArtist>() {
            @Override
            public void onSuccess(List<RhapsodyArtist> result) {
                if(result == null || result.size() == 0){
                    return;
                }

                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        return;
                    }
                }

                updateArtistButtons(artist);
                onCancelClicked(rootView);
            }

            @Override
            public void onFailure(Throwable cause) {

            }

        });
    }

    /**
     * A null callback means the cached artists are refreshed and nothing else happens.
     */
    protected void syncArtists() {
        PlaylistService.getLibraryArtists(userId, null);
    }

    /**
     * Reads the cached albums. Option 13 (followAlbum) is shown when the album's id is absent and
     * option 14 (removeAlbumFromMyAlbums) when it is present. An empty or null cache shows only
     * option 13.
     */
    protected void updateAlbumButtons(RhapsodyAlbum album) {
        boolean isInLibrary = false;

        List<RhapsodyAlbum> albums = PlaylistService.getAlbums(userId);
        if (albums == null || albums.size() == 0) {
            setOptionVisible(13, true);
            setOptionVisible(14, false);
            return;
        }

        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).id.equals(album.id)) {
                isInLibrary = true;
                break;
            }
        }
        setOptionVisible(13, !isInLibrary);
        setOptionVisible(14, isInLibrary);
    }

    /**
     * After the server answers, options 13 and 14 are set from the cache and the menu is shown
     * again, unless the user has already closed it. This happens even when the result list is
     * empty.
     */
    protected void loadAlbumStatus(final RhapsodyAlbum album) {
        PlaylistService.getLibraryAlbums(userId, new RhapsodyCallbacks.ListCallback<RhapsodyAlbum>() {
            @Override
            public void onSuccess(List<RhapsodyAlbum> result) {
                if (dialog != null) {
                    if (!dialog.isShowing()) {
                        return;
                    }
                }

                updateAlbumButtons(album);
                onCancelClicked(rootView);
            }

            @Override
            public void onFailure(Throwable cause) {

            }

        }, false);
    }

    /**
     * The null callback limits this to refreshing the cached albums.
     */
    protected void syncAlbums() {
        PlaylistService.getLibraryAlbums(userId, null, false);
    }


    @Override
    protected int getSourceType() {
        // Every page built on this class reports source type 1 to the base class.
        return 1;
    }

    /**
     * The cancel label is reset to the skinned string before the options menu is shown.
     */
    protected void onCancelClicked(View v) {
        // Called at the end of each successful status fetch, so the menu reappears with the option
        // visibility just computed.
        if (dialog != null) {
            dialog.setCancelText(SkinStrings.getString("napster_Cancel"));
        }
        showOptionsDialog(v);
    }

    /**
     * Does nothing when isReady() is false. A selected entry that is not a RhapsodyAlbumInfo is
     * ignored, and the dialog then stays open. Otherwise the album detail page for the selected
     * track's album replaces the vfrag container and is put on the back stack.
     */
    public void openAlbumDetail() {
        if (!isReady()) {
            return;
        }

        // selectedPosition must be a valid index into albumInfos, or List.get throws.
        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        // instanceof is false for null, so a null entry is skipped the same way as an entry of
        // another type.
        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            FragRhapsodyAlbumDetail fragmentRhapsodyAlbumDetail = new FragRhapsodyAlbumDetail();
            fragmentRhapsodyAlbumDetail.setAlbum(info.RhapsodyTracks.album);

            replaceFragment(getActivity(), R.id.vfrag, fragmentRhapsodyAlbumDetail, true);

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }


    /**
     * Opens the playlist picker for the selected track, with target kind 1, the track, and null as
     * the third value. The dialog is closed after the page swap is committed.
     */
    public void addAlbumToPlaylist() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            FragRhapsodyMyPlaylists fragmentRhapsodyMyPlaylists = new FragRhapsodyMyPlaylists();
            fragmentRhapsodyMyPlaylists.setTarget(1, info.RhapsodyTracks, null);

            replaceFragment(getActivity(), R.id.vfrag, fragmentRhapsodyMyPlaylists, true);

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }


    /**
     * Despite the name, this sends the id of the selected entry's RhapsodyTracks track. On success
     * it shows a toast of the track name followed by the localized added-to-library text, then
     * refreshes the cached library tracks.
     */
    public void addAlbumToLibrary() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.addAlbumToLibrary(this.userId, info.RhapsodyTracks.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    String msg = info.RhapsodyTracks.name + " " + SkinStrings.getString("napster_added_to_library");
                    WAApplication.instance.showToast(getActivity(), true, msg);

                    syncTracks();
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            // Dismissed as soon as the request is sent; the result arrives later through the
            // callback.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }


    /**
     * Removes the selected track's id from the library. On success it re-syncs the cached tracks
     * and calls onTrackAction with state 2, so a subclass can update its list. Failures are
     * ignored.
     */
    public void removeAlbumFromLibrary() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.removeAlbumFromLibrary(this.userId, info.RhapsodyTracks.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    syncTracks();
                    onTrackAction(info.RhapsodyTracks, 2);
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Adds the selected track to favorites for this speaker's account. Passing the activity lets
     * the service use a context.
     */
    public void addAlbumToFavorites() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.addAlbumToFavorites(this.userId, getActivity(), info.RhapsodyTracks.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Runs the callback base class's own success handling before the toast and the
                    // sync.
                    super.onSuccess(result);

                    // The toast text is the track name, the localized "added to" text and the
                    // favorites label lower-cased, joined by single spaces.
                    String msg =
                        info.RhapsodyTracks.name + " " +
                        SkinStrings.getString(WAApplication.instance, 0, "napster_added_to") + " " +
                                SkinStrings.getString(WAApplication.instance, 0, "napster_Favorites").toLowerCase();
                    WAApplication.instance.showToast(getActivity(), true, msg);

                    // The favorites cache is refreshed 2000 ms later, not at once.
                    scheduleSync();
                }

                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * On success it schedules the delayed favorites sync and calls onTrackAction with state 0. The
     * subclass hook runs at once, before the cache catches up.
     */
    public void removeAlbumFromFavorites() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.removeAlbumFromFavorites(this.userId, info.RhapsodyTracks.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    scheduleSync();
                    onTrackAction(info.RhapsodyTracks, 0);
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Uses the entry's RhapsodyStation, not its track. On success it refreshes the cached artists,
     * which updateArtistButtons reads, and calls onArtistAction with the station.
     */
    public void addStationToFavorites() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.addStation(this.userId, info.RhapsodyStation.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    syncArtists();
                    onArtistAction(info.RhapsodyStation);
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Same station id as addStationToFavorites but a different service call. On success the
     * artists cache is refreshed and a toast of the station name plus the localized label is
     * shown.
     */
    public void addStationToMyStations() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.addStationToMyStations(this.userId, info.RhapsodyStation.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    syncArtists();

                    String msg =
                            info.RhapsodyStation.name + " " +
                                    SkinStrings.getString("napster_Add_to_My_Stations");

                    WAApplication.instance.showToast(getActivity(), true, msg);
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Acts on the entry's RhapsodyAlbum field. On success only the cached albums are refreshed; no
     * hook is called.
     */
    public void removeAlbumFromMyAlbums() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.removeAlbumFromMyAlbums(this.userId, info.RhapsodyAlbum.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    syncAlbums();
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Follows the selected album. On success it refreshes the cached albums, which
     * updateAlbumButtons reads, and calls onAlbumAction.
     */
    public void followAlbum() {
        if (!isReady()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            final RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;


            PlaylistService.followAlbum(this.userId, info.RhapsodyAlbum.id, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    syncAlbums();
                    onAlbumAction(info.RhapsodyAlbum);
                }

                @Override
                public void onFailure(Exception error) {

                }
            });

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Stops early when not ready or when the subscription check finds a suspended or expired
     * account; that check also shows the upgrade dialog. Otherwise it builds a play source from
     * the selected track and starts playback on the speaker.
     */
    public void startStationPlayback() {
        if (!isReady()) {
            return;
        }

        if (checkSubscriptionExpired()) {
            return;
        }

        AlbumInfo albumInfo = dialog.albumInfos.get(dialog.selectedPosition);

        if (albumInfo != null && albumInfo instanceof RhapsodyAlbumInfo) {
            RhapsodyAlbumInfo info = (RhapsodyAlbumInfo)albumInfo;
            RhapsodyTrack track = info.RhapsodyTracks;

            NapsterSourceItem sourceItem = new NapsterSourceItem();

            // Example: a track named "Blue" gives a source named "Blue Station". The search URL is
            // the RhapsodyUrls format with the track id filled in.
            sourceItem.Name = track.name + " Station";
            sourceItem.Source = getSourceName();
            // Looks up the account by speaker uuid and source name. The lookup at the next step
            // uses only the source name.
            sourceItem.loginUserName = RhapsodyAccountManager.getInstance()
                    .getUserInfo(this.userId, getSourceName()).username;
            sourceItem.SearchUrl = String.format(RhapsodyUrls.getSearchUrlFormat(), track.id);
            sourceItem.isRadio = false;
            RhapsodyGetUserInfoItem item = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
            // Only the "Auto_Define" message marks the source as logged in and carries the
            // username as userID. A missing account or any other message sends isLogin 0.
            if(item != null && item.msg != null && item.msg.equals("Auto_Define")){
                sourceItem.isLogin = 1;
                sourceItem.userID = item.username;
            }else{
                sourceItem.isLogin = 0;
            }

            // Playback is started with a one-element list holding an empty AlbumInfo, index 0 and
            // no extra arguments.
            PlaybackService.playSource(sourceItem, Arrays.asList(new AlbumInfo[]{ new AlbumInfo() }), 0, new Object[0]);

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            // Also forces the center menu visible. The loading dialog it shows hides itself after
            // 4000 ms.
            setLoadingIndicator(true);
        }
    }

    /**
     * Queues the selected track to play next on the current speaker. It needs a song-list play
     * medium, a track entry and a track other than the one now playing. Each early exit closes the
     * menu, and the first and last also show a toast.
     */
    public void queueNextTrack() {
        if (!isReady()) {
            return;
        }

        final DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // The play medium must contain SONGLIST-NETWORK or SONGLIST-LOCAL; updatePlaylistMenu uses
        // the same test to enable option 6.
        if (deviceItem == null
                || !(deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK")
                || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {

            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Unable_to_complete_this_operation"));
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            return;
        }

        final AlbumInfo selection = dialog.albumInfos.get(dialog.selectedPosition);

        if (!(selection instanceof RhapsodyAlbumInfo)) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            return;
        }

        AlbumInfo playingInfo = WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo();
        final RhapsodyAlbumInfo track = (RhapsodyAlbumInfo)selection;
        // "Already playing" means title, album and artist all equal those of the speaker's current
        // album info.
        if (playingInfo.title.equals(track.title)
                && playingInfo.album.equals(track.album)
                && playingInfo.artist.equals(track.artist)) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_The_music_is_playing"));
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            return;
        }

        // Every branch below, success or failure, hides this loading dialog again.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Please_wait"));

        PlaybackService.browseCurrentQueue(new CurrentQueueListener() {
            @Override
            public void onSuccess(final SourceCurrentQueueItem sources) {
                // trackList is rebuilt from the queue snapshot, so it mirrors the speaker's queue
                // at this moment.
                if (trackList != null) {
                    trackList.clear();
                }

                for (int i = 0; i < sources.tracksList.size(); i++) {
                    AlbumInfo info = sources.tracksList.get(i);
                    trackList.add(info);
                }

                if (trackList != null) {
                    // 1-based position of the selected track in the current queue
                    int position = 1;
                    boolean alreadyInQueue = false;
                    {
                        // An entry matches when title and album are equal and either artist or
                        // creator is equal. Example: a queue of [X, Y, selected] stops the loop
                        // with position 3.
                        for (AlbumInfo info : trackList) {
                            if (info.title.equals(selection.title)
                                    && info.album.equals(selection.album)
                                    && (info.artist.equals(selection.artist) || info.creator.equals(selection.creator))) {
                                alreadyInQueue = true;
                                break;
                            }

                            position++;
                        }
                    }

                    if (!alreadyInQueue) {
                        // The item targets the current queue of the active source, with an empty
                        // search URL and quality "2".
                        SourceItemBase item = new SourceItemBase();
                        item.Name = "CurrentQueue";
                        item.Source = getSourceName();
                        item.SearchUrl = "";
                        item.isRadio = false;
                        item.Quality = "2";


                        PlaybackService.addToQueue(item, selection, 1, new ServiceCallback() {
                            @Override
                            public void onSuccess(Map value) {
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                                String msg = SkinStrings.getString(WAApplication.instance, 0, "napster_Next_To_Play") +
                                        " " + track.RhapsodyTracks.name;
                                WAApplication.instance.showToast(getActivity(), true, msg);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed"));
                            }
                        });
                    }
                    else {
                        // Remove the existing entry first, then queue it as next
                        final int position1 = position;
                        // The found position is passed as both arguments. The track is added again
                        // only after the removal succeeds, so a failed removal leaves the queue as
                        // it was and shows the failure toast.
                        PlaybackService.removeFromQueue(position, position1, new ServiceCallback() {
                            @Override
                            public void onSuccess(Map value) {
                                SourceItemBase item = new SourceItemBase();
                                item.Name = "CurrentQueue";
                                item.Source = getSourceName();
                                item.SearchUrl = "";
                                item.isRadio = false;
                                item.Quality = "2";


                                PlaybackService.addToQueue(item, selection, 1, new ServiceCallback() {
                                    @Override
                                    public void onSuccess(Map value) {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                                        String msg = SkinStrings.getString(WAApplication.instance, 0, "napster_Next_To_Play") +
                                                " " + track.RhapsodyTracks.name;
                                        WAApplication.instance.showToast(getActivity(), true, msg);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed"));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // Posted to the handler, so the dialog and toast calls run on its
                                // looper, not on the callback's thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed"));
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Browsing the queue failed, so nothing was removed or added; only the loading
                // dialog is hidden and the failure toast shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed"));
                    }
                });
            }
        });

        // The menu closes right after the queue request is sent, before any of the callbacks above
        // run.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /** Saves the shown playlist as the user's own (option 0); the playlist page overrides it. */
    public void onAddToMyMusic() {
    }

    /** Deletes the shown playlist (option 1); the playlist page overrides it. */
    public void onDeletePlaylist() {
    }

    /** Removes the selected track from the shown playlist (option 3); the playlist page overrides it. */
    public void onRemoveFromPlaylist() {
    }

    // The Napster options menu reports its entries by number; each runs the action of its slot.
    @Override
    public void onNapsterOption0() {
        onAddToMyMusic();
    }

    @Override
    public void onNapsterOption1() {
        onDeletePlaylist();
    }

    @Override
    public void onNapsterOption2() {
        addAlbumToPlaylist();
    }

    @Override
    public void onNapsterOption3() {
        onRemoveFromPlaylist();
    }

    @Override
    public void onNapsterOption4() {
        addAlbumToLibrary();
    }

    @Override
    public void onNapsterOption5() {
        removeAlbumFromLibrary();
    }

    /**
     * Option 6 is the play-next entry whose enabled state updatePlaylistMenu sets.
     */
    @Override
    public void onNapsterOption6() {
        queueNextTrack();
    }

    @Override
    public void onNapsterOption7() {
        addAlbumToFavorites();
    }

    @Override
    public void onNapsterOption8() {
        removeAlbumFromFavorites();
    }

    @Override
    public void onNapsterOption9() {
        openAlbumDetail();
    }

    /**
     * Option 10 goes through the subscription check before any playback starts.
     */
    @Override
    public void onNapsterOption10() {
        startStationPlayback();
    }

    @Override
    public void onNapsterOption11() {
        addStationToFavorites();
    }

    @Override
    public void onNapsterOption12() {
        addStationToMyStations();
    }

    @Override
    public void onNapsterOption13() {
        followAlbum();
    }

    @Override
    public void onNapsterOption14() {
        removeAlbumFromMyAlbums();
    }

    /**
     * The host must be a MusicContentPagersActivity, or the cast throws. The center menu is made
     * visible for either flag value. Passing false does nothing more and does not hide a loading
     * dialog.
     */
    protected void setLoadingIndicator(boolean visible) {
        ((MusicContentPagersActivity)getActivity()).setCenterMenuVisible(true);
        if (visible) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"));

            // The hide runs 4000 ms later unless onPause removes it first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 4000);
        }
    }

    /**
     * True only when a speaker is selected and its track source contains this page's source name.
     * Its album info must also be a RhapsodyAlbumInfo whose TrackId is not "0" and equals id.
     * Example: a TrackId of "0" gives false even for id "0".
     */
    protected boolean isTrackPlaying(String id) {
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice == null) {
            return false;
        }

        DeviceInfoExt deviceExtInfo = currentDevice.devInfoExt;


        if (!deviceExtInfo.getDlnaTrackSource().contains(getSourceName())) {
            return false;
        }

        if (deviceExtInfo.albumInfo instanceof RhapsodyAlbumInfo) {
            RhapsodyAlbumInfo albumInfo = (RhapsodyAlbumInfo)deviceExtInfo.albumInfo;
            if (albumInfo == null) {
                return false;
            }

            if (!albumInfo.TrackId.equals("0") && albumInfo.TrackId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    protected void updatePlaylistMenu() {
        // Option 6 is always shown. Only its enabled state depends on the speaker, so the entry
        // stays visible but greyed out when queueing next is not possible.
        setOptionVisible(6, true);

        final DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null
                || !(deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK")
                || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
            setOptionEnabled(6, false);
        }
        else {
            setOptionEnabled(6, true);
        }
    }

    protected boolean checkSubscriptionExpired() {
        // The account is looked up for this speaker and source. Being suspended, or having a state
        // that contains "EXPIRED" in any letter case, counts as expired.
        RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(this.userId, getSourceName());
        if (userInfo.isSuspended || userInfo.state.toUpperCase().contains("EXPIRED")) {
            showUpgradeDialog();
            return true;
        }

        return false;
    }

    /**
     * A showing upgrade dialog is dismissed and replaced. The new dialog has a multi-line title
     * with 10dp side margins, a message made of three localized lines joined by spaces, and two
     * buttons. Touching outside does not close it.
     */
    private void showUpgradeDialog() {
        if (upgradeDialog != null) {
            if (upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
        }

        upgradeDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        upgradeDialog.show();

        upgradeDialog.titleText.setSingleLine(false);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)upgradeDialog.titleText.getLayoutParams();
        layoutParams.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
        layoutParams.rightMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
        upgradeDialog.titleText.setLayoutParams(layoutParams);

        upgradeDialog.setTitle(SkinStrings.getString(WAApplication.instance, 0, "napster_Upgrade_today_for_unlimited_access_to_endless_music_"));
        // Three separate localized strings are joined with single spaces into one message.
        String message = SkinStrings.getString("napster_Unlimited_access_to_millions_of_songs") + " " +
                SkinStrings.getString("napster_Download_any_song__album_or_playlist") + " " +
                SkinStrings.getString("napster_Play_on_mobile__web_and_home_audio_devices");

        upgradeDialog.setMessage(message);
        upgradeDialog.setCancelText(SkinStrings.getString(WAApplication.instance, 0, "napster_Not_right_now"));
        upgradeDialog.setOptionText(SkinStrings.getString(WAApplication.instance, 0, "napster_Upgrade"));
        upgradeDialog.setTwoButtonMode(true);
        upgradeDialog.setCanceledOnTouchOutside(false);

        upgradeDialog.setButtonListener(new MessageDialog.DialogButtonListener() {

            @Override
            public void onConfirm() {
                upgradeDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(isRhapsody() ? "http://account.rhapsody.com": "https://www.aldilife.com/de/aktion"));
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                upgradeDialog.dismiss();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageItem) {
            MessageItem message = (MessageItem)data;
            if (rhapsodyMode && message.getType() == MessageType.Type_Napster_Login_Status) {
                TidalLoginStatus tidalLoginStatus = message.getMessage();

                LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY logout update：" + tidalLoginStatus.loggedIn);
                if (!tidalLoginStatus.loggedIn) {
                    // Posted so the dismissal runs on the handler's looper and not on the thread
                    // that notified the observer. If the page is paused first, onPause drops it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissPendingDialogs();
                        }
                    });
                }

            }
            else if (!rhapsodyMode && message.getType() == MessageType.Type_AldiLife_Login_Status) {
                TidalLoginStatus tidalLoginStatus = message.getMessage();

                LogHelper.AppLogger.log("MUZO-UI", "RHAPSODY Aldi logout update：" + tidalLoginStatus.loggedIn);
                if (!tidalLoginStatus.loggedIn) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissPendingDialogs();
                        }
                    });
                }
            }
            else if (message.getType() == MessageType.Type_Napster_Account_Is_In_Use_In_Another_Location) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllDialogs();
                    }
                });
            }
        }
    }

    /**
     * Closes the options menu if it is showing. upgradeDialog is cleared only when it was showing,
     * so a hidden one stays referenced.
     */
    protected void dismissPendingDialogs() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        if (upgradeDialog != null) {
            if (upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
        }
    }

    /**
     * Performs the same steps as dismissPendingDialogs. update() calls it for the account-in-use
     * message, so a subclass can handle that case apart from a logout.
     */
    protected void dismissAllDialogs() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        if (upgradeDialog != null) {
            if (upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
        }
    }
}
