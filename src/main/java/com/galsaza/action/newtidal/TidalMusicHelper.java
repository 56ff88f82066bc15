/*
 * Connects the shared music-browsing UI to the TIDAL source and the speaker being controlled, by
 * implementing the playlist callback interface. Device-bound actions read their device from the
 * application singleton, which is the selected device under the playlist debug flag and the
 * current one otherwise. They reach the device through a DLNA service provider or the playback
 * service. Slow speaker calls show a loading dialog that their result paths hide, with a
 * ten-second fallback on the shared main-thread handler. Favourites use an album DAO keyed on a
 * list's first track, playback builds either a one-item radio queue or TIDAL media data, and many
 * entry points delegate to openPlaylist, openSharePlaylist or requestToken.
 */
package com.galsaza.action.newtidal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.callback.AccountCallback;
import com.zentalia.callback.DataCallback;
import com.zentalia.callback.ListCallback;
import com.zentalia.callback.RequestParams;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.lpmdpkit.PresetDataBuilder;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMediaData;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.account.TidalAccountManager;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.UserInfoCallback;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayItem;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidalui.page.FragTidalHome;
import com.zentalia.lpmstidalui.page.FragTidalLogin;
import com.zentalia.playlist.PlaylistCallback;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.playlist2.PlayListGroup;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.prime.DialogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.PlayOtherDevicePopup;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The class keeps no per-instance state apart from the static handler. Device, session and UI
 * state are read from application-wide singletons each time a method runs, so every call acts on
 * whatever device and account are current at that moment.
 */
