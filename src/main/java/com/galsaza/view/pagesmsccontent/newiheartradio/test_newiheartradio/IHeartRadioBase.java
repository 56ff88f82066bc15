/*
 * A base fragment for the iHeartRadio content pages that gives subclasses shared helpers: cover
 * loading, pull-to-refresh setup, loading dialogs, empty views, the explicit-content dialog and
 * fragment replacement. onCreate stores the device uuid that favorite-station lookups and reloads
 * key on. onResume configures whichever of the scroll, list and grid views a subclass has assigned
 * and repaints the background. The options menu from the parent class is routed by position in
 * onOptionSelected to the remove, add and preset actions. Inner ResultCallback classes finish
 * station requests: creating a station chains into adding it, and add and delete both reload the
 * favorites before calling a subclass hook.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccenter.BasePlayView;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragExplicitContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.IHeartItemInfo;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;
import config.colors.ColorPalette;

import java.util.List;
import java.util.Observable;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class IHeartRadioBase extends FragTabBackBase {

    /**
     * Supplies the host activity that the back button returns from or finishes; subclasses replace
     * it through setItemInfo.
     */
    public IHeartItemInfo itemInfo = new IHeartItemInfo();
    /**
     * Subclasses assign whichever pull-to-refresh views they use; any left null is skipped by
     * setPullToRefreshMode.
     */
    protected PTRScrollView scrollView;
    protected PTRListView listView;
    protected PTRGridView gridView;
    /**
     * Delayed loading-dialog hides and observer work are posted here, and onDestroyView removes
     * every pending one, so none of them runs after the view is gone.
     */
    protected Handler handler = new Handler();
    protected Resources resources;

    /**
     * The explicit-content dialog, kept so a new one can replace it and so onDestroy and
     * dismissDialogs can close it.
     */
    MessageDialog dialog = null;

    /**
     * Created on first need by CreateStationCallback and reused for later adds, so every add
     * reports through the same toasts and onAddSuccess hook.
     */
    protected AddStationCallback addCallback = null;
    CreateStationCallback createCallback = null;
    DeleteStationCallback deleteCallback = null;

    /**
     * The uuid of the speaker whose iHeartRadio account the page uses (the selected speaker in the
     * alarm chooser, the current one elsewhere); IHeartRadioUserManager and IHeartDataLoader key
     * the account by it.
     */
    protected String deviceUuid;

    public void setItemInfo(IHeartItemInfo aInfo) {
        itemInfo = aInfo;
    }

    /**
     * Returns without loading while the fragment is detached, because the Glide call needs the
     * activity. The config starts from the default, decodes to a bitmap, caches on disk with ALL,
     * and uses the default image as both placeholder and error image. A loaded bitmap is drawn
     * into img stretched with FIT_XY.
     */
    protected void loadImage(ImageView img, String urlString) {
        if (getActivity() == null)
            return;
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                .setPlaceHolderResId(R.drawable.global_images_default)
                .setErrorResId(R.drawable.global_images_default)
                .build();
        GlideMgtUtil.loadBitmap(getActivity(), urlString, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BackgroundImageLoader.setBitmap(img, bitmap, ImageView.ScaleType.FIT_XY);
            }

            // Load failures are ignored here.
            @Override
            public void onError() {

            }
        });
    }

    /**
     * BOTH enables pulling at the top and the bottom. Only the list view's end (footer) loading
     * layout, chosen by getLoadingLayoutProxy(false, true), gets the percent_40_white text color
     * and size 14.
     */
    private void setPullToRefreshMode() {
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
        }
    }

    /**
     * When show is true, a hide is scheduled delay milliseconds later, so the dialog closes on its
     * own even if nobody calls this again with false. For example, a delay of 5000 hides it after
     * five seconds whether or not the load has finished. Passing false hides the dialog at once,
     * but a hide that is already scheduled stays queued.
     */
    protected void showLoadingIndicator(String title, boolean show, long delay) {
        if (show) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, delay);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * v must contain the empty layout; without it nothing changes. The text color is always reset
     * to the theme overlay color. The text is replaced only when text is non-empty, so null or ""
     * keeps the layout's current text.
     */
    protected void showEmptyView(View v, boolean show, String text) {
        RelativeLayout emptyView = v.findViewById(R.id.emtpy_layout);
        if (emptyView == null)
            return;
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        TextView emptyTextView = v.findViewById(R.id.emtpy_textview);
        if (emptyTextView != null) {
            emptyTextView.setTextColor(ThemeColors.colorOverlay);
        }
        if (emptyTextView != null && !StringUtils.isEmpty(text)) {
            emptyTextView.setText(text);
        }
    }

    /**
     * Menu position 2 is the preset action (see onOptionSelected). It is hidden when presets are
     * turned off in config.
     */
    protected void refreshVisibility() {
        setViewsVisible(!AppConfig.hidePresetMenu, 2);
    }


    /**
     * Casts the host to MusicContentPagersActivity, so this only works inside that activity. The
     * center menu is made visible whatever b is. True shows the loading dialog with a fixed 3000
     * ms auto-hide; false hides nothing.
     */
    protected void showBusy(boolean b) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
        if (b) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    protected void showExplicitContentDialog() {
        String restrictText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content_Restricted");
        String allowText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_");
        String cancelText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Cancel");
        String optionText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Options");

        // An earlier dialog that is still showing is dismissed first; one that is not showing is
        // simply replaced, so only one explicit-content dialog is on screen at a time.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
        dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(restrictText);
        dialog.setMessage(allowText);
        dialog.setCancelText(cancelText);
        dialog.setOptionText(optionText);
        dialog.setTwoButtonMode(true);
        // Touching outside cannot close the dialog, so the user must pick Cancel or Options.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                // Options opens the explicit-content settings page in R.id.vfrag and puts it on
                // the back stack, so Back returns to this page.
                NFragExplicitContent explicitContent = new NFragExplicitContent();
                IHeartRadioBase.replaceFragment(getActivity(), R.id.vfrag, explicitContent, true);
                dialog.dismiss();
            }

        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void initPageView(View v) {
        // With titleBesideBack set, the back button is pinned left and vertically centered with a
        // width_5 margin, and the title sits to its right with a width_10 margin. New LayoutParams
        // replace those from the layout XML, so any other rules set there are dropped. A view that
        // is missing is skipped.
        if (AppConfig.titleBesideBack) {
            View mbackView = v.findViewById(R.id.rl_back);
            if (mbackView != null) {
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.CENTER_VERTICAL);
                rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rp.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                mbackView.setLayoutParams(rp);
            }

            View mTitle = v.findViewById(R.id.vtitle);
            if (mTitle != null) {
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.CENTER_VERTICAL);
                rp.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                rp.addRule(RelativeLayout.RIGHT_OF, R.id.rl_back);
                mTitle.setLayoutParams(rp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resources == null)
            resources = WAApplication.instance.getResources();
        // Alarm mode uses the speaker picked in the alarm chooser. If there is no device,
        // deviceUuid stays null and favorite lookups run with a null key.
        DeviceItem device = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;
        if (device != null)
            deviceUuid = device.uuid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // These run on every resume, so views that subclasses assign during view setup are
        // configured by then. The background is read again because the shared blurred cover may
        // have changed while the page was paused.
        setPullToRefreshMode();
        updateBackground();
    }

    protected boolean isBlurEnabled() {
        return ColorPalette.enabled;
    }

    protected int getBackgroundColor() {
        return ThemeColors.colorContentBg;
    }

    /**
     * The shared BasePlayView.blurBackground is used only when it exists and isBlurEnabled is
     * true; otherwise getBackgroundColor fills the page. Subclasses can override either method.
     * Nothing happens before contentView is set.
     */
    protected void updateBackground() {
        if (contentView != null) {
            BitmapDrawable bd = BasePlayView.blurBackground;
            if (bd == null || !isBlurEnabled()) {
                contentView.setBackgroundColor(getBackgroundColor());
            } else {
                contentView.setBackground(bd);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs belong to the activity window, so they are closed when the fragment is
        // destroyed.
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Does nothing when activity is null. The page slides in with frag_left_in and out with
     * frag_left_out. When addBack is true the transaction goes on the back stack, so Back restores
     * the previous page. commitAllowingStateLoss lets the commit run even after the activity has
     * saved its state, but the change can then be lost if that state is restored.
     */
    public static void replaceFragment(FragmentActivity activity, int containId, Fragment to,
                                       boolean addBack) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (null == fm) {
            return;
        }
        FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(R.anim.frag_left_in, R.anim.frag_left_out);
        if (null == trans) {
            return;
        }
        trans.replace(containId, to);
        if (addBack) {
            trans.addToBackStack(null);
        }
        trans.commitAllowingStateLoss();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        // nextAnim 0 means the transaction set no custom animation, so the default handling
        // applies.
        if (nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

        anim = AnimationUtils.loadAnimation(this.getActivity(), nextAnim);
        if (enter) {
            if (anim != null) {
                // Only an entering page that uses frag_left_in, as replaceFragment sets, gets
                // onEnterAnimationEnd. Exit animations and other enter animations are returned
                // without a listener, so the hook never fires for them.
                if (nextAnim == R.anim.frag_left_in)
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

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

        }

        return anim;
    }

    /**
     * Makes the button leave the iHeartRadio pages: inside MusicContentPagersActivity it returns
     * to the browse view, any other host activity is finished.
     */
    protected void bindBackButton(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when itemInfo has no activity.
                if (itemInfo.getFragmentActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) itemInfo.getFragmentActivity()).showBrowse(true);
                } else if (itemInfo.getFragmentActivity() != null) {
                    itemInfo.getFragmentActivity().finish();
                }
            }
        });
    }

    /**
     * Empty hook that runs when the slide-in animation ends; subclasses override it to delay work
     * until the page is fully on screen.
     */
    protected void onEnterAnimationEnd() {}

    /**
     * Option 0: removes the selected station from the favorites. Pages that offer it override this.
     */
    protected void onPrimaryMenuAction() {
    }

    /**
     * Option 1: adds the selected station to the favorites. Pages that offer it override this.
     */
    protected void onSecondaryMenuAction() {
    }

    @Override
    protected int getSourceType() {
        // Source type 4 is the iHeartRadio option layout. Its options 0 to 2 are dispatched in
        // onOptionSelected.
        return 4;
    }

    /**
     * Reads the album at optionsDialog.selectedPosition and ignores entries that are not
     * IHeartRadioAlbumInfo. The preset is built from the station's preset search URL, its preset
     * name (used as both title and queue name) and its cover. The search and paging fields are
     * zero, there is no direct URL or metadata, and isRadio is false. It is tagged with the source
     * "iHeartRadio" and the logged-in user's name, then handed to PubPresetFuc.
     */
    public void onPresetMenuAction() {
        if (!isReady()) return;
        AlbumInfo aif = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (aif == null || !(aif instanceof IHeartRadioAlbumInfo)) return;
        IHeartRadioAlbumInfo ihrao = (IHeartRadioAlbumInfo) aif;
        PresetModeItem item2 = new PresetModeItem();
        item2.activity = this.getActivity();
        item2.parent = this.contentView;
        item2.search_id = 0;
        item2.searchUrl = ihrao.presetSearchUrl;
        item2.title = ihrao.presetName;
        item2.search_page = 0;
        item2.page_count = 0;
        item2.strImgUrl = ihrao.albumArtURI;
        item2.albumlist = null;
        item2.queueName = ihrao.presetName;
        item2.sourceType = "iHeartRadio";
        item2.Url = null;
        item2.Metadata = null;
        item2.isRadio = false;
        item2.loginUserName = IHeartRadioUserManager.getInstance().getCurrentUser().name;
        new PubPresetFuc().addPreset(item2);
    }

    @Override
    protected void onOptionSelected(int pos) {
        // super runs first. Positions other than 0 to 2 reach only super.
        super.onOptionSelected(pos);
        if (pos == 0) {
            onPrimaryMenuAction();
        } else if (pos == 1) {
            onSecondaryMenuAction();
        } else if (pos == 2) {
            onPresetMenuAction();
        }
    }

    /**
     * Scans the favorites stored for deviceUuid and returns the id of the first entry whose type,
     * upper-cased, contains "ARTIST" and whose name equals name exactly. For example, type
     * "artist" with name "Adele" matches "Adele" but not "adele". Returns null when the list is
     * missing or empty, or when nothing matches.
     */
    protected String findArtistStationId(String name) {
        List<IHeartRadioLiveItem> list = IHeartDataLoader.getFavoriteStations(deviceUuid);
        if (list == null || list.size() == 0)
            return null;
        for (int i = 0; i < list.size(); i++) {
            IHeartRadioLiveItem item = list.get(i);
            if ((item.type.toUpperCase().contains("ARTIST")) && item.name.equals(name)) {
                return item.id;
            }
        }
        return null;
    }

    /**
     * ids are positions in songOptionItems, not view ids; refreshVisibility passes 2 for the
     * preset entry. Out-of-range positions and null entries are skipped. Only the bVisible flag is
     * set; nothing is redrawn here.
     */
    protected void setViewsVisible(boolean visible, int... ids) {
        if (!isReady()) return;
        if (ids == null) return;
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (id < songOptionItems.size() && songOptionItems.get(id) != null) {
                songOptionItems.get(id).bVisible = visible;
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageItem) {
            final MessageItem msg = (MessageItem) data;
            if (msg.getType() == MessageType.Type_iHeartRadio_Login_Status) {
                if (!msg.getMessage().loggedIn) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialogs();
                        }
                    });
                }
            }
        } else if (data instanceof AlbumInfoMessage) {
            final AlbumInfoMessage msg = ((AlbumInfoMessage) data);
            if (msg.getType() == MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBackground();
                    }

                });
            }
        }
    }

    protected void dismissDialogs() {
        if (optionsDialog != null) {
            if (optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Always checks currentDevice, even in alarm mode. The result is true only when that device is
     * playing an iHeartRadio source and its album info is an IHeartRadioAlbumInfo whose StationID
     * equals stationId. With no current device the result is false.
     */
    protected boolean isCurrentStation(String stationId) {
        boolean isCurrent = false;
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null)
            return isCurrent;
        DeviceInfoExt ext = deviceItem.devInfoExt;
        if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isIHeartRadio(ext.getDlnaTrackSource())) {
            IHeartRadioAlbumInfo aif = null;
            if (ext.albumInfo instanceof IHeartRadioAlbumInfo) {
                aif = (IHeartRadioAlbumInfo) ext.albumInfo;
            }
            if (aif != null && aif.StationID.equals(stationId))
                isCurrent = true;
        }
        return isCurrent;
    }

    /**
     * Hook that runs after a favorites reload has been requested for a successful add.
     */
    protected void onAddSuccess() {

    }

    /**
     * Hook that runs after a favorites reload has been requested for a successful delete.
     */
    protected void onDeleteSuccess() {

    }

    /**
     * On success it hides the loading dialog, shows a toast, closes the options dialog, requests a
     * fresh favorites load for deviceUuid, and then calls onAddSuccess. On failure it shows the
     * failure toast and closes the options dialog, and the hook is not called.
     */
    class AddStationCallback extends ResultCallback {
        @Override
        public void onSuccess(Object obj) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance,
                    0, "iheartradio_Station_added_to_your_Favorite_Stations"));
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            IHeartDataLoader.loadFavoriteStations(deviceUuid, 999, 0, false, null);
            onAddSuccess();
        }

        @Override
        public void onFailure(Exception e) {

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Added_fail"));

            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }

    }

    /**
     * Works like AddStationCallback, with delete messages and onDeleteSuccess as the hook.
     */
    class DeleteStationCallback extends ResultCallback {
        @Override
        public void onSuccess(Object obj) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance,
                    0, "iheartradio_Station_deleted_from_your_Favorite_Stations"));

            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
            IHeartDataLoader.loadFavoriteStations(deviceUuid, 999, 0, false, null);
            onDeleteSuccess();
        }

        @Override
        public void onFailure(Exception e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Delete_fail"));
            if (optionsDialog != null && optionsDialog.isShowing()) {
                optionsDialog.dismiss();
            }
        }
    }

    /**
     * Finishes a station-creation request. The response body is taken as the new station id, which
     * is then added to the favorites with type "CR" through the shared addCallback, so the add's
     * toasts and hook report the final outcome. A null result goes to onFailure. An empty or
     * missing body ends the chain with no toast.
     */
    class CreateStationCallback extends ResultCallback {

        @Override
        public void onSuccess(Object obj) {
            if (obj == null) {
                onFailure(new Exception("error"));
                return;
            }
            HttpResponse response = (HttpResponse) obj;
            if (response == null) {
                onFailure(new Exception("error"));
                return;
            }
            String stationId = response.body;
            if (stationId == null || stationId.length() == 0)
                return;
            if (addCallback == null)
                addCallback = new AddStationCallback();
            IHeartDataLoader.addFavoriteStation("CR", stationId, addCallback);
        }

        @Override
        public void onFailure(Exception e) {
            // Unlike the add and delete failures, this leaves the options dialog open.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Added_fail"));
        }
    }

}
