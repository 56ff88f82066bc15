/*
 * Full-window popup menu of actions for a music list, headed by the first track's cover, name and
 * artist. The constructor inflates the layout, applies per-action visibility from MoreMenuOption,
 * wires every action to this click listener, builds the image config and fills the header, in that
 * order. Actions go to the static PlaylistContext.callback, which is null-checked before each use.
 * The playlist action, and the preset action without an active trial, open PlaylistPopupWindow or
 * PresetPopupWindow 200 ms later. Every click ends by posting dismiss() to the main-looper
 * handler, so the menu closes before any follow-up popup appears.
 */
package com.zentalia.view;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.playlist2.MoreMenuOption;

/**
 * 更多操作弹窗
 * 提供加入收藏/歌单、添加到收藏/歌单、下一首播放、开始播放、在其他设备播放及预设操作
 */
public class MorePopupWindow extends PopupWindow implements View.OnClickListener {

    // 数据模型
    private final LPPlayMusicList musicList;
    private final LPPlayHeader header;
    private final LPAccount account;
    // UI 组件
    private ImageView coverView;
    private TextView titleView;
    private TextView subtitleView;
    private View contentView;
    private TextView favoriteButton;      // 加入收藏
    private TextView playlistButton;      // 加入歌单
    private View rootView;
    private TextView sourceFavoriteView;  // 添加到收藏（原始数据源）
    private TextView sourcePlaylistView;  // 添加到歌单
    private TextView nextToPlayView;              // 下一首播放
    private TextView playView;            // 开始播放
    private TextView playOtherDeviceView; // 在其他设备播放
    private TextView presetView;          // 预设
    private TextView cancelView;          // 取消按钮

    // 其他
    private boolean isFavorite;
    private Fragment fragment;
    /**
     * Main-looper handler shared by the favorite-state load, the deferred dismiss and the 200 ms
     * follow-up popups, so all of them run on the UI thread in queue order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageLoadConfig imageConfig;

    /**
     * musicList must be non-null, since its header and account are read right away; the whole list
     * is logged as JSON before anything else.
     */
    public MorePopupWindow(Fragment fragment, LPPlayMusicList musicList, MoreMenuOption option) {
        super(fragment.getContext());
        CipherUtils.logLong("lpmscommonui", "LPMSMorePopupWindow : current music list = " + GsonUtils.toJson3(musicList));
        this.fragment = fragment;
        this.musicList = musicList;
        this.header = musicList.getHeader();
        this.account = musicList.getAccount();

        // 初始化视图
        contentView = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.pop_lpms_more, null);
        setContentView(contentView);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationStyle(R.style.dlg_favorite_anim_style);

