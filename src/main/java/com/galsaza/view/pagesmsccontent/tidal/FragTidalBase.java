/*
 * Base class for Tidal browsing pages. It repositions the back button and title, binds the
 * pull-to-refresh list, grid and scroll views, and builds the song options menu. It also carries
 * out the "play next" and "add to favourites" actions for the track selected in optionsDialog.
 * Play next reads the speaker's current queue, removes a matching track if one is found, and then
 * inserts the track after the current one through chained PlaybackService callbacks. Observer
 * messages that carry a Tidal login status lead to a logout dialog shared by all pages. Helpers
 * rotate track lists for alarm selection and drive the progress dialog through a reused
 * CusDialogProgItem.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.model.tidal.obervable.TidalLoginStatus;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.AppUtils2;
import com.galsaza.utils.DialogProgManager;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.ActionDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Pages extend this to share the Tidal option handling; the protected PTR fields stay null until
 * initPullableViews finds matching views in a page's layout.
 */
public class FragTidalBase extends FragTabBackBase {
    protected PTRScrollView scrollView;
    protected PTRListView listView;
    protected PTRGridView gridView;
    /**
     * Bound to the looper of the thread that constructs the fragment; network callbacks post
     * through it before touching dialogs and toasts.
     */
    private Handler handler = new Handler();
    /**
     * Static, so one logout dialog is shared by every page instance; handleLoginStatus rebuilds it
     * when it belongs to another activity.
     */
    private static ActionDialog tidalLoginDialog;
    /**
     * Reused by showDefaultProgDialog, which refills its fields on each call rather than
     * allocating a new item.
     */
    public CusDialogProgItem dialogProgItem = new CusDialogProgItem();
    // The speaker the page works on, as current when the page was made.
    protected DeviceItem deviceItem = WAApplication.instance == null ? null : WAApplication.instance.currentDevice;


    @Override
    public void initPageView(View v) {
        super.initPageView(v);
        // Only with this flag set: the back view is pinned to the left edge and centred vertically
        // with a width_5 margin, and the title is laid out to its right with a width_10 margin.
        if(AppConfig.titleBesideBack)
        {
            View vback = v.findViewById(R.id.rl_back);
            if(vback != null) {
                // Fresh LayoutParams replace those inflated from XML, so any rules from the layout
                // file are dropped for this view.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                vback.setLayoutParams(lp);
            }
            View vt = v.findViewById(R.id.vtitle);
            if(vt != null)
            {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                // RIGHT_OF only takes effect when rl_back is a sibling inside the same
                // RelativeLayout as the title.
                lp.addRule(RelativeLayout.RIGHT_OF,R.id.rl_back);
                vt.setLayoutParams(lp);
            }
        }
    }

    /**
     * Binds the page's pull-to-refresh views found under root: the refresh layout, and the PTR
     * list, grid and scroll views this page's lists use.
     */
    protected void initPullableViews(View root) {
        // A null root returns early, leaving the fields untouched and the refresh modes unapplied.
        if (root == null)
            return;
        View v = root.findViewById(R.id.refresh_view);
        // Each instanceof check guards against a missing id or a view of another type, leaving the
        // field as it was instead of throwing ClassCastException.
        if (v instanceof PullToRefreshLayout)
            pullRefreshLayout = (PullToRefreshLayout) v;
        v = root.findViewById(R.id.vptr_list);
        if (v instanceof PTRListView)
            listView = (PTRListView) v;
        v = root.findViewById(R.id.vptr_grid);
        if (v instanceof PTRGridView)
            gridView = (PTRGridView) v;
        v = root.findViewById(R.id.vptr_scroll);
        if (v instanceof PTRScrollView)
            scrollView = (PTRScrollView) v;
        // Styles whichever views were found; onResume applies the same settings again.
        setRefreshModes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies BOTH mode and the loading styles on each resume, after the page may have been
        // rebuilt.
        setRefreshModes();
    }

