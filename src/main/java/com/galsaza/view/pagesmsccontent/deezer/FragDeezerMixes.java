/*
 * Shows the mixes held by a Deezer entry passed in through setMixEntry, with a drop-down list for
 * picking one mix and a main list showing the chosen mix's items. When the view is first created,
 * initViews builds the views and calls loadMixes, which leads to showMixes and then selectMix(0);
 * that method requests the mix URL through DeezerApi, and both the direct return value and
 * MixEntryCallback feed onMixLoaded. setMixEntry must therefore be called before the view is
 * created, because mixEntry is read only there. The fields selectedIndex and lastSearchUrl, shared
 * by selectMix and onMixLoaded, drop stale responses and stop a repeat request for the mix already
 * shown. A tap on an item plays it, or sets it as the alarm source in alarm mode, and a long press
 * opens an options dialog whose ninth option saves a preset.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.DeezerMixAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.view.pagesmsccontent.rhapsody.adapter.TypeListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerMixes extends FragDeezerBase {
    private RelativeLayout pullDownView = null;
    private TextView typeText = null;
    private ImageView arrowImage = null;
    private RelativeLayout container = null;
    private TypeListAdapter typeAdapter = null;
    private ListView typeList = null;
    private LinearLayout pullDownLayout = null;

    /**
     * Source of the mix list; read only when the view is first built.
     */
    private DeezerEntry mixEntry = null;
    private DeezerMixAdapter mixAdapter = null;
    /**
     * mixItems and mixNames run in parallel by index: nulls are removed from mixItems before the
     * names are taken, so extractNames skips nothing and position i in the drop-down list always
     * refers to mixItems.get(i).
     */
    private List<DeezerEntry> mixItems = null;
    private List<String> mixNames = null;

    View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    public void setMixEntry(DeezerEntry entry) {
        mixEntry = entry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so returning to this fragment does not rebuild the
        // views or request the mixes again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_deezer_mixes, null);
            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);

        pullDownView = (RelativeLayout) rootView.findViewById(R.id.pull_down);
        typeText = (TextView) rootView.findViewById(R.id.type);
        arrowImage = (ImageView) rootView.findViewById(R.id.iv_arrow);
        container = (RelativeLayout) rootView.findViewById(R.id.container);
        pullDownLayout = (LinearLayout) rootView.findViewById(R.id.layou_pull_dowm);
        typeList = (ListView) rootView.findViewById(R.id.type_list);
        typeAdapter = new TypeListAdapter(getActivity());
        typeList.setAdapter(typeAdapter);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(SkinStrings.getString(WAApplication.instance,0,"deezer_Mixes").toUpperCase());
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(null);
        mixAdapter = new DeezerMixAdapter(this);
        listView.setAdapter(mixAdapter);

        // Runs after the adapters exist, because showMixes fills typeAdapter and selectMix leads
        // to mixAdapter.setData.
        loadMixes();
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        pullDownView.setOnClickListener(clickListener);

        mixAdapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
            @Override
            public void onItemClick(int position, List<DeezerEntry> items) {
                DeezerEntry playEntry = items.get(position);
                if (playEntry == null){
                    return;
                }
                // The playback request identifies the mix by its URL (SearchUrl), not by a track
                // list; the album list passed with it is a single empty placeholder.
                SourceItemBase info = new SourceItemBase();
                info.Name = playEntry.title;
                info.Source = "Deezer";

                info.SearchUrl = playEntry.url;
                if (AccountManager.getInstance().getUserInfo() != null) {
                    info.userID = AccountManager.getInstance().getUserInfo().user_name;
                    // isLogin is 1 only when user info exists and its msg equals "Auto_Define"; a
                    // missing user or any other msg gives 0.
                    if (AccountManager.getInstance().getUserInfo().msg != null
                            && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define"))
                        info.isLogin = 1;
                    else
                        info.isLogin = 0;
                }else {
                    info.isLogin = 0;
                }
                info.sourceVersion = "1.0";
                if (alarmMode) {// alarm mode
                    // The alarm index is 1-based: a tap on position 0 stores "1".
                    info.LastPlayIndex = "" + (position + 1);
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), info, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}));
                } else {
                    PlaybackService.playSource(info, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[] {});
                    showLoading(true);
                }
            }
        });
        mixAdapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
            @Override
            public void onItemLongClick(int position, List<DeezerEntry> itemList) {
                DeezerEntry item = itemList.get(position);
                if (item == null) {
                    return;
                }

                // The long-pressed mix becomes a one-item album list, so the options dialog always
                // works on index 0 of that list.
                List<AlbumInfo> albumInfos = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(item)});
                showTrackList(albumInfos, 0);
                showHeaderImage(item.picture);
                // Only the go-to-detail entry is shown among these menu items, and the favorite
                // option is turned on with its status looked up for this item.
                setItemsVisible(true, new int[]{MENU_GO_DETAIL});
                setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                showFavoriteOption = true;
                fetchFavoriteStatus(itemList, position);
                showOptionsDialog(rootView);
            }
        });
        // Runs on every global layout pass, so the drop-down list is resized whenever the
        // container changes. With a container 600 px high, the list is 500 px high with a 100 px
        // bottom margin, and both side margins equal the pull-down view's left offset.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)typeList.getLayoutParams();
                params.height = (int)(container.getHeight()*5 / 6.0);
                params.leftMargin = pullDownView.getLeft();
                params.rightMargin = pullDownView.getLeft();
                params.bottomMargin = (int)(container.getHeight()* 1 / 6.0);
                typeList.setLayoutParams(params);
            }
        });

        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The typeList item click does not check animating; only the pull-down click does.
                selectMix(position);
                hideList();
            }
        });

        // pullDownLayout is made clickable only while the list is shown, so a tap outside the list
        // closes it.
        pullDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeList.getVisibility() == View.VISIBLE){
                    hideList();
                }
            }
        });
    }

    @Override
    public void onOptionNineSelected() {
        super.onOptionNineSelected();
        if (!isReady()) {
            return;
        }

        // optionsDialog.albumInfos is the one-item list built on long press, so selectedPosition
        // is expected to be 0; entries that are not DeezerAlbumInfo are ignored.
        AlbumInfo albumInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (albumInfo != null && albumInfo instanceof DeezerAlbumInfo) {
            DeezerAlbumInfo deezerAlbumInfo = (DeezerAlbumInfo)albumInfo;
            PresetModeItem presetModeItem = new PresetModeItem();
            presetModeItem.activity = getActivity();
            presetModeItem.parent = rootView;
            presetModeItem.search_id = 0;
            presetModeItem.searchUrl = deezerAlbumInfo.deezerEntry.url;
            presetModeItem.title = deezerAlbumInfo.deezerEntry.title;
            presetModeItem.search_page = 0;
            presetModeItem.page_count = 0;
            presetModeItem.strImgUrl = DeezerEntry.getImageUrl(deezerAlbumInfo.deezerEntry.picture);
            // Appending the formatted local time to the title gives each saved preset its own
            // queue name, even when the same mix is saved twice.
            presetModeItem.queueName = deezerAlbumInfo.deezerEntry.title + PresetModeItem.getLocalFormatTime();
            presetModeItem.sourceType = "Deezer";
            presetModeItem.Url = null;
            presetModeItem.Metadata = null;
            // The preset is saved as a radio source keyed by the mix URL, with no direct Url or
            // Metadata and with a single placeholder album.
            presetModeItem.isRadio = true;
            DeezerUserInfoItem userInfo = AccountManager.getInstance().getUserInfo();
            if (userInfo != null) {
                // loginUserName stays unset when no Deezer user is logged in.
                presetModeItem.loginUserName = userInfo.user_name;
            }

            presetModeItem.albumlist = Arrays.asList(new AlbumInfo[]{new AlbumInfo()});
            PubPresetFuc ppf = new PubPresetFuc();
            ppf.addPreset(presetModeItem);
        }
    }

    private View.OnClickListener clickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (view == moreButton) {
                FragDeezerSearch fragment = new FragDeezerSearch();
                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fragment, true);
            } else if (view == pullDownView) {
                // The toggle is ignored until mix names have loaded and while a slide animation is
                // running, which keeps show and hide from overlapping.
                if (mixNames == null || mixNames.size()==0) return;
                if (animating) return;
                if (typeList.getVisibility() == View.VISIBLE) {
                    hideList();
                }else {
                    showList();
                }
            }
        }
    };

    /**
     * Set by the listeners in showList and hideList for the 300 ms the slide lasts.
     */
    private boolean animating = false;
    private void showList() {
        pullDownView.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
        ((RelativeLayout)pullDownView.getParent()).setBackgroundColor(resources.getColor(R.color.translucent));
        pullDownLayout.setBackgroundColor(resources.getColor(R.color.translucent));
        pullDownLayout.setClickable(true);

        // Slides the list down from one full list height above its place (-1.0 of its own height)
        // to its resting position.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        typeList.startAnimation(animation);
        // Made visible right after the animation starts, so the slide plays on a visible list.
        typeList.setVisibility(View.VISIBLE);

        rotateArrow(true);
    }

    private void hideList() {
        pullDownView.setBackgroundResource(R.drawable.transparent);
        ((RelativeLayout)pullDownView.getParent()).setBackgroundColor(resources.getColor(R.color.transparent));
        pullDownLayout.setBackgroundColor(resources.getColor(R.color.transparent));
        pullDownLayout.setClickable(false);

        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
               animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                typeList.setVisibility(View.GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        typeList.startAnimation(animation);

        rotateArrow(false);
    }

    private void rotateArrow(boolean up){
        RotateAnimation rotateAnimation;
        if(up) {
            // Up turns 0 to 180 degrees and down turns 180 to 360. Since 360 looks the same as 0,
            // the next up turn starts without a jump, and setFillAfter keeps the arrow at its end
            // angle between turns.
            rotateAnimation = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        else {
            rotateAnimation = new RotateAnimation(180, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        arrowImage.startAnimation(rotateAnimation);
    }

    private void loadMixes() {
        if (mixEntry == null) {
            return;
        }
        // A missing entry or an empty item list leaves both lists empty and sends no request.
        if (mixEntry.data != null && mixEntry.data.items != null && mixEntry.data.items.size() != 0) {
            showMixes(mixEntry);
        }
    }

    private void showMixes(DeezerEntry result) {
        if (mixEntry.data == null || mixEntry.data.items == null || mixEntry.data.items.size()==0) {
            return;
        }

        // A copy is made so that removing nulls does not change the entry's own list. If every
        // item is null, the method stops before any names are set.
        mixItems = new ArrayList<DeezerEntry>(result.data.items);
        mixItems.removeAll(Collections.singleton(null));
        if (mixItems.isEmpty()) {
            return;
        }
        mixNames = extractNames(mixItems);
        typeAdapter.setNames(mixNames);

        // A mix with a null title gives a null name, so the header text is set only when the first
        // name exists; selectMix(0) then sets it again from the same list.
        if (null != mixNames.get(0)) {
            typeText.setText(mixNames.get(0));
        }

        selectMix(0);
    }

    /**
     * Returns null for a null or empty list, and otherwise one title per non-null entry, in order.
     */
    private List<String> extractNames(List<DeezerEntry> entries) {
        if (entries == null || entries.size()==0) {
            return null;
        }

        List<String> names = new ArrayList<String>();
        for (int i=0;i<entries.size();i++) {
            DeezerEntry entry = entries.get(i);
            if (entry == null) {
                continue;
            }
            names.add(entry.title);
        }

        return names;
    }

    /**
     * Index of the mix chosen last; onMixLoaded compares it with each response's index to decide
     * whether to apply that response.
     */
    private int selectedIndex;
    private void selectMix(int index) {
        typeAdapter.setSelected(index);
        selectedIndex = index;
        typeText.setText(mixNames.get(index));
        DeezerEntry entry = mixItems.get(index);
        // Selecting the mix whose URL was requested last only updates the selection and label; no
        // new request or loading indicator follows.
        if (lastSearchUrl!=null && lastSearchUrl.equals(entry.url)) {
            return;
        }
        lastSearchUrl = entry.url;
        // The loading indicator has a 15000 ms (15 s) limit, so it does not stay up if no response
        // arrives.
        showTimedLoading(SkinStrings.getString(WAApplication.instance,0,"deezer_Loading____"), true, 15000);
        // Whatever request returns at once is passed on with keepLoading true: a valid entry is
        // shown right away, and an invalid one leaves the loading indicator up for the callback.
        onMixLoaded(DeezerApi.request(entry.url, new MixEntryCallback(index, entry.url)), true, index);

    }

    private String lastSearchUrl = "";

    class MixEntryCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        /**
         * The index that was selected when this request started, kept apart from the fragment's
         * field of the same name.
         */
        private int selectedIndex = -1;
        private int retryCount = 0;
        private String searchUrl;

        public MixEntryCallback(int mixIndex, String url) {
            selectedIndex = mixIndex;
            searchUrl = url;
        }
        @Override
        public void onSuccess(DeezerEntry result) {
            // A null result is ignored without hiding the loading indicator, which then ends
            // through its 15 s limit.
            if (result == null) {
                return;
            }
            retryCount = 0;
            onMixLoaded(result, false, selectedIndex);
        }

        @Override
        public void onFailure(Throwable error) {
            // Retry up to three times before giving up
            retryCount++;
            // The same callback object is sent again, so retryCount keeps counting: failures 1 to
            // 3 each send a new request, and the fourth failure hides the loading dialog and calls
            // loginDeezer.
            if (retryCount <= 3) {
                DeezerApi.request(searchUrl, this);
            } else {
                LogHelper.AppLogger.log("APP-UI", "FragDeezerMixes中获取mixEntry失败超过3次");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loginDeezer(null);
            }
        }
    }

    private void onMixLoaded(DeezerEntry result, boolean keepLoading, int loadingIndex) {
        boolean isValid = result != null && result.data != null && result.data.items != null && result.data.items.size() > 0;
        if (!isValid) {
            // Only a callback result (keepLoading false) hides the dialog on an invalid result,
            // since the direct return value from selectMix may come before the callback.
            if (!keepLoading) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        // Only show the result if its mix is still the selected one
        if (selectedIndex == loadingIndex) {
            // A response for an earlier choice is dropped: if the user picks mix 2 and then mix 3
            // before mix 2 returns, selectedIndex is 3, so mix 2's data (loadingIndex 2) never
            // replaces the list.
            mixAdapter.setData(result.data.items);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject obj = (MessageMenuObject) data;
            // When the fragment is hidden, the item list is redrawn through a task posted to the
            // handler instead of a direct call.
            if (obj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mixAdapter != null) {
                            mixAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        }
    }
}