        // bindViews must run before bindClicks and updateViews, which use the views it finds;
        // buildImageConfig must precede updateViews, which hands imageConfig to the loader.
        bindViews(option);
        bindClicks();
        buildImageConfig();
        updateViews();
    }

    /**
     * 获取封面图片 URL
     */
    private String getCoverUrl() {
        // A null or empty list gives an empty URL instead of reading index 0; otherwise only the
        // first track's image is used.
        if (musicList.getList() == null || musicList.getList().isEmpty()) {
            return "";
        }
        return musicList.getList().get(0).getTrackImage();
    }

    /**
     * 获取显示文本
     *
     * @param isSubtitle 是否为副标题（艺人）
     */
    private String getTrackText(boolean isSubtitle) {
        // Same guard as getCoverUrl; true picks the first track's artist for the subtitle, false
        // its name for the title.
        if (musicList.getList() == null || musicList.getList().isEmpty()) {
            return "";
        }
        return isSubtitle ? musicList.getList().get(0).getTrackArtist() : musicList.getList().get(0).getTrackName();
    }

    /**
     * 构建图片加载配置
     */
    private void buildImageConfig() {
        // Starts from the loader's default config, then loads as a bitmap without cross-fade,
        // skips the memory cache, shows play_cover while loading and on error, and caches the
        // source on disk.
        imageConfig = ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig)
                .setAsBitmap(true)
                .setCrossFade(false)
                .setSkipMemoryCache(true)
                .setPlaceHolderResId(R.drawable.play_cover)
                .setErrorResId(R.drawable.play_cover)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    /**
     * 绑定视图控件
     */
    private void bindViews(MoreMenuOption option) {
        coverView = contentView.findViewById(R.id.more_cover);
        titleView = contentView.findViewById(R.id.more_title);
        subtitleView = contentView.findViewById(R.id.more_subtitle);
        favoriteButton = contentView.findViewById(R.id.lpms_more_add_to_muzo_favorite);
        playlistButton = contentView.findViewById(R.id.lpms_more_add_to_muzo_playlist);
        rootView = contentView.findViewById(R.id.lpms_more_source_container);
        sourceFavoriteView = contentView.findViewById(R.id.lpms_more_add_to_source_favorite);
        sourcePlaylistView = contentView.findViewById(R.id.lpms_more_add_to_source_playlist);
        nextToPlayView = contentView.findViewById(R.id.lpms_more_next_to_play);
        playView = contentView.findViewById(R.id.lpms_more_play);
        playOtherDeviceView = contentView.findViewById(R.id.lpms_more_play_another_device);
        presetView = contentView.findViewById(R.id.lpms_more_preset);
        cancelView = contentView.findViewById(R.id.more_cancel);
        // Each action's visibility comes straight from MoreMenuOption; for the favorite button
        // this value is later replaced by loadFavoriteState, which forces it visible.
        favoriteButton.setVisibility(option.favoriteVisibility);
        playlistButton.setVisibility(option.playlistVisibility);
        sourceFavoriteView.setVisibility(option.sourceFavoriteVisibility);
        sourcePlaylistView.setVisibility(option.sourcePlaylistVisibility);
        nextToPlayView.setVisibility(option.nextToPlayVisibility);
        playView.setVisibility(option.playVisibility);
        playOtherDeviceView.setVisibility(option.playAnotherDeviceVisibility);
        presetView.setVisibility(option.presetVisibility);
    }

    /**
     * 绑定点击事件
     */
    private void bindClicks() {
        favoriteButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        sourceFavoriteView.setOnClickListener(this);
        sourcePlaylistView.setOnClickListener(this);
        nextToPlayView.setOnClickListener(this);
        playView.setOnClickListener(this);
        playOtherDeviceView.setOnClickListener(this);
        presetView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    /**
     * 更新视图内容
     */
    private void updateViews() {
        // 加载封面图片
        GlideImageLoader.loadImage(fragment.getContext(), coverView, getCoverUrl(), imageConfig, null);

        // 设置文本
        titleView.setText(getTrackText(false));
        subtitleView.setText(getTrackText(true));

        // 更新收藏状态
        loadFavoriteState();
    }

    /**
     * 加载收藏状态并更新收藏按钮
     */
    private void loadFavoriteState() {
        // Runs after the constructor returns, so isFavorite stays false until this runnable
        // executes, and a null callback counts as not favorite. Only the favorite case swaps the
        // icon and text; otherwise the layout's icon and text stay.
        handler.post(new Runnable() {
            @Override
            public void run() {
                isFavorite = PlaylistContext.callback != null && PlaylistContext.callback.isFavorite(musicList);
                favoriteButton.setVisibility(View.VISIBLE);
                if (isFavorite) {
                    favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
                            PlaylistContext.appResources.getDrawable(R.drawable.more_like_n),
                            null, null, null
                    );
                    favoriteButton.setText("Delete from Melodia favorites");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.lpms_more_add_to_muzo_favorite) {
            if (PlaylistContext.callback != null) {
                // Remove or add is chosen from isFavorite as read by loadFavoriteState; the button
                // itself is not updated because the popup closes after the click.
                if (isFavorite) {
                    PlaylistContext.callback.removeFavorite(musicList);
                } else {
                    PlaylistContext.callback.addFavorite(musicList);
                }
            }
        } else if (viewId == R.id.lpms_more_add_to_muzo_playlist) {
            // The dismiss posted at the end of onClick runs first. The playlist popup appears
            // about 200 ms later, anchored to the activity's decor view.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new PlaylistPopupWindow(fragment, musicList)
                            .showAsDropDown(fragment.getActivity().getWindow().getDecorView());
                }
            }, 200);
        } else if (viewId == R.id.lpms_more_add_to_source_favorite ||
                viewId == R.id.lpms_more_add_to_source_playlist ||
                viewId == R.id.lpms_more_next_to_play) {
            // Not handled in current implementation
        } else if (viewId == R.id.lpms_more_play) {
            // Play receives the hosting activity, while the other-device and preset callbacks
            // receive the fragment.
            if (PlaylistContext.callback != null) {
                PlaylistContext.callback.play(fragment.getActivity(), musicList);
            }
        } else if (viewId == R.id.lpms_more_play_another_device) {
            if (PlaylistContext.callback != null) {
                PlaylistContext.callback.playOnAnotherDevice(fragment, musicList);
            }
        } else if (viewId == R.id.lpms_more_preset) {
            // With an active trial the preset screen is left to the callback; otherwise this class
            // opens its own PresetPopupWindow after the same 200 ms delay, anchored to the content
            // view's root view.
            if (PlaylistContext.isTrialActive) {
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.openPreset(fragment, musicList);
                }
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new PresetPopupWindow(fragment, musicList)
                                .showAsDropDown(contentView.getRootView());
                    }
                }, 200);
            }
        }

        // Reached for every clicked action, including cancel, which has no branch of its own, so
        // each tap closes the menu.
        dismissDelayed();
    }

    /**
     * 延迟关闭弹窗
     */
    private void dismissDelayed() {
        // Posted rather than called directly, so dismissal happens after onClick returns and
        // before any runnable delayed by 200 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