    @Override
    public void playNext() {
        // Index 5 is the item that loadSongOptions builds with option_Type 5; if that item is
        // disabled, the action does nothing.
        if (!songOptionItems.get(5).bEnable)
            return;
        AlbumInfo aInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        String myRadio = null;
        // Only Tidal tracks are converted with the app's source extra before being queued; tracks
        // from other sources are queued as they are.
        if (aInfo.sourceType.equals(org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.TIDAL)) {
            myRadio = AppUtils2.getSourceExtra(WAApplication.instance);
        }
        aInfo = myRadio != null ? PlaybackService.convertAlbumInfo(aInfo.sourceType, myRadio, aInfo) : aInfo;
        // This local shadows the deviceItem field and reads the current device now, not the one
        // captured when the page was created.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // Appending needs the speaker to be playing from a song list, which holds when the DLNA
        // play medium contains SONGLIST-NETWORK or SONGLIST-LOCAL; any other medium falls through
        // to the "unable to append" toast.
        if (deviceItem != null && (deviceItem.devInfoExt.getDlnaPlayMedium().contains
                ("SONGLIST-NETWORK") || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {

            AlbumInfo info = WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo();
            // When the selected track matches the playing one on title, album and artist, a toast
            // is shown and the queue is left unchanged.
            if (info.title.equals(aInfo.title) && info.album.equals(aInfo.album) && info.artist.equals(aInfo.artist)) {

                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_The_music_is_playing"));
                return;
            }

            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Please_wait"));
            // aInfo is reassigned above, so this effectively final copy is what the anonymous
            // callbacks capture.
            AlbumInfo queuedInfo = aInfo;
            PlaybackService.getCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {

                @Override
                public void onSuccess(SourceCurrentQueueItem resPonse) {

                    if (trackList != null) {
                        trackList.clear();
                    }
                    // Rebuilds trackList from the queue reply. A track whose creator and artist
                    // are both null or empty gets "<unknown>" in both fields, so the comparisons
                    // below always have strings to compare.
                    for (int i = 0; i < resPonse.tracksList.size(); i++) {
                        AlbumInfo album = resPonse.tracksList.get(i);
                        if (TextUtils.isEmpty(album.creator) && TextUtils.isEmpty(album.artist)) {
                            album.creator = "<unknown>";
                            album.artist = "<unknown>";
                        }
                        trackList.add(album);
                    }

                    // If the queue is empty, nothing is added.
                    if (trackList == null || trackList.size() <= 0)
                        return;

                    int index = 0;
                    boolean find = false;

                    // Linear search for the selected track, so index ends as its 0-based position.
                    // A match needs the same title and album plus the same artist or creator; for
                    // example, a match on the third entry leaves index at 2.
                    for (AlbumInfo info : trackList) {
                        if (info.title.equals(queuedInfo.title) && info.album.equals(queuedInfo.album) && (info.artist
                                .equals(queuedInfo.artist) || info.creator.equals(queuedInfo.creator))) {
                            find = true;
                            break;
                        }
                        index++;
                    }


                    // If the track is not queued, it is inserted directly as next to play, using a
                    // CurrentQueue source descriptor.
                    if (!find) {
                        SourceItemBase source = new SourceItemBase();
                        source.Name = "CurrentQueue";
                        source.Source = "";
                        source.SearchUrl = "";
                        source.isRadio = false;
                        source.Quality = "2";

                        PlaybackService.addNextToPlay(source, queuedInfo, 1, new ServiceCallback() {

                            @Override
                            public void onSuccess(Map map) {

                                String str = SkinStrings.getString("tidal_Next_To_Play") + " " + queuedInfo.title;
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                WAApplication.instance.showToast(getActivity(), true, str);
                            }

                            @Override
                            public void onFailure(Throwable error) {

                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
                            }
                        });

                    } else {
                        // Track already queued: remove it (1-based position) and add it again as next
                        final int index0 = index;
                        // Start and end are both index + 1, so the range covers exactly the
                        // matched track; for example, index 2 deletes queue position 3. Only after
                        // that delete succeeds is the track added again as next.
                        PlaybackService.deleteQueueRange(index + 1, index0 + 1, new ServiceCallback() {

                            @Override
                            public void onSuccess(Map result) {

                                SourceItemBase source = new SourceItemBase();
                                source.Name = "CurrentQueue";
                                source.Source = "";
                                source.SearchUrl = "";
                                source.isRadio = false;
                                source.Quality = "2";

                                PlaybackService.addNextToPlay(source, queuedInfo, 1, new ServiceCallback() {

                                    @Override
                                    public void onSuccess(Map map) {

                                        String str = SkinStrings.getString("tidal_Next_To_Play") + " " + queuedInfo.title;
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, str);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {

                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // The failure of the delete is posted to the handler before the
                                // loading dialog is hidden and the failure toast is shown.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onFailure(final Throwable error) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
                        }
                    });
                }
            });

            // The options dialog closes as soon as the queue request starts, without waiting for
            // its callbacks.
            optionsDialog.dismiss();
        } else {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("txt_msg_unable_append"));
        }
    }

    @Override
    public void loadSongOptions() {
        // The skin string array holds keys, and each key is resolved again through
        // SkinStrings.getString below; if the array is null, the existing option items are left in
        // place.
        optionTitles = SkinStrings.getStringArray("tidal_songs_options");
        if (optionTitles == null)
            return;
        if (songOptionItems != null)
            songOptionItems.clear();
        for (int i = 0; i < optionTitles.length; i++) {
            SongOptionItem item = new SongOptionItem();
            item.strTitle = SkinStrings.getString(optionTitles[i]);
            // The position in the array fixes each option. Index 0 is enabled but hidden. Indexes
            // 3 to 7 are visible and enabled. Indexes 8 and 9 are enabled but hidden. Indexes 1
            // and 2, and any index past 9, fall to the default branch: disabled, hidden,
            // option_Type -1 and no icon.
            if (i == 0) {
                item.bVisible = false;
                item.bEnable = true;
                item.option_Type = 0;
                item.icon_ID = R.drawable.icon_option0;
            } else {
                switch (i) {
                    case 3:
                        item.bVisible = true;
                        item.bEnable = true;
                        item.option_Type = 3;
                        item.icon_ID = R.drawable.icon_option1;
                        break;
                    case 4:
                        item.bVisible = true;
                        item.bEnable = true;
                        item.option_Type = 4;
                        item.icon_ID = R.drawable.icon_option2;
                        break;
                    case 5:
                        item.bVisible = true;
                        item.bEnable = true;
                        item.option_Type = 5;
                        item.icon_ID = R.drawable.icon_option3;
                        break;
                    case 6:
                        item.bVisible = true;
                        item.bEnable = true;
                        item.option_Type = 6;
                        // With hideAccountOptions set, options 6 and 7 are hidden until a Tidal
                        // user is logged in.
                        if (AppConfig.hideAccountOptions && TidalAccountManager.getInstance().getUserInfo() == null) {
                            item.bVisible = false;
                        }
                        item.icon_ID = R.drawable.icon_option4;
                        break;
                    case 7:
                        item.bVisible = true;
                        item.bEnable = true;
                        item.option_Type = 7;
                        if (AppConfig.hideAccountOptions && TidalAccountManager.getInstance().getUserInfo() == null) {
                            item.bVisible = false;
                        }
                        item.icon_ID = R.drawable.icon_option5;
                        break;
                    case 8:
                        item.bVisible = false;
                        item.bEnable = true;
                        item.option_Type = 8;
                        item.icon_ID = R.drawable.icon_option7_an;
                        break;
                    case 9:
                        item.bVisible = false;
                        item.bEnable = true;
                        item.option_Type = 9;
                        item.icon_ID = R.drawable.icon_option6_an;
                        break;
                    default:
                        item.bVisible = false;
                        item.bEnable = false;
                        item.option_Type = -1;
                        item.icon_ID = 0;
                        break;
                }
            }
            songOptionItems.add(item);
        }
    }

    /**
     * Static, so it applies to every Tidal page; while it is true, handleLoginStatus shows no
     * logout dialog.
     */
    public static boolean suppressLoginAlert;


    @Override
    public void onTidalFavoriteAdded() {
        super.onTidalFavoriteAdded();
        // The loading dialog is hidden after 15000 ms even if addTrackCallback never fires; a
        // callback arriving earlier hides it sooner.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Add____"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);
        // Adds the selected track to favourites. It passes the logged-in user's userId, uses the
        // sessionId as the access token, and turns song_id into a string by appending it to "".
        AlbumInfo aInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        String userId = TidalAccountManager.getInstance().getUserInfo().userId;
        String accessToken = TidalAccountManager.getInstance().getUserInfo().sessionId;
        SearchApi.addFavorite(userId, "tracks", "trackId", aInfo.song_id + "", accessToken, addTrackCallback);
    }

    /**
     * Both outcomes post to the handler, so hiding the dialog and showing the toast happen on the
     * handler's thread rather than in the SearchApi callback.
     */
    private SearchApi.TidalActionCallback addTrackCallback = new SearchApi.TidalActionCallback() {

        @Override
        public void onSuccess(String json) {

            if (handler == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_successfully"));
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {

            if (handler == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
                }
            });
        }
    };


    /**
     * Puts each found view in BOTH mode so it can be pulled from either end. The grid and list get
     * a 40%-white loading text colour through the proxy requested with (false, true), and the list
     * also gets a text size of 14. The scroll view keeps its default loading text.
     */
    private void setRefreshModes() {
        if (gridView != null) {
            gridView.getLoadingLayoutProxy(false, true)
                    .setLoadingTextColor(
                            WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
            gridView.setJustScrolling(true);
        }
        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.setJustScrolling(true);
            listView.getLoadingLayoutProxy(false, true)
                    .setLoadingTextColor(
                            WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            listView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }
        if (scrollView != null) {
            scrollView.setMode(PullToRefreshBase.Mode.BOTH);
            scrollView.setJustScrolling(true);
        }
    }

    // Shows a one-time dialog when the Tidal account has been logged out
    private void handleLoginStatus(final TidalLoginStatus status) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (suppressLoginAlert)
                    return;
                // A logged-in status shows nothing; only a logout raises the dialog.
                if (status.loggedIn)
                    return;
                // The shared dialog is reused only while its owner is this page's activity; a
                // different activity gets a new dialog built on its own context.
                if (tidalLoginDialog == null || tidalLoginDialog.getOwnerActivity() != getActivity()) {
                    tidalLoginDialog = new ActionDialog(getActivity());
                    tidalLoginDialog.setOwnerActivity(getActivity());
                }
                // While the dialog is already showing, repeated logout messages do not stack
                // further dialogs.
                if (tidalLoginDialog.isShowing())
                    return;
                tidalLoginDialog.setConfirmText(SkinStrings.getString("tidal_I_got_it"));
                tidalLoginDialog.setCancelVisible(false);
                if (status.loggedIn) {
                    tidalLoginDialog.setMessage("");
                } else {
                    tidalLoginDialog.setMessage(SkinStrings.getString("tidal_Tidal_account_has_logout"));
                }
                // Confirming dismisses the dialog and then posts a swap of the vfrag container to
                // the Tidal login page.
                tidalLoginDialog.setListener(new ActionDialog.ActionDialogListener() {

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        if (handler == null)
                            return;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                FragTiDalLogin frag = new FragTiDalLogin();
                                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                            }
                        });

                    }
                });
                tidalLoginDialog.show();
            }
        });

    }

    @Override
    public void update(Observable observable, Object data) {
        // The parent handles the message first; here, only a MessageItem of type
        // Type_Tidal_Login_Status is acted on, and its payload is passed on as the login status.
        super.update(observable, data);
        if (data instanceof MessageItem) {
            MessageItem item = (MessageItem) data;

            if (item.getType() == MessageType.Type_Tidal_Login_Status) {
                handleLoginStatus(item.getMessage());
            }

        }
    }


    /** Opens the now-playing panel, once a list was handed to the speaker. */
    public void showPlayView() {
        if (getActivity() != null) {
            FragMenuContentCT.switchPanel(getActivity(), true);
        }
    }

    /** Opens the preset dialog to keep the item in one of the speaker's presets. */
    protected void showPresetDialog(PresetModeItem item) {
        // A new PubPresetFuc is created for each call.
        new PubPresetFuc().addPreset(item);
    }

    /** Colours the text of the page's empty view (emtpy_textview). */
    protected void setEmptyMessageColor(View rootView, int color) {
        if (rootView == null)
            return;
        View v = rootView.findViewById(R.id.emtpy_textview);
        if (v instanceof TextView)
            ((TextView) v).setTextColor(color);
    }

    /** Colours the page's background. */
    protected void setPageBackground(View rootView, int color) {
        if (rootView != null)
            rootView.setBackgroundColor(color);
    }

    // Returns the list rotated so that the item at index comes first
    protected List<AlbumInfo> rotateList(List<AlbumInfo> tracks, int index) {
        // The same list is returned for null, empty, index 0 or an index past the end. Otherwise a
        // new list is built and the input stays unchanged; for example, [A, B, C, D] with index 2
        // gives [C, D, A, B].
        if (tracks == null || tracks.size() == 0 || index == 0 || index >= tracks.size()) {
            return tracks;
        }
        List<AlbumInfo> rotatedList = new ArrayList<AlbumInfo>();
        rotatedList.addAll(tracks.subList(index, tracks.size()));
        rotatedList.addAll(tracks.subList(0, index));
        return rotatedList;
    }


    /**
     * Puts the chosen track first, wraps the tracks and the source into an alarm item named after
     * the source, and hands it to the host activity. The page must be hosted by
     * AlarmMusicSelectActivity, or the cast throws.
     */
    protected void openAlarmMusicSelect(SourceItemBase source, List<AlbumInfo> tracks, int position) {
        tracks = rotateList(tracks, position);
        MusicSourceContent content = new MusicSourceContent(source, tracks);

        AlarmMusicItem item = new AlarmMusicItem("", content);
        item.setSourceName(source.Name);
        ((AlarmMusicSelectActivity) this.getActivity()).selectAlbum(item);
    }

    public void showDialogProg(CusDialogProgItem dialogProgItem) {
        // The item is passed to the DialogProgManager singleton, which shows the dialog the item
        // describes.
        DialogProgManager.getInstance().show(dialogProgItem);
    }

    // Hides the progress dialog: the default item is shown with visible set to false.
    public void showDefaultProgDialog() {
        // Recreates the shared item if it was nulled, then fills it with the current activity, an
        // empty message, visible false, bNavigationBackClick true and bAutoDefineDialog true
        // before passing it on.
        if (dialogProgItem == null)
            dialogProgItem = new CusDialogProgItem();
        dialogProgItem.cxt = this.getActivity();
        dialogProgItem.message = "";
        dialogProgItem.visible = false;
        dialogProgItem.bNavigationBackClick = true;
        dialogProgItem.bAutoDefineDialog = true;
        showDialogProg(dialogProgItem);
    }
}