public class TidalMusicHelper implements PlaylistCallback {
    /**
     * A main-looper handler shared by the logout and login flows to post the delayed dialog hide.
     * The posted runnables are never removed, so the hide still fires ten seconds later even after
     * a result path has already closed the dialog.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asks for confirmation and then logs the TIDAL account out on the speaker. On confirm it
     * resolves the device and its provider, shows the wait dialog and calls the provider with the
     * account's source. On success it clears the local session and the fragment's child back
     * stack, then fetches user info again to choose the page to show. A missing device or provider
     * ends with a "Logout error" toast before any dialog is shown.
     */
    @Override
    public void navigateToLogin(Fragment fragment, LPAccount account) {
        String title = fragment.getString(R.string.new_tidal_Logout);
        String content = fragment.getString(R.string.new_tidal_Would_you_like_to_log_out_);
        String cancel = fragment.getString(R.string.new_tidal_Cancel);
        String del = fragment.getString(R.string.new_tidal_Logout);
        DialogHelper.showDialog(fragment.getActivity(), title, content, cancel, del, new DialogHelper.DialogCallback() {
            @Override
            public void onConfirm() {
                DeviceItem deviceItem;
                // This is the same device-selection rule used by the login and token flows, so
                // logout acts on the speaker those flows talk to.
                if (PlaylistContext.isDebug) {
                    deviceItem = WAApplication.instance.selectedDevice;
                } else {
                    deviceItem = WAApplication.instance.currentDevice;
                }
                if (deviceItem == null) {
                    CipherUtils.showToast(fragment.getContext(), "Logout error");
                    return;
                }
                DlnaServiceProvider provider = ServiceManager.getInstance().getProvider(deviceItem.uuid);
                if (provider == null) {
                    Log.e("LPMSHelperImpl", "on tidal logout error provider is null");
                    CipherUtils.showToast(fragment.getContext(), "Logout error");
                    return;
                }
                String text = SkinStrings.getString("setting_Please_wait");
                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), true, text);
                // Hide the loading dialog after 10 seconds at the latest
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                    }
                }, 10000);
                // The anonymous callbacks below need an effectively final variable, and deviceItem
                // is not one because it is assigned in two branches.
                DeviceItem finalDeviceItem = deviceItem;
                // The session is cleared only when this provider call succeeds. The "Result" entry
                // of its map is logged, not checked.
                provider.fetchKeyValue(account.getSource(), new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        AppLogger.log("MUZO-UI", "on logout result = " + Objects.requireNonNull(map.get("Result")).toString());
                        // The old session and its child pages are removed before the user info is
                        // fetched again, so nothing from the old account remains under the page
                        // added next.
                        TidalAccountManager.clearSession();
                        FragmentNavigator.clearChildBackStack(fragment);
                        // The speaker's answer picks the next page: user info leads to the home
                        // page, and a login URL leads to the login page carrying that URL. Both
                        // pages are flagged with the logout state and added without going onto the
                        // back stack.
                        TidalAccountHelper.fetchUserInfo(fragment.getContext(), finalDeviceItem, new UserInfoCallback() {
                            @Override
                            public void onUserInfoReceived(TidalUserInfo userInfo) {
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, "");
                                // The back stack is cleared once more right before adding, so the
                                // new page is the only child entry even if pages were pushed while
                                // the fetch ran.
                                FragmentNavigator.clearChildBackStack(fragment);
                                FragTidalHome home = new FragTidalHome();
                                home.setLogoutState(true);
                                FragmentNavigator.addChildFragment(fragment, home, false);
                            }

                            @Override
                            public void onTokenReceived(String loginUrl) {
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, "");
                                FragmentNavigator.clearChildBackStack(fragment);
                                FragTidalLogin login = new FragTidalLogin();
                                login.setLogoutState(true);
                                login.setLoginUrl(loginUrl);
                                FragmentNavigator.addChildFragment(fragment, login, false);
                            }

                            @Override
                            public void onError(Exception e) {
                                // On error only the dialog is hidden; the session is already
                                // cleared, but the current page stays on screen.
                                e.printStackTrace();
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, "");
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A failed provider call leaves the local session untouched and reports
                        // the failure with a toast.
                        error.printStackTrace();
                        Log.e("LPMSHelperImpl", "onLogout error = " + error.getMessage());
                        CipherUtils.showToast(fragment.getContext(), "Logout error");
                        WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, "");
                    }
                });
            }

            @Override
            public void onClose() {

            }
        });
    }

    /**
     * Starts TIDAL sign-in through the speaker and hands the resulting auth URL and the device
     * UUID to the callback. Sources other than TIDAL, compared ignoring case, return at once
     * without calling the callback. A missing device fails the callback before any dialog is
     * shown.
     */
    @Override
    public void navigateToLoginWithCallback(Fragment fragment, LPAccount account, AccountCallback callback) {
        LogDelegate.info("LPMSTidalUI", "login success = " + GsonUtils.toJson3(account));
        if ("Tidal".equalsIgnoreCase(account.getSource())) {
            DeviceItem deviceItem;
            if (PlaylistContext.isDebug) {
                deviceItem = WAApplication.instance.selectedDevice;
            } else {
                deviceItem = WAApplication.instance.currentDevice;
            }
            if (deviceItem == null) {
                if (callback != null) {
                    callback.onFailure(new Exception("device is null"));
                }
                return;
            }
            // The same UUID builds the login URL below and is passed as the second argument of
            // callback.onSuccess.
            String deviceId = deviceItem.devStatus.uuid;
            String text = SkinStrings.getString("setting_Please_wait");
            WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), true, text);
            // Hide the loading dialog after 10 seconds at the latest
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                }
            }, 10000);
            // The speaker's HTTP response body carries the auth URL that is handed on.
            TidalAccountHelper.openAuthPage(deviceItem, TidalManager.getInstance().getLoginUrl(deviceId), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    HttpResponse response = (HttpResponse) result;
                    // A null response fails the callback but leaves the loading dialog for the
                    // ten-second timer to hide.
                    if (response == null) {
                        if (callback != null) {
                            callback.onFailure(new Exception("response is null"));
                        }
                        return;
                    }
                    String tidalUrl = response.body;
                    AppLogger.log("MUZO-UI", "tidal gotoLogin onSuccess: " + tidalUrl);
                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                    if (callback != null) {
                        // Backslashes are stripped from the body before it reaches the callback,
                        // so a body of a\/b\/c arrives as a/b/c.
                        callback.onSuccess(tidalUrl.replace("\\", ""), deviceId);
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                    // The dialog is hidden before the failure is passed on, matching the success
                    // path.
                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
        }
    }

    /**
     * Checks the favourites store for the list's first track, filed under the radio source type.
     * The track id must parse as a long: a non-numeric id throws, is logged, and gives false. An
     * empty list queries with only the source type set.
     */
    @Override
    public boolean isFavorite(LPPlayMusicList playString) {
        try {
            AlbumInfoDao dao = new AlbumInfoDao();
            AlbumInfo info = new AlbumInfo();
            info.sourceType = "Zentalia Radio";
            if (playString.getList() != null && !playString.getList().isEmpty()) {
                LPPlayItem item = playString.getList().get(0);
                if (item != null) {
                    info.playUri = item.getTrackUrl();
                    info.title = item.getTrackName();
                    info.song_id = Long.parseLong(item.getTrackId());
                    info.albumArtURI = item.getTrackImage();
                }
            }
            return dao.isFavorite(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void addFavorite(LPPlayMusicList playString) {
        try {
            AlbumInfoDao dao = new AlbumInfoDao();
            AlbumInfo info = new AlbumInfo();
            info.sourceType = "Zentalia Radio";
            if (playString.getList() != null && !playString.getList().isEmpty()) {
                LPPlayItem item = playString.getList().get(0);
                if (item != null) {
                    info.playUri = item.getTrackUrl();
                    info.title = item.getTrackName();
                    info.song_id = Long.parseLong(item.getTrackId());
                    info.albumArtURI = item.getTrackImage();
                }
            }
            // The DAO's boolean picks the toast. A parse failure above throws before either toast,
            // so in that case the user sees nothing.
            boolean ret = dao.addFavorite(info);
            if (ret) {
                CipherUtils.showToast(WAApplication.instance, SkinStrings.getString("playview_collect_success"));
            } else {
                CipherUtils.showToast(WAApplication.instance, SkinStrings.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same key as isFavorite and addFavorite; the DAO result is not reported, and a parse
     * failure is only logged.
     */
    @Override
    public void removeFavorite(LPPlayMusicList playString) {
        try {
            AlbumInfoDao dao = new AlbumInfoDao();
            AlbumInfo info = new AlbumInfo();
            info.sourceType = "Zentalia Radio";
            if (playString.getList() != null && !playString.getList().isEmpty()) {
                LPPlayItem item = playString.getList().get(0);
                if (item != null) {
                    info.playUri = item.getTrackUrl();
                    info.title = item.getTrackName();
                    info.song_id = Long.parseLong(item.getTrackId());
                    info.albumArtURI = item.getTrackImage();
                }
            }
            dao.removeFavorite(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a list on the current speaker by one of three paths: a null list toggles play and
     * pause, a list whose account source is the radio source builds a one-track radio queue, and
     * any other list goes through the TIDAL media-data path.
     */
    @Override
    public void openPlaylist(Activity activity, LPPlayMusicList playList) {
        if (playList == null) {
            // 播放/暂停点击
            togglePlayback();
            return;
        } else {
            // The radio path needs the current service; without one the call does nothing.
            if (playList.getAccount() != null && "Zentalia Radio".equalsIgnoreCase(playList.getAccount().getSource())) {
                DlnaServiceProvider provider = WAApplication.instance.getCurrentService();
                if (provider == null) {
                    return;
                }
                // Only the first item is used. With an empty list the queue still gets one entry
                // that holds just the source type.
                SourceItemBase radio = new SourceItemBase();
                radio.Source = "Zentalia Radio";
                radio.isRadio = true;
                List<AlbumInfo> trackInfoList = new ArrayList<>();
                AlbumInfo info = new AlbumInfo();
                info.sourceType = "Zentalia Radio";
                if (playList.getList() != null && !playList.getList().isEmpty()) {
                    LPPlayItem item = playList.getList().get(0);
                    if (item != null) {
                        radio.Name = item.getTrackName();
                        info.playUri = item.getTrackUrl();
                        info.title = item.getTrackName();
                        // A non-numeric track id is logged and song_id keeps its default, so the
                        // queue is still created.
                        try {
                            info.song_id = Long.parseLong(item.getTrackId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        info.albumArtURI = item.getTrackImage();
                    }
                }
                trackInfoList.add(info);
                // The XML is built around the single entry at index 0. It is then created on the
                // speaker with the "Tidal 2.0" label and the radio's name.
                String xmlText = PlayListXmlBuilder.toPlaylistXmlWithIndex(radio, trackInfoList, 0);
                provider.createQueue(xmlText, "Tidal 2.0", radio.Name, 0);
                if (WAApplication.instance.currentDevice != null) {
                    WAApplication.instance.currentDevice.devInfoExt.setDlnaTrackURI(radio.PicUrl);
                }
                // Callers must pass a FragmentActivity here, or the cast throws
                // ClassCastException.
                FragmentActivity act = (FragmentActivity) activity;
                FragMenuContentCT.switchPanel(act, true);
                FragMenuContentCT.showRadioPlayControl(act);
                return;
            }
        }
        // The list is serialised to single-source JSON and parsed back into media data. If the
        // list has no header or parsing gives null, nothing is played and no panel changes.
        String mediaData = PresetDataBuilder.getInstance().buildSingleSource(playList);
        CipherUtils.logLong("LPMDPKit", "mediaData=" + mediaData);
        LPPlayMediaData data = GsonUtils.fromJson(mediaData, LPPlayMediaData.class);
        if (playList == null || playList.getHeader() == null) return;
        if (data == null) return;
        SourceItemBase playbackSource = new SourceItemBase();
        LPPlayHeader header = playList.getHeader();
        // The header supplies the display name and search URL, and the account supplies the user
        // id. The source is always sent as logged in, with version "2.0".
        playbackSource.Name = header.getHeadTitle();
        playbackSource.Source = "Tidal";
        playbackSource.SearchUrl = header.getSearchUrl();
        playbackSource.isRadio = false;
        playbackSource.SrcParent = "";
        playbackSource.Source = "TiDal";
        playbackSource.sourceVersion = "2.0";
        if (playList.getAccount() != null) {
            playbackSource.userID = playList.getAccount().getUserId();
        }
        playbackSource.isLogin = 1;
        // Playback goes to the playback service; then the player panel is switched on with its
        // footer visible.
        PlaybackService.playMedia(playbackSource, data);
        FragmentActivity act = (FragmentActivity) activity;
        FragMenuContentCT.switchPanel(act, true);
        FragMenuContentCT.setFooterHidden(act, false);
    }

    /**
     * Flips the play state on the current service from the device's last known DLNA status and
     * stores the new status locally at once, without waiting for the device. STOPPED and
     * PAUSED_PLAYBACK call play, and PLAYING calls pause. Any other status sends nothing and is
     * stored back unchanged.
     */
    private void togglePlayback() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt info = deviceItem.devInfoExt;
        if (info == null) {
            return;
        }
        // The pause/play delay timer is restarted before the command is sent.
        deviceItem.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
        String curState = info.getDlnaPlayStatus();
        String dlnaTrackSrc = info.getDlnaTrackSource();
        if (curState.equals("STOPPED")) {
            WAApplication.instance.getCurrentService().play();
            curState = "PLAYING";
        } else if (curState.equals("PLAYING")) {
            WAApplication.instance.getCurrentService().pause();
            curState = "PAUSED_PLAYBACK";
        } else if (curState.equals("PAUSED_PLAYBACK")) {

            WAApplication.instance.getCurrentService().play();

            // When resuming, a track source equal to the literal here keeps the stored status at
            // PAUSED_PLAYBACK even though play was sent. Any other source, for example, is stored
            // as PLAYING.
            if (!dlnaTrackSrc.equals("Prime")) {
                curState = "PLAYING";
            }
        }
        info.setDlnaPlayStatusByLocal(curState);
    }

    @Override
    public void playOnAnotherDevice(Fragment fragment, LPPlayMusicList playList) {
        // Opens the device-choice popup below the fragment's view, carrying the list along.
        new PlayOtherDevicePopup(fragment, playList).showAsDropDown(fragment.getView());
    }

    @Override
    public void openPreset(Fragment fragment, LPPlayMusicList playList) {
        TidalPresetHelper.saveMusicListAsPreset(fragment, playList);
    }

    /**
     * Inside the music content pager this switches to the browse tab; in any other host it
     * finishes that activity.
     */
    @Override
    public void switchToTab(Fragment fragment) {
        if (fragment.getActivity() instanceof MusicContentPagersActivity) {
            MusicContentPagersActivity act = (MusicContentPagersActivity) fragment.getActivity();
            act.showBrowse(true);
        } else {
            fragment.getActivity().finish();
        }
    }

    /**
     * Gets an access token by fetching TIDAL user info from the speaker. The request receives the
     * token on success, or an empty string when the speaker returns a login URL or the fetch
     * fails. Callers can therefore treat an empty string as meaning no token.
     */
    @Override
    public void requestToken(final Fragment fragment, String param, final TitledFragmentRequest request) {
        Log.e("LPMSHelperImpl", "refreshTokenFromDevice...");
        DeviceItem deviceItem = null;
        if (PlaylistContext.isDebug) {
            deviceItem = WAApplication.instance.selectedDevice;
        } else {
            deviceItem = WAApplication.instance.currentDevice;
        }
        // Unlike logout, this passes a null device straight to the helper instead of stopping
        // early.
        TidalAccountHelper.fetchUserInfo(WAApplication.instance, deviceItem, new UserInfoCallback() {
            @Override
            public void onUserInfoReceived(TidalUserInfo tidalUserInfo) {
                if (request != null) {
                    request.onResult(tidalUserInfo.getAccess_token());
                }
                // After the token is delivered, the premium state is checked without a callback.
                TidalAccountManager.checkPremiumState((PremiumCallback) null);
            }

            @Override
            public void onTokenReceived(String loginUrl) {
                if (request != null) {
                    request.onResult("");
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                if (request != null) {
                    request.onResult("");
                }
            }
        });
    }

    /**
     * Picks a TIDAL list as alarm music. It builds playlist info from the header's search URL and
     * the list's current index, titles it with the header title, and hands it to the alarm music
     * picker. The host activity must be AlarmMusicSelectActivity, or the cast throws. A null list
     * or header returns without selecting.
     */
    @Override
    public void switchToPlaylistFragment(Fragment fragment, LPPlayMusicList playList) {
        if (playList == null || playList.getHeader() == null) {
            return;
        }
        org.teleal.cling.support.playqueue.callback.model.PlayListInfo trackinfo = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
        trackinfo.searchUrl = playList.getHeader().getSearchUrl();
        trackinfo.lastPlayIndex = playList.getIndex();
        AlarmMusicItem musicItem = new AlarmMusicItem("Tidal", trackinfo);
        musicItem.setTitle(playList.getHeader().getHeadTitle());
        ((AlarmMusicSelectActivity) fragment.getActivity()).selectAlbum(musicItem);
    }

    /**
     * When TIDAL is supported, sends both names to the speaker through appendTracksWithContext.
     * Without support or a current service it does nothing, and the result is ignored either way.
     */
    @Override
    public void renameTitle(String currentName, String newName) {
        if (TidalAccountHelper.isTidalServiceSupported()) {
            DlnaServiceProvider serviceProvider = WAApplication.instance.getCurrentService();
            if (serviceProvider == null) {
                return;
            }
            serviceProvider.appendTracksWithContext(currentName, newName, new ServiceCallback() {
                @Override
                public void onSuccess(Map map) {
                }

                @Override
                public void onFailure(Throwable error) {

                }
            });
        }
    }

    /**
     * Reads the TIDAL quality that the speaker reports for a search URL. Without TIDAL support the
     * callback gets a "not support" error. With support but no current service the method returns
     * and the callback is never called.
     */
    @Override
    public void fetchPlaylistDetail(String searchUrl, DataCallback callback) {
        if (TidalAccountHelper.isTidalServiceSupported()) {
            DlnaServiceProvider serviceProvider = WAApplication.instance.getCurrentService();
            if (serviceProvider == null) {
                return;
            }
            serviceProvider.appendTracksByKey(searchUrl, new ServiceCallback() {
                @Override
                public void onSuccess(Map map) {
                    // The quality must be an integer from 0 to 3. For example, "2" gives
                    // onResult(2), while "5", "x" or a missing key fall through to onFailure with
                    // "get quality error".
                    if (map != null && map.containsKey("quality")) {
                        Object quality = map.get("quality");
                        if (quality != null) {
                            try {
                                int value = Integer.parseInt(quality.toString());
                                if (value >= 0 && value <= 3) {
                                    if (callback != null) {
                                        callback.onResult(value);
                                    }
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    onFailure(new Exception("get quality error"));
                }

                @Override
                public void onFailure(Throwable error) {
                    if (callback != null) {
                        // The original error is wrapped in a new exception that keeps only its
                        // message.
                        callback.onError(new Exception(error.getMessage()));
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(new Exception("not support"));
            }
        }
    }

    /**
     * Puts the list's first TIDAL track next to play in the speaker's current queue. Lists whose
     * account source isn't TIDAL return at once. If that track is already playing, a toast says
     * so. Otherwise the current queue is fetched; if the track is in it, playback jumps there
     * first, and either way the track is then added through addNextToPlay.
     */
    @Override
    public void openSharePlaylist(Fragment fragment, LPPlayMusicList playList) {
        if (playList == null || playList.getAccount() == null || !"Tidal".equalsIgnoreCase(playList.getAccount().getSource())) {
            return;
        }
        AlbumInfo newAlbum = new AlbumInfo();
        // Fields are filled only for TIDAL header and item types; other types leave the album at
        // its defaults, which still go through the checks below.
        if (playList.getHeader() instanceof TidalHeader) {
            TidalHeader header = (TidalHeader) playList.getHeader();
            newAlbum.searchUrl = header.getSearchUrl();
        }
        if (playList.getList() != null && !playList.getList().isEmpty()) {
            if (playList.getList().get(0) instanceof TidalPlayItem) {
                TidalPlayItem item = (TidalPlayItem) playList.getList().get(0);
                newAlbum.title = item.getTrackName();
                newAlbum.album = item.getAlbumName();
                newAlbum.artist = item.getTrackArtist();
                newAlbum.albumArtURI = item.getTrackImage();
                newAlbum.creator = item.getTrackArtist();
                // The quality is taken from TidalManager's setting at the moment of the call.
                newAlbum.quality = TidalManager.getInstance().getCurrentQuality();

                try {
                    newAlbum.song_id = Long.parseLong(item.getTrackId());
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                newAlbum.playUri = item.getTrackUrl();
                newAlbum.sourceType = "Tidal";
                newAlbum.isVideo = item.isVideo;
            }
        }
        try {
            // Any exception here, such as a NullPointerException when there is no current device,
            // is logged and the flow goes on to the queue.
            AlbumInfo dlnaAlbumInfo = WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo();
            if (isSameTrack(newAlbum, dlnaAlbumInfo)) {
                WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_The_music_is_playing"));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is shown before the queue fetch, and each later path hides it again.
        WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), true, SkinStrings.getString("content_Please_wait"));
        final List<AlbumInfo> tracks = new ArrayList<>();
        PlaybackService.getCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {
            @Override
            public void onSuccess(SourceCurrentQueueItem result) {
                // An empty or missing queue, or one holding only null entries, ends the flow here
                // and hides the loading dialog.
                if (result == null || result.tracksList == null || result.tracksList.isEmpty()) {
                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                    return;
                }
                // Null entries are dropped. Tracks with neither creator nor artist get "<unknown>"
                // for both, and this edits the queue result's own objects.
                for (AlbumInfo info : result.tracksList) {
                    if (info != null) {
                        if (TextUtils.isEmpty(info.creator) && TextUtils.isEmpty(info.artist)) {
                            info.creator = "<unknown>";
                            info.artist = "<unknown>";
                        }
                        tracks.add(info);
                    }
                }
                if (tracks.isEmpty()) {
                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                    return;
                }
                // index counts 1-based among the non-null tracks. For tracks A, B and C with a
                // match on B, the loop breaks with index 2. With no match it ends one past the
                // count and is not used.
                boolean isFound = false;
                int index = 1;
                for (AlbumInfo t : tracks) {
                    if (isSameTrack(newAlbum, t)) {
                        isFound = true;
                        break;
                    }
                    index++;
                }
                if (!isFound) {
                    // The new item is tagged with the current queue's name, source, search URL and
                    // quality, and is added with position argument 1.
                    SourceItemBase sourceItem = new SourceItemBase();
                    sourceItem.Name = result.Name;
                    sourceItem.Source = result.Source;
                    sourceItem.SearchUrl = result.SearchUrl;
                    sourceItem.isRadio = false;
                    sourceItem.Quality = result.Quality;
                    PlaybackService.addNextToPlay(sourceItem, newAlbum, 1, new ServiceCallback() {
                        @Override
                        public void onSuccess(Map map) {
                            WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                            WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_Next_To_Play") + " " + newAlbum.title);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            error.printStackTrace();
                            WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                            WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_Added_failed"));
                        }
                    });
                } else {
                    // The found position is passed as both arguments of playAt. Only after that
                    // call succeeds is the track added next to play, and a failure of either call
                    // hides the dialog with an "Added failed" toast.
                    PlaybackService.playAt(index, index, new ServiceCallback() {
                        @Override
                        public void onSuccess(Map map) {
                            SourceItemBase sourceItem = new SourceItemBase();
                            sourceItem.Name = result.Name;
                            sourceItem.Source = result.Source;
                            sourceItem.SearchUrl = result.SearchUrl;
                            sourceItem.isRadio = false;
                            sourceItem.Quality = result.Quality;
                            PlaybackService.addNextToPlay(sourceItem, newAlbum, 1, new ServiceCallback() {
                                @Override
                                public void onSuccess(Map map) {
                                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                                    WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_Next_To_Play") + " " + newAlbum.title);
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    error.printStackTrace();
                                    WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                                    WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_Added_failed"));
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            error.printStackTrace();
                            WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                            WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_Added_failed"));
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                WAApplication.instance.showToast(fragment.getActivity(), true, SkinStrings.getString("content_Added_failed"));
            }
        });
    }

    /**
     * Two tracks match when their trimmed source types and titles are equal and their song ids are
     * equal. Any exception while comparing, such as trimming a null value, gives false instead of
     * failing the caller.
     */
    private boolean isSameTrack(AlbumInfo src, AlbumInfo target) {
        try {
            if (TextUtils.equals(src.getSourceType().trim(), target.getSourceType().trim()) && TextUtils.equals(src.getTitle().trim(), target.getTitle().trim()) && src.song_id == target.song_id) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the current device's DLNA play medium contains either song-list marker, network or
     * local. No current device gives false.
     */
    @Override
    public boolean isPlayerInitialized() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return false;
        }

        return deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK") || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL");
    }

    @Override
    public boolean isInPlaylist(LPPlayMusicList playList, String username, String password) {
        return false;
    }

    @Override
    public void fetchPlaylistList(String url, ListCallback callback) {

    }

    @Override
    public void handleHttpRequest(RequestParams params) {

    }

    @Override
    public List<PlayListGroup> getPlaylists() {
        return null;
    }

    @Override
    public void smartSyncLatestPlaylists(String url, ListCallback callback) {

    }

    @Override
    public void updatePlaylistPlayer(String url, LPPlayMusicList playList) {

    }

    @Override
    public boolean isOfflineMode(String url) {
        return false;
    }

    @Override
    public void selectLocalSubContainer(String name) {

    }

    /** Plays the list on the current speaker, as openPlaylist does; a null list toggles play and pause. */
    @Override
    public void play(FragmentActivity activity, LPPlayMusicList playlist) {
        openPlaylist(activity, playlist);
    }

    /**
     * Same as play: routes straight to openPlaylist.
     */
    @Override
    public void playMusic(FragmentActivity activity, LPPlayMusicList playlist) {
        openPlaylist(activity, playlist);
    }

    /**
     * Routes through openPlaylist with the fragment's host. That host must be a FragmentActivity
     * whenever a non-null list reaches playback.
     */
    @Override
    public void playList(Fragment fragment, LPPlayMusicList playlist) {
        openPlaylist(fragment.getActivity(), playlist);
    }

    /**
     * Same routing and host requirement as playList.
     */
    @Override
    public void playInFragment(Fragment fragment, LPPlayMusicList playlist) {
        openPlaylist(fragment.getActivity(), playlist);
    }

    /** Signing in to the source goes through the speaker, as a token refresh does. */
    @Override
    public void requestLogin(Fragment fragment, String source, TitledFragmentRequest request) {
        requestToken(fragment, source, request);
    }

    /** Hands the title to the request, which opens the detail page under it. */
    @Override
    public void openPlaylistDetail(Fragment currentFragment, String title, TitledFragmentRequest request) {
        if (request != null) {
            request.onResult(title);
        }
    }

    /** A list counts as loaded once it holds items. */
    @Override
    public boolean isPlaylistLoaded(LPPlayMusicList playlist) {
        return playlist != null && playlist.getList() != null && !playlist.getList().isEmpty();
    }

    /** Whether the list is the page opened with this search URL. */
    @Override
    public boolean isCurrentPage(LPPlayMusicList playlist, String param, String tag) {
        // Compares param with the header's search URL exactly and case-sensitively. A null list,
        // header or param gives false.
        return playlist != null && playlist.getHeader() != null && param != null
                && param.equals(playlist.getHeader().getSearchUrl());
    }

    /** Adds the list's first track next to play in the speaker's queue. */
    @Override
    public void showAddPlaylistDialog(Fragment currentFragment, LPPlayMusicList playlist) {
        openSharePlaylist(currentFragment, playlist);
    }

    /**
     * Same flow as showAddPlaylistDialog: the first track goes next to play.
     */
    @Override
    public void showAddToPlaylistDialog(Fragment fragment, LPPlayMusicList playlist) {
        openSharePlaylist(fragment, playlist);
    }

    /** TIDAL lists live on the service; locally only the favourite entry is kept, and removed. */
    @Override
    public void deleteLocalPlaylistLocally(LPPlayMusicList playlist) {
        removeFavorite(playlist);
    }

    /** Loads the list's source again on the speaker. */
    @Override
    public void invalidatePlaylistCacheAndRefresh(LPPlayMusicList playlist) {
        if (playlist != null && playlist.getHeader() != null) {
            // Passing a null callback means the quality the speaker reports is fetched and
            // discarded.
            fetchPlaylistDetail(playlist.getHeader().getSearchUrl(), null);
        }
    }

    /** TIDAL keeps no local playlists, so no name is taken. */
    @Override
    public boolean playlistExists(String name) {
        return false;
    }

    /** Creates a playlist of the signed-in TIDAL user. */
    @Override
    public void createPlaylist(String name) {
        TidalManager.getInstance().createPlaylist(name, null);
    }

    /** Adds the list's tracks to the speaker's queue under the playlist's name. */
    @Override
    public void addToPlaylist(String playlistName, LPPlayMusicList playlist) {
        if (playlist == null || playlist.getHeader() == null) {
            return;
        }
        // renameTitle receives the playlist name as its first argument and the list's search URL
        // as its second. Without TIDAL support or a current service, nothing is sent.
        renameTitle(playlistName, playlist.getHeader().getSearchUrl());
    }

    /** Keeps the TIDAL streaming quality (0 normal, 1 high, 2 HiFi, 3 master). */
    @Override
    public void setQuality(String source, String quality) {
        try {
            // A non-numeric quality string is logged, and the setting is left unchanged.
            TidalManager.getInstance().setAudioQuality(Integer.parseInt(quality));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getQuality(String source, DataCallback callback) {
        if (callback != null) {
            // Answers synchronously from TidalManager's setting, unlike fetchPlaylistDetail, which
            // asks the speaker.
            callback.onResult(TidalManager.getInstance().getCurrentQuality());
        }
    }

    @Override
    public void requestQuality(String source, DataCallback callback) {
        // Gives the same answer as getQuality, without asking the speaker.
        getQuality(source, callback);
    }

    /** Presets of TIDAL lists are saved through openPreset; preset data strings are not kept here. */
    @Override
    public void savePreset(String presetData, ListCallback callback) {
        // This only logs, and the callback is never called.
        AppLogger.log("Tidal", "savePreset is done through openPreset");
    }

    @Override
    public void removePreset(String presetData, ListCallback callback) {
        // This only logs, and the callback is never called.
        AppLogger.log("Tidal", "removePreset is done through the preset dialog");
    }

    @Override
    public void loadPresets(RequestParams params) {
        // This only logs; the request parameters are not read.
        AppLogger.log("Tidal", "presets are loaded by the preset dialog");
    }
}
