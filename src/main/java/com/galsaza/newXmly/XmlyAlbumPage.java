/*
 * Shows one Ximalaya album as a fragment: the header with a blurred cover, the track list, and
 * controls for subscribing, buying, saving a preset and playing. The caller must supply the album,
 * its page loader, its AlbumCore and its raw tracks through the setters before the view is built.
 * Track rows are collected in playList, which feeds the adapter, the play-all and play-one paths,
 * and the preset button. Playback goes to the current device as a SourceItemBase queue built
 * through XmlyPlaylistHelper. The fragment also observes album-info, event-bus and play-status
 * broadcasts, which refresh rows, update the play button, or report a finished payment.
 */
package com.galsaza.newXmly;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.jaltalor.platform.JaltalorPlatform;
import com.jaltalor.platform.sdk.AlbumCore;
import com.jaltalor.platform.sdk.XmlyAlbum;
import com.jaltalor.platform.sdk.XmlyAudioUrl;
import com.jaltalor.platform.sdk.XmlyPage;
import com.jaltalor.platform.sdk.XmlyTrack;
import com.jaltalor.platform.sdk.activity.LoginActivity;
import com.jaltalor.platform.sdk.burl.GetBurl;
import com.jaltalor.platform.sdk.user.BoughtAlbum;
import com.jaltalor.platform.sdk.user.SubscribedAlbum;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.action.log.AppLogger;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.xmlyactivation.XmlyActivation;
import com.zalsabex.SkinStrings;
import com.views.view.images.BlurUtil;

import config.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * 喜马拉雅专辑
 */
public class XmlyAlbumPage extends Fragment implements Observer {
    View rootView;
    XmlyPage xmlyPage;
    private ImageView headBgView;
    private ImageView backIcon;
    private ImageView albumImageView;
    private TextView titleText;
    private TextView briefIntroText;
    private TextView announcerText;
    private TextView playCountText;
    private TextView subscribeText;
    private ImageView subscribeIcon;
    private TextView episodeCountText;
    private TextView playAllText;
    private ImageView refreshingIcon;
    private TextView stateText;
    private ImageView loadingIcon;
    private TextView loadStateText;
    private ImageView orderIcon;
    PullToRefreshLayout refreshLayout;
    PullableListViewWithControl albumListView;
    private TrackListAdapter trackAdapter;
    private boolean isSubscribed;

