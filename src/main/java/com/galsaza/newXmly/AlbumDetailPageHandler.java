/*
 * Takes the result of one album detail page request and fills a single XmlyAlbumPage with the
 * album and its tracks. On the first page it also puts that page on screen as a fragment. For each
 * page it then asks the platform for the play urls of that page's tracks. It copies each track
 * into an XmlyTrackInfo, sets the url whose id matches, and passes the list to the album page.
 * Paid albums first go through a login state query: its first runnable fetches urls, its second
 * adds the tracks with no url. The loading dialog is closed on both the success and failure paths.
 */
package com.galsaza.newXmly;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.jaltalor.platform.JaltalorPlatform;
import com.jaltalor.platform.sdk.AlbumCore;
import com.jaltalor.platform.sdk.XmlyAlbum;
import com.jaltalor.platform.sdk.XmlyAudioUrl;
import com.jaltalor.platform.sdk.XmlyPage;
import com.jaltalor.platform.sdk.XmlyResource;
import com.jaltalor.platform.sdk.XmlyTrack;
import com.jaltalor.platform.sdk.burl.GetBurl;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.xmlyactivation.XmlyActivation;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailPageHandler implements XmlyResource.AlbumDetailPage {
    private FragmentActivity hostActivity;
    private AlbumCore albumCore;
    private Activity parentActivity;
    /**
     * Created once per handler, so every page callback writes into the same instance that the
     * first page put on screen.
     */
    private XmlyAlbumPage albumPage = new XmlyAlbumPage();
    /**
     * When false, the first page still fills the album page, but no activity is started and no
     * fragment is added.
     */
    private boolean autoOpen = true;

    /**
     * parentActivity owns the loading dialog and starts the alarm screen; hostActivity receives
     * the fragment and the toasts.
     */
    public AlbumDetailPageHandler(AlbumCore albumCore, FragmentActivity activity, Activity parentActivity, boolean autoOpen) {
        this.hostActivity = activity;
        this.albumCore = albumCore;
        this.parentActivity = parentActivity;
        this.autoOpen = autoOpen;
    }

    @Override
    public void onPageSuccess(final XmlyAlbum album, final List<XmlyTrack> tracks, XmlyPage xmlyPage) {

        handlePage(album, tracks, xmlyPage);
    }


    @Override
    public void onPageFailure(final Exception e) {
        // Closes the loading dialog before showing the toast, so a failed request does not leave
        // it open.
        WAApplication.instance.toggleLoadingDialog(parentActivity, false, null);
        AppLogger.d("PushTAG", "onPageFailure e=" + e);
        WAApplication.instance.showToast(hostActivity, true, "fail");
    }

    private void handlePage(final XmlyAlbum album, final List<XmlyTrack> tracks, XmlyPage xmlyPage) {
        albumPage.setAlbumTracks(tracks);
        albumPage.setXmlyPage(xmlyPage);
        // Album, core and fragment are handled only for page 1. Later pages update just the track
        // list and the paging info, and never add the fragment again.
        if (xmlyPage.getCurrentPage() == 1) {
            albumPage.setAlbum(album);
            albumPage.setAlbumCore(albumCore);
            if (autoOpen) {
                // What gets started depends on the host. A MusicContentPagersActivity host starts
                // a new activity of its own class. An AlarmMusicSelectActivity host has
                // parentActivity start the alarm screen. Any other host starts nothing but still
                // gets the fragment added.
                if (hostActivity instanceof MusicContentPagersActivity) {
                    hostActivity.startActivity(new Intent(hostActivity, MusicContentPagersActivity.class));
                } else if (hostActivity instanceof AlarmMusicSelectActivity) {
                    Intent intent = new Intent(parentActivity, AlarmMusicSelectActivity.class);
                    parentActivity.startActivity(intent);
                }
                FragmentSwitcher.addFragment(hostActivity, R.id.vfrag, albumPage, true);
            }
        }

        // Runs for every page, so the dialog closes before the url request is answered, not after
        // it.
        WAApplication.instance.toggleLoadingDialog(parentActivity, false, null);

        if (album.isShouldPaid()) {
            // paid albums need a login before the play urls can be fetched
            JaltalorPlatform.queryLoginState(new Runnable() {
                @Override
                public void run() {
                    // The request carries only this page's track ids, the paid flag, the Linux
                    // device type, a null value and the activation device id.
                    JaltalorPlatform.getBatchAudioUrl(XmlyPlaylistHelper.extractTrackIds(tracks), album.isShouldPaid(), GetBurl.PlayDeviceType.Linux, null,
                            XmlyActivation.getInstance().getDeviceId(), new GetBurl.BatchAudioUrlCallback() {
                                @Override
                                public void onBatchAudioUrlSuccess(List<XmlyAudioUrl> xmlyAudioUrls) {
                                    AppLogger.d("PushTAG", "ids=" + XmlyPlaylistHelper.joinIds(XmlyPlaylistHelper.extractTrackIds(tracks)) + "isPaid=" + album.isShouldPaid()
                                            + "deviceType" + GetBurl.PlayDeviceType.Linux + "deviceId=" + null + "sn=" + XmlyActivation.getInstance().getDeviceId());
                                    List<XmlyTrackInfo> xmlyTrackInfoList = new ArrayList<>();
                                    // Builds one XmlyTrackInfo per track, in the page's order. A
                                    // track whose id matches no returned url gets no url here. If
                                    // several urls share its id, the last match in the list wins.
                                    for (int i = 0; i < tracks.size(); i++) {
                                        XmlyTrackInfo xmlyTrackInfo = new XmlyTrackInfo();
                                        XmlyTrack xmlyTrack = tracks.get(i);
                                        xmlyTrackInfo.copyFrom(xmlyTrack);
                                        for (XmlyAudioUrl xmlyAudioUrl : xmlyAudioUrls) {
                                            AppLogger.d("PushTAG", "xmlyAudioUrl id=" + xmlyAudioUrl.getId());
                                            if (xmlyAudioUrl.getId().equals(xmlyTrack.getId())) {

                                                xmlyTrackInfo.setPlayUrl(xmlyAudioUrl.getPlayUrl());
                                            }
                                        }
                                        xmlyTrackInfoList.add(xmlyTrackInfo);
                                    }
                                    albumPage.addTracks(xmlyTrackInfoList);
                                }

                                @Override
                                public void onBatchAudioUrlFailure(Exception e) {
                                    AppLogger.d("PushTAG", "onAlbumDetailPageStart onBatchAudioUrlFailure()=" + e);
                                    WAApplication.instance.showToast(hostActivity, true, "专辑信息获取失败");
                                }
                            });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Copies every track with no play url set, so the page still lists them.
                    List<XmlyTrackInfo> xmlyTrackInfoList = new ArrayList<>();
                    for (int i = 0; i < tracks.size(); i++) {
                        XmlyTrackInfo xmlyTrackInfo = new XmlyTrackInfo();

                        XmlyTrack xmlyTrack = tracks.get(i);
                        xmlyTrackInfo.copyFrom(xmlyTrack);
                        xmlyTrackInfoList.add(xmlyTrackInfo);
                    }
                    albumPage.addTracks(xmlyTrackInfoList);
                }
            });

        } else {
            // Free albums skip the login query, and isShouldPaid() is false here, so the request
            // is sent as not paid.
            JaltalorPlatform.getBatchAudioUrl(XmlyPlaylistHelper.extractTrackIds(tracks), album.isShouldPaid(), GetBurl.PlayDeviceType.Linux, null,
                    XmlyActivation.getInstance().getDeviceId(), new GetBurl.BatchAudioUrlCallback() {
                        @Override
                        public void onBatchAudioUrlSuccess(List<XmlyAudioUrl> xmlyAudioUrls) {
                            AppLogger.d("PushTAG", "ids=" + XmlyPlaylistHelper.joinIds(XmlyPlaylistHelper.extractTrackIds(tracks)) + "isPaid=" + album.isShouldPaid()
                                    + "deviceType" + GetBurl.PlayDeviceType.Linux + "deviceId=" + null + "sn=" + XmlyActivation.getInstance().getDeviceId());
                            List<XmlyTrackInfo> xmlyTrackInfoList = new ArrayList<>();
                            for (int i = 0; i < tracks.size(); i++) {
                                XmlyTrackInfo xmlyTrackInfo = new XmlyTrackInfo();
                                XmlyTrack xmlyTrack = tracks.get(i);
                                xmlyTrackInfo.copyFrom(xmlyTrack);
                                for (XmlyAudioUrl xmlyAudioUrl : xmlyAudioUrls) {
                                    AppLogger.d("PushTAG", "xmlyAudioUrl id=" + xmlyAudioUrl.getId());
                                    if (xmlyAudioUrl.getId().equals(xmlyTrack.getId())) {
                                        xmlyTrackInfo.setPlayUrl(xmlyAudioUrl.getPlayUrl());
                                    }
                                }
                                xmlyTrackInfoList.add(xmlyTrackInfo);
                            }
                            albumPage.addTracks(xmlyTrackInfoList);
                        }

                        @Override
                        public void onBatchAudioUrlFailure(Exception e) {
                            AppLogger.d("PushTAG", "onAlbumDetailPageStart onBatchAudioUrlFailure()=" + e);
                            WAApplication.instance.showToast(hostActivity, true, "专辑信息获取失败");
                        }
                    });
        }
    }


}