    private AlbumCore albumCore;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the fragment. handleMessage adds nothing, and the handler is only used for post().
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };
    /**
     * Rows in the order the adapter shows them: newest first when the adapter is reversed, oldest
     * first otherwise. When an album is not yet bought, the play paths remove rows from this list
     * in place.
     */
    private List<XmlyTrackInfo> playList = new ArrayList<>();
    private XmlyAlbum album = new XmlyAlbum();
    private LinearLayout channelLayout;
    private RelativeLayout subscribeLayout;
    private LinearLayout oldPriceLayout;
    private RadioGroup payRadioGroup;
    private TextView oldPriceText;
    private RadioButton channelListRadio;
    private RadioButton channelDetailRadio;
    private TextView buyPriceText;
    private RelativeLayout trackListLayout;
    private TextView channelDetailText;
    private ScrollView channelDetailScroll;
    private View paySplitView;
    private RelativeLayout buyLayout;
    /**
     * Comes from the album's pay info in updateAlbumState. TrackListAdapter.containsId matches a
     * track id against it.
     */
    private String freeTrackIds = "";

    /**
     * Keeps playList in display order when a page arrives. Example: reversed, playList [3,2,1],
     * incoming [4,5]: tempList becomes [5,4], then [5,4,3,2,1]. Without the reversal the newest
     * page would end up at the tail of a reversed list.
     */
    public void addTracks(List<XmlyTrackInfo> tracks) {
        if (trackAdapter != null && trackAdapter.isReversed()) {//如果是倒序 ，添加数据的时候，需要新添加的数据放在前面，这样整个播放列表就保持一致的了
            List<XmlyTrackInfo> tempList = new ArrayList<>(tracks);
            Collections.reverse(tempList);
            tempList.addAll(playList);

            playList.clear();
            playList.addAll(tempList);

        } else {
            playList.addAll(tracks);
        }

        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Read by initViews and updateAlbumState, so it must be set before onActivityCreated. The
     * default empty XmlyAlbum only covers the case where it is never set.
     */
    public void setAlbum(XmlyAlbum album) {
        this.album = album;
    }

    /**
     * Required before onActivityCreated, because initViews and the load-more listener use xmlyPage
     * with no null check.
     */
    public void setXmlyPage(XmlyPage xmlyPage) {
        this.xmlyPage = xmlyPage;
    }

    public void setAlbumCore(AlbumCore albumCore) {
        this.albumCore = albumCore;
    }

    /**
     * The raw tracks whose ids refreshAudioUrls sends when it asks for play URLs after a payment.
     */
    public void setAlbumTracks(List<XmlyTrack> tracks) {
        this.albumTracks = tracks;
    }

    private List<XmlyTrack> albumTracks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers with all three observables here and removes all three in onDestroy, so
        // update() can run for as long as the fragment exists.
        rootView = inflater.inflate(R.layout.xmly_albums_details, container, false);
        AlbumInfoManager.getInstance().addObserver(this);
        XmlyEventBus.getInstance().addObserver(this);
        PlayStatusObservable.getInstance().addObserver(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: initViews finds every view that bindListeners and updateAlbumState
        // then use.
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindListeners();
        updateAlbumState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
        XmlyEventBus.getInstance().deleteObserver(this);
        PlayStatusObservable.getInstance().deleteObserver(this);
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        albumListView = (PullableListViewWithControl) rootView.findViewById(R.id.xmly_albums_details_plv);
        trackAdapter = new TrackListAdapter(getActivity());
        albumListView.setAdapter(trackAdapter);

        headBgView = rootView.findViewById(R.id.img_head_bg);
        albumImageView = rootView.findViewById(R.id.iv_img_album);
        // Glide fills the small cover directly. The same URL is loaded a second time below as a
        // bitmap, for the blurred header.
        Glide.with(getActivity()).load(album.getAlbumImgUrl()).into(albumImageView);
        titleText = rootView.findViewById(R.id.tv_title_album);
        titleText.setText(album.getAlbumName());
        announcerText = rootView.findViewById(R.id.tv_announcer);
        announcerText.setText(album.getAnnouncerName());
        playCountText = rootView.findViewById(R.id.tv_play_count);
        playCountText.setText("播放量 " + XmlyPlaylistHelper.formatCount(album.getPlayCount()));
        episodeCountText = rootView.findViewById(R.id.tv_episode_count);
        episodeCountText.setText("（共" + album.getTotalTracks() + "首）");
        playAllText = rootView.findViewById(R.id.tv_push_all);
        channelLayout = rootView.findViewById(R.id.layout_channel);
        orderIcon = rootView.findViewById(R.id.iv_order);
        backIcon = rootView.findViewById(R.id.xmly_albums_details_back);

        /**
         * 设置预设保存按钮
         */
        presetButton = (ImageView) rootView.findViewById(R.id.xmly_preset_btn);

        // 闹钟模式和付费专辑不显示预设按钮
        if (isAlarmMode) {
            // Alarm mode always hides the preset button. Otherwise it is shown only when a current
            // device exists with preset_key of at least 1, the album is not paid, and
            // AppConfig.hidePreset is false.
            presetButton.setVisibility(View.GONE);
        } else {
            if (WAApplication.instance.currentDevice != null && WAApplication.instance.currentDevice.devStatus.preset_key >= 1) {
                if (!album.isShouldPaid()) {
                    if (AppConfig.hidePreset) {
                        presetButton.setVisibility(View.GONE);
                    } else {
                        presetButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    presetButton.setVisibility(View.GONE);
                }
            } else {
                presetButton.setVisibility(View.GONE);
            }
        }

        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(R.drawable.xmly_default_loading)
                .setErrorResId(R.drawable.xmly_default_loading)
                .build();

        // The placeholder and error drawables apply to this load only. A bitmap that succeeds is
        // blurred on a background thread, then posted to headBgView.
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), album.getAlbumImgUrl(), config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                new CoverBlurTask(bitmap).start();
            }

            @Override
            public void onError() {

            }
        });

        briefIntroText = rootView.findViewById(R.id.tv_brief_intro);
        if (album.getAlbumIntro() == null || album.getAlbumIntro().equals("")) {
            briefIntroText.setVisibility(View.GONE);
        } else {
            briefIntroText.setVisibility(View.VISIBLE);
            briefIntroText.setText(album.getAlbumIntro());
        }

        refreshingIcon = rootView.findViewById(R.id.refreshing_icon);
        // One drawable instance is tinted for both the refreshing icon and the loading icon.
        Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.ptr_refreshing_zanhao);
        tintIcon(d, refreshingIcon);

        stateText = rootView.findViewById(R.id.state_tv);
        stateText.setTextColor(getActivity().getResources().getColor(R.color.color_5e5e5e));

        loadingIcon = rootView.findViewById(R.id.loading_icon);
        tintIcon(d, loadingIcon);

        loadStateText = rootView.findViewById(R.id.loadstate_tv);
        loadStateText.setTextColor(getActivity().getResources().getColor(R.color.color_5e5e5e));

        subscribeLayout = rootView.findViewById(R.id.xmly_ablum_subscirbe);
        subscribeText = rootView.findViewById(R.id.xmly_ablum_subscirbe_tv);
        subscribeIcon = rootView.findViewById(R.id.xmly_ablum_subscirbe_iv);
        buyLayout = rootView.findViewById(R.id.xmly_album_buy_btn_rl);
        buyPriceText = rootView.findViewById(R.id.xmly_album_buy_price_tv);
        oldPriceLayout = rootView.findViewById(R.id.xmly_album_buy_olddprice_ll);
        oldPriceText = rootView.findViewById(R.id.xmly_album_buy_oldprice_tv);
        payRadioGroup = rootView.findViewById(R.id.layout_channel_pay);
        channelListRadio = rootView.findViewById(R.id.channel_list);
        channelDetailRadio = rootView.findViewById(R.id.channel_detail);
        trackListLayout = rootView.findViewById(R.id.xmly_ablum_details_list_rl);
        channelDetailText = rootView.findViewById(R.id.xmly_ablum_channel_detail_tv);
        channelDetailScroll = rootView.findViewById(R.id.xmly_ablum_channel_detail_sc);
        paySplitView = rootView.findViewById(R.id.layout_channel_pay_spilt);

        // With a total of 0 or 1 pages there is nothing more to fetch, so pulling up is turned off
        // from the start.
        if (xmlyPage.getTotalPage() <= 1) {
            refreshLayout.setCanLoadMore(false);
        }
    }

    /**
     * The same colour is given for both states of the ColorStateList, so the icon looks the same
     * whatever its state. If either helper returns null, the background is left unchanged.
     */
    private void tintIcon(Drawable d, ImageView iv) {
        ColorStateList cl = SkinStrings.createColorStateList(getActivity().getResources().getColor(R.color.color_5e5e5e),
                getActivity().getResources().getColor(R.color.color_5e5e5e));
        Drawable tintDrawable = SkinStrings.wrapDrawable(d);

        if (cl != null && tintDrawable != null) {
            iv.setBackground(SkinStrings.tintDrawable(tintDrawable, cl));
        }
    }

    /**
     * Wires pull-to-refresh, play-all, back, row taps, intro, subscribe, buy, the tab radios,
     * preset and sort order. It needs initViews to have run first.
     */
    private void bindListeners() {

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down does not reload anything; it only closes the refresh header.
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Log.d("XMLYALBUMPAGE", "c=" + xmlyPage.getCurrentPage() + " t=" + xmlyPage.getTotalPage() + "tc=" + xmlyPage.getTotalCount());
                // Load-more is turned off before the last fetch is issued. Example: total 3,
                // current 2: 2 >= 2, so further pulls stop, but this pull still calls
                // loadNextPage.
                if (xmlyPage.getCurrentPage() >= xmlyPage.getTotalPage() - 1) {
                    refreshLayout.setCanLoadMore(false);
                }

                xmlyPage.loadNextPage();
                // The footer is closed right after loadNextPage returns, without waiting for the
                // new rows.
                postLoadMoreDone();
            }
        });

        //立即播放
        playAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
                AppLogger.log("XMLY_PLAY", "isCanPlayAll=" + canPlayAll);
            }
        });

        //返回
        backIcon.setOnClickListener(this::openMenu);

        trackAdapter.setItemClickListener(this::playTrackAt);

        //专辑详情页
        briefIntroText.setOnClickListener(this::openAlbumDetail);

        //订阅
        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first Runnable runs when the user is logged in, the second when not. The
                // second opens LoginActivity with request code 1001, which onActivityResult
                // answers.
                JaltalorPlatform.queryLoginState(new Runnable() {
                    @Override
                    public void run() {
                        //已登录

                        if (isSubscribed) {

                            // The view and flag flip before the server call. A failed call flips
                            // them back.
                            updateSubscribeView(false);
                            isSubscribed = false;
                            JaltalorPlatform.unsubscribeAlbum(albumCore, new SubscribedAlbum.SubscribeCallback() {
                                @Override
                                public void onSuccess(boolean b) {
                                    AppLogger.log("XMLY_PAY", "取消订阅状态 b=" + b);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    AppLogger.log("XMLY_PAY", "取消订阅异常e=" + e);
                                    // The callback can arrive on another thread, so the rollback
                                    // of the flag and the view is posted to the main looper.
                                    mainHandler.post(() -> {
                                        isSubscribed = true;
                                        updateSubscribeView(true);
                                    });

                                }
                            });
                        } else {
                            updateSubscribeView(true);
                            isSubscribed = true;
                            JaltalorPlatform.subscribeAlbum(albumCore, new SubscribedAlbum.SubscribeCallback() {
                                @Override
                                public void onSuccess(boolean b) {
                                    AppLogger.log("XMLY_PAY", "订阅状态 b=" + b);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    AppLogger.log("XMLY_PAY", "订阅异常e=" + e);
                                    mainHandler.post(() -> {
                                        isSubscribed = false;
                                        updateSubscribeView(false);
                                    });

                                }
                            });
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Request code 1001 makes onActivityResult reload the subscribe state, the
                        // bought state and the album detail.
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivityForResult(intent, 1001);
                    }
                });
            }
        });

        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyClick();
            }
        });

        // The detail tab hides the list and channelLayout and shows the rich-intro scroll view.
        // The list tab below reverses all three.
        channelDetailRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelDetailScroll.setVisibility(View.VISIBLE);
                trackListLayout.setVisibility(View.GONE);
                channelLayout.setVisibility(View.GONE);
            }
        });

        channelListRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelDetailScroll.setVisibility(View.GONE);
                trackListLayout.setVisibility(View.VISIBLE);
                channelLayout.setVisibility(View.VISIBLE);
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the whole current playList, in display order, as a preset.
                addToPreset(XmlyPlaylistHelper.toAlbumInfos(playList));
            }
        });


        orderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the adapter's order flips. orderIcon's selected state mirrors the adapter
                // so the icon matches the direction.
                trackAdapter.toggleOrder();
                orderIcon.setSelected(trackAdapter.isReversed());
            }
        });
    }

    /**
     * The back icon pops the fragment back stack of the host activity.
     */
    private void openMenu(View v) {
        FragmentSwitcher.popBackStack(getActivity());
    }

    /**
     * Starts playback at row i of the list the adapter passes; the infos argument is not read. In
     * alarm mode it picks the album for the alarm instead of playing.
     */
    private void playTrackAt(int i, List<XmlyTrackInfo> infos) {

        if (!canPlayAll) {
            // For an album not yet bought, playList itself is cut down to the free tracks before
            // queueing. Matching is by whole id in the freeTrackIds string. The removed
            // tracks stay gone from playList afterwards.
            for (Iterator<XmlyTrackInfo> iterator = playList.iterator(); iterator.hasNext(); ) {
                XmlyTrackInfo info = iterator.next();
                if (!TrackListAdapter.containsId(freeTrackIds, info.getId())) {
                    iterator.remove();
                }
            }
        }

        AppLogger.log("XMLY_PLAY", "pos=" + i);

        SourceItemBase si = new SourceItemBase();
        // Only the version, the source name and an empty user id are set here. The login branch
        // fills isLogin, and alarm mode fills LastPlayIndex and Name.
        si.sourceVersion = "1.0";
        si.Source = "Ximalaya";
        si.userID = "";

        if (isAlarmMode) {

            if (album.isShouldPaid()) {
                //付费专辑现在不支持闹钟
                WAApplication.instance.showToastWithDuration(getActivity(), true, "付费专辑现在不支持闹钟！", 17);
            } else {
                // LastPlayIndex is one-based: a tap on row 0 stores "1". Name becomes "albumName -
                // albumId".
                si.LastPlayIndex = (i + 1) + "";
                si.Name = album.getAlbumName() + " - " + album.getAlbumId();
                sendToAlarm(si, XmlyPlaylistHelper.toAlbumInfos(playList));
            }

            return;
        }

        // The first lambda runs when logged in, the second when not.
        JaltalorPlatform.queryLoginState(() -> playWithLogin(si, i),
                () -> playWithoutLogin(si, i));
    }

    /**
     * Queues playList from index i with isLogin 1, redraws the rows, and switches to the playing
     * panel.
     */
    private void playWithLogin(SourceItemBase si, int i) {
        si.isLogin = 1;
        XmlyPlaylistHelper.reportAndSendQueue(si, album, playList, i);
        trackAdapter.notifyDataSetChanged();
        FragMenuContentCT.switchPanel(getActivity(), true);
    }

    /**
     * A paid album needs a login before anything is queued, so the user is sent to LoginActivity
     * instead. A free album is queued anonymously with isLogin 0.
     */
    private void playWithoutLogin(SourceItemBase si, int i) {
        if (album.isShouldPaid()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 1001);
        } else {
            si.isLogin = 0;
            XmlyPlaylistHelper.reportAndSendQueue(si, album, playList, i);
            trackAdapter.notifyDataSetChanged();
            FragMenuContentCT.switchPanel(getActivity(), true);
        }
    }

    /**
     * Adds the detail fragment into R.id.vfrag of the host activity.
     */
    private void openAlbumDetail(View v) {
        XmlyAlbumDetail detailPage = new XmlyAlbumDetail();
        detailPage.setAlbum(album);
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detailPage, true);
    }

    /**
     * 刷新订阅和付费状态
     */
    @SuppressLint("SetTextI18n")
    private void updateAlbumState() {

        //是否允许订阅
        AppLogger.log("XMLY_DETAIL", "album.isShouldSubscribe()" + album.isShouldSubscribe());
        // The server is asked for the subscription state only when the album allows subscribing.
        if (album.isShouldSubscribe()) {
            subscribeLayout.setVisibility(View.VISIBLE);
            refreshSubscribeState();
        } else {
            subscribeLayout.setVisibility(View.GONE);
        }


        if (album.isShouldPaid()) {
            buyLayout.setVisibility(View.VISIBLE);//显示购买按钮
            payRadioGroup.setVisibility(View.VISIBLE);
            paySplitView.setVisibility(View.VISIBLE);


            //显示介绍
            if (album.getPayInfo() != null && album.getPayInfo().getAlbumRichIntro() != null) {
                // The tab radios stay visible only when there is a rich intro to show in the
                // detail tab.
                loadIntroAsync(album.getPayInfo().getAlbumRichIntro());
            } else {
                payRadioGroup.setVisibility(View.GONE);
                paySplitView.setVisibility(View.GONE);
            }


            // Paid albums mark only the free tracks in the adapter. Free albums pass the field
            // unchanged below and also turn on setShowAll.
            freeTrackIds = album.getPayInfo().getFreeTrackIds();
            trackAdapter.setPlayingIds(freeTrackIds);
            trackAdapter.notifyDataSetChanged();

            buyPriceText.setText("购买 - " + album.getPayInfo().getPriceType().getDiscountedPrice() + "喜点");
            oldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceText.setText("" + album.getPayInfo().getPriceType().getPrice());

            // The struck-through old price is hidden when there is no discount. Example:
            // discounted 99, price 99 hides it; 79 against 99 shows "99" crossed out.
            if (album.getPayInfo().getPriceType().getDiscountedPrice() == album.getPayInfo().getPriceType().getPrice()) {
                oldPriceLayout.setVisibility(View.GONE);
            } else {
                oldPriceLayout.setVisibility(View.VISIBLE);
            }

            //刷新购买按钮
            refreshBoughtState();

        } else {
            canPlayAll = true;
            payRadioGroup.setVisibility(View.GONE);
            paySplitView.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
            trackAdapter.setShowAll(true);
            trackAdapter.setPlayingIds(freeTrackIds);
        }


        // The adapter is handed playList itself here, before the rows are redrawn.
        trackAdapter.setTracks(playList);
        trackAdapter.notifyDataSetChanged();

    }

    /**
     * Posted to the main looper so it can be called from any thread.
     */
    protected void postLoadMoreDone() {
        mainHandler.post(() -> finishLoadMore());
    }

    private void finishLoadMore() {
        // The null check covers a call that lands before initViews has run.
        if (refreshLayout != null) {
            refreshLayout.loadmoreCompleted();
        }
    }

    /**
     * Local copy of the device's play state. It holds "STOPPED", "PLAYING" or "PAUSED_PLAYBACK",
     * and update() also overwrites it from "XMLY_" event messages.
     */
    private String playState = "STOPPED";

    /**
     * Play-all acts as a three-way toggle. STOPPED queues the whole list from index 0 and becomes
     * PLAYING; PLAYING pauses; PAUSED_PLAYBACK resumes. Any other state value changes nothing but
     * is still reported to the device info.
     */
    private void togglePlay() {
        DeviceItem item = WAApplication.instance.currentDevice;
        if (item == null) {
            return;
        }


        DeviceInfoExt devInfoExt = item.devInfoExt;
        if (devInfoExt == null)
            return;
        // The device's pause/play delay timer is restarted on every press, before the state is
        // examined.
        item.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
        if (playState.equals("STOPPED")) {

            // A null or empty list shows an error toast and leaves the state at STOPPED.
            if (playList != null && playList.size() > 0) {

                if (!canPlayAll) {
                    for (Iterator<XmlyTrackInfo> iterator = playList.iterator(); iterator.hasNext(); ) {
                        XmlyTrackInfo info = iterator.next();
                        if (!TrackListAdapter.containsId(freeTrackIds, info.getId())) {
                            iterator.remove();
                        }
                    }
                }

                AppLogger.log("XMLY_PLAY", "xmlyTrackAndAudios=" + playList.size());


                SourceItemBase si = new SourceItemBase();
                si.sourceVersion = "1.0";
                si.Source = "Ximalaya";
                si.userID = "";

                // In alarm mode the method returns here. Nothing is queued, and neither playState
                // nor the device status is updated.
                if (isAlarmMode) {
                    return;
                }


                JaltalorPlatform.queryLoginState(
                        () -> playLoggedIn(si),
                        () -> playLoggedOut(si));

                FragMenuContentCT.switchPanel(getActivity(), true);

                // The state flips to PLAYING as soon as queryLoginState returns.
                playState = "PLAYING";
            } else {
                WAApplication.instance.showToast(getActivity(), true, "播放信息有误");
            }

        } else if (playState.equals("PLAYING")) {
            WAApplication.instance.getCurrentService().pause();
            playState = "PAUSED_PLAYBACK";
        } else if (playState.equals("PAUSED_PLAYBACK")) {
            WAApplication.instance.getCurrentService().play();

            playState = "PLAYING";
        }

        // Whatever playState is at this point is written into the device's local DLNA status.
        devInfoExt.setDlnaPlayStatusByLocal(playState);
    }

    /**
     * Play-all always starts at track 0. The only difference between this and playLoggedOut is the
     * isLogin flag.
     */
    private void playLoggedIn(SourceItemBase si) {
        si.isLogin = 1;
        XmlyPlaylistHelper.reportAndSendQueue(si, album, playList, 0);
    }

    private void playLoggedOut(SourceItemBase si) {
        si.isLogin = 0;
        XmlyPlaylistHelper.reportAndSendQueue(si, album, playList, 0);
    }


    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof AlbumInfoMessage) {//播放进度更新了
            AlbumInfoMessage msg = (AlbumInfoMessage) arg;
            MessageAlbumType msgType = msg.getType();
            if (msgType.equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO) || msgType.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                uiHandler.post(() -> refreshAdapter());
            }

        } else {
            String msg = "" + arg;
            // Example: "XMLY_PAUSED_PLAYBACK" sets playState to "PAUSED_PLAYBACK" right away, on
            // the observer's thread. The button change is posted to uiHandler.
            if (msg.contains("XMLY_")) {
                playState = msg.replace("XMLY_", "");
                uiHandler.post(() -> updatePlayButton(msg));
                return;
            }

            // Anything that is not a state event is parsed as PagingInfo JSON, and a null parse is
            // ignored.
            PagingInfo pagingInfo = GsonUtil.fromJson("" + arg, PagingInfo.class);
            if (pagingInfo == null) {
                return;
            }
            int paylog = pagingInfo.getPageIndex();
            int payresp = pagingInfo.getPageCount();
            // A page index of 1000 marks a pay result, the same number that startPay passes as its
            // request code. A page count of -1 is success, which reloads the subscribe and pay
            // state and then fetches the now-paid audio URLs. Any other count shows the cancel
            // toast.
            if (paylog == 1000) {
                if (payresp == -1) {
                    //成功
                    AppLogger.log("XMLY_PAY", "用户支付成功");
                    updateAlbumState();//刷新订阅和付费状态
                    refreshAudioUrls();
                } else {
                    // 失败或者取消
                    AppLogger.log("XMLY_PAY", "用户支付失败或者取消");
                    Toast.makeText(getActivity(), "付款取消~", Toast.LENGTH_SHORT).show();
                }

            }
        }


    }

    private void refreshAdapter() {
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * PLAYING shows the stop icon; every other state shows the try-listen icon. Bounds have to be
     * set because setCompoundDrawables draws with the drawable's existing bounds. Nothing is done
     * when the fragment is detached.
     */
    private void updatePlayButton(String msg) {

        if (msg.replace("XMLY_", "").equals("PLAYING")) {
            /**刷新播放按钮**/
            if (getActivity() != null) {
                Drawable drawable = getActivity().getDrawable(R.mipmap.jaltalor_album_detail_btn_stop);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                playAllText.setCompoundDrawables(drawable, null, null, null);
            }
        } else {
            /**刷新播放按钮**/
            if (getActivity() != null) {
                Drawable drawable = getActivity().getDrawable(R.mipmap.jaltalor_album_detail_btn_trylisten);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                playAllText.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * Blurs the cover away from the main thread. Both checks run before the blur, because BlurUtil
     * needs the activity as its context.
     */
    class CoverBlurTask extends Thread {
        private Bitmap bitmap;

        CoverBlurTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            super.run();

            if (bitmap == null) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            Bitmap blurBitmap = BlurUtil.blur(bitmap, getActivity());

            onCoverBlurred(blurBitmap);
        }
    }

    /**
     * The activity is checked again because the blur can finish after the fragment has detached.
     * The result is posted to uiHandler, since views may only change on their own thread.
     */
    private void onCoverBlurred(Bitmap bitmap) {

        if (getActivity() == null) {
            return;
        }

        if (uiHandler == null || headBgView == null) {
            return;
        }

        uiHandler.post(() -> setHeadBg(bitmap));
    }

    private void setHeadBg(Bitmap bitmap) {
        headBgView.setImageBitmap(bitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.log("XMLY_DETAIL", "requestCode=" + requestCode + "    resultCode=" + resultCode + "data=" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            refreshSubscribeState();
            refreshBoughtState();
            JaltalorPlatform.queryAlbumDetail(albumCore, new AlbumDetailPageHandler(albumCore, getActivity(), getActivity(), false));
        }

    }

    /**
     * Changes only the icon and label. Callers keep the isSubscribed field in step themselves.
     */
    private void updateSubscribeView(boolean isSubscribed) {
        if (isSubscribed) {
            subscribeIcon.setImageResource(R.drawable.jaltalor_album_detail_ic_subscribed);
            subscribeText.setText("已订");
        } else {
            subscribeIcon.setImageResource(R.drawable.jaltalor_album_detail_ic_subscribe);
            subscribeText.setText("订阅");
        }
    }

    /**
     * True by default and for free albums. It becomes false only when refreshBoughtState reports
     * the album not bought, and while false both play paths strip non-free tracks from playList.
     */
    private boolean canPlayAll = true;

    /**
     * On success, canPlayAll and the adapter's show-all flag follow the bought result. The buy
     * button hides once bought, and otherwise shows only when pay info and a price type exist. A
     * failure shows the reminder toast and leaves canPlayAll as it was.
     */
    private void refreshBoughtState() {
        JaltalorPlatform.hasBoughtAlbum(albumCore, new BoughtAlbum.HasBoughtAlbumCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(boolean b) {
                canPlayAll = b;

                trackAdapter.setShowAll(b);
                if (b) {
                    buyLayout.setVisibility(View.GONE);
                } else {

                    WAApplication.instance.showToastWithDuration(getActivity(), true, "购买专辑后方可畅听呦", 17);
                    if (album.getPayInfo() != null && album.getPayInfo().getPriceType() != null) {
                        buyLayout.setVisibility(View.VISIBLE);
                    }

                }

                AppLogger.log("XMLY_PAY", "用户购买状态b=" + b);
            }

            @Override
            public void onFailure(Exception e) {
                AppLogger.log("XMLY_PAY", "用户购买状态e=" + e);
                WAApplication.instance.showToastWithDuration(getActivity(), true, "购买专辑后方可畅听呦", 17);

            }
        });
    }

    /**
     * A logged-in user goes straight to payment; otherwise the login screen opens.
     */
    private void onBuyClick() {
        JaltalorPlatform.queryLoginState(
                () -> startPay(),
                () -> goLogin());

    }

    /**
     * Opens login with request 1001 and also closes the loading dialog.
     */
    private void goLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, 1001);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    private void startPay() {
        // The pay activity is started from the host activity with request code 1000.
        JaltalorPlatform.startPayAlbumActivityForResult(getActivity(), album, 1000);
    }


    /**
     * On success, the flag and the view are set together. A failure leaves both unchanged.
     */
    private void refreshSubscribeState() {
        JaltalorPlatform.hasSubscribeAlbum(albumCore, new SubscribedAlbum.SubscribeCallback() {
            @Override
            public void onSuccess(boolean b) {
                isSubscribed = b;
                updateSubscribeView(b);

            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }


    /**
     * Builds one XmlyTrackInfo per albumTracks entry and gives it the URL at the same index. This
     * assumes the URL list lines up with albumTracks and is at least as long. The result is
     * reversed to match the adapter's order. Only the adapter gets the new list; playList is left
     * as it is.
     */
    private void refreshAudioUrls() {
        AppLogger.log("XMLY_DETAIL", "queryAlbums  刷新数据了");
        /**
         * 专辑列表数据
         * **/
        JaltalorPlatform.getBatchAudioUrl(XmlyPlaylistHelper.extractTrackIds(albumTracks), album.isShouldPaid(), GetBurl.PlayDeviceType.Linux, null, XmlyActivation.getInstance().getDeviceId(), new GetBurl.BatchAudioUrlCallback() {
            @Override
            public void onBatchAudioUrlSuccess(final List<XmlyAudioUrl> urls) {
                AppLogger.d("PushTAG", "xmlyPage.getCurrentPage()=" + xmlyPage.getCurrentPage());
                List<XmlyTrackInfo> info = new ArrayList<>();
                for (int i = 0; i < albumTracks.size(); i++) {
                    XmlyTrackInfo trackInfo = new XmlyTrackInfo();
                    trackInfo.copyFrom(albumTracks.get(i));
                    trackInfo.setPlayUrl(urls.get(i).getPlayUrl());
                    info.add(trackInfo);
                }

                if (trackAdapter.isReversed()) {
                    Collections.reverse(info);
                }

                trackAdapter.setTracks(info);
                trackAdapter.notifyDataSetChanged();
            }

            @Override
            public void onBatchAudioUrlFailure(Exception e) {
                AppLogger.d("PushTAG", "onAlbumDetailPageStart onBatchAudioUrlFailure()=" + e);
            }
        });
    }

    /**
     * Message 1 carries the Spanned intro from applyIntro. LinkMovementMethod makes the links in
     * it respond to taps.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    CharSequence str = (CharSequence) message.obj;
                    if (str != null) {
                        channelDetailText.setText(str);
                        channelDetailText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on a new thread, because parsing the HTML calls fetchImage, which downloads each image
     * synchronously, and Android forbids network access on the main thread.
     */
    private void loadIntroAsync(final String intro) {
        new Thread(() -> applyIntro(intro)).start();
    }

    private void applyIntro(String intro) {

        // Html.fromHtml calls this for each img tag and uses the returned drawable in its place.
        Html.ImageGetter imgGetter = source -> fetchImage(source);

        CharSequence charSequence = Html.fromHtml(intro.trim(), imgGetter, null);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = charSequence;
        messageHandler.sendMessage(msg);
    }

    /**
     * A drawable that downloads is sized to its minimum width and height; a failed one returns
     * null.
     */
    private Drawable fetchImage(String source) {
        Drawable drawable = downloadDrawable(source);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            if (drawable == null) {
                return null;
            }
        }
        return drawable;
    }

    /**
     * Any failure, whether a bad URL, a network error or an undecodable stream, is caught and
     * yields null. The stream and the connection are closed in finally on every path.
     */
    public Drawable downloadDrawable(String url) {
        Drawable d = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            d = Drawable.createFromStream(is, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return d;
    }

    private ImageView presetButton;

    private boolean isAlarmMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity decides alarm mode. onAttach runs before the view is created, so
        // initViews and the play paths see the right value.
        if (context instanceof AlarmMusicSelectActivity) {
            isAlarmMode = true;
        } else {
            isAlarmMode = false;
        }
    }

    /**
     * Only reached in alarm mode, where onAttach has found the host to be
     * AlarmMusicSelectActivity, so the cast holds.
     */
    private void sendToAlarm(SourceItemBase si, List<AlbumInfo> albumlist) {
        MusicSourceContent content = new MusicSourceContent(si, albumlist);
        AlarmMusicItem item = new AlarmMusicItem("Ximalaya", content);
        item.setName(si.Name);
        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(item);
    }

    private void addToPreset(List<AlbumInfo> albumlist) {
        // A null or empty list saves nothing.
        if (albumlist == null || albumlist.size() <= 0) {
            return;
        }
        PresetModeItem presetItem = new PresetModeItem();
        presetItem.activity = getActivity();
        presetItem.parent = rootView;
        presetItem.search_id = 0;
        presetItem.title = album.getAlbumName();
        presetItem.page_count = 1;
        presetItem.strImgUrl = album.getAlbumImgUrl();
        presetItem.albumlist = albumlist;
        // The current local time is appended to the album name, so saves of the same album get
        // different queue names.
        presetItem.queueName = album.getAlbumName() + PresetModeItem.getLocalFormatTime();
        presetItem.sourceType = "Ximalaya";
        presetItem.isRadio = false;

        PubPresetFuc fuc = new PubPresetFuc();
        fuc.addPreset(presetItem);
    }

}
