/*
 * Shows a refreshable list of radio music lists in a fragment, either a single list handed in
 * through updateMusicList or the lists loaded from RadioRepository. A refresh on the list view
 * runs loadMusicList, which wraps the supplied list or asks the repository, and both paths end in
 * showMusicList, which hands the data to the adapter on the main thread. The fields fromMenu and
 * musicList are read in initViews and by the back button, so they must be set before the views are
 * built. Queue and source change notifications from the device redraw the rows.
 */
package com.zentalia.linkplayradioui.page;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zentalia.baseui.BaseFragment;
import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.linkplayradio.RadioRepository;
import com.zentalia.linkplayradio.callback.RadioCallback;
import com.zentalia.linkplayradioui.R;
import com.zentalia.linkplayradioui.adapter.RadioAdapter;
import com.zentalia.linkplayradioui.datasource.RadioDataSource;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmdpkit.observer.LPDeviceMediaInfoObservable;
import com.zentalia.lpmdpkit.observer.LPNotification;
import com.zentalia.lpmdpkit.observer.LPNotificationType;
import com.zentalia.lpmsrecyclerview.LPRecyclerView;
import com.zentalia.lpmsrecyclerview.adapter.WrapperAdapter;
import com.zentalia.lpmsrecyclerview.listener.RefreshListener;
import com.zentalia.playlist.PlaylistContext;

import java.util.ArrayList;
import java.util.List;

public class FragZentaliaRadioIndex extends BaseFragment implements LPDeviceMediaInfoObservable {
    private LPRecyclerView recyclerView;
    private RadioAdapter adapter;
    private WrapperAdapter wrapperAdapter;
    private View backView;
    private TextView titleView2;
    private LPPlayMusicList musicList;
    /**
     * Bound to the main looper, so posted runnables touch views on the UI thread whatever thread
     * delivers a result.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once in initViews; a later change does not alter the back button already shown.
     */
    private boolean fromMenu = false;

    /** Opened from the source menu: the page is a root, so it shows no back button. */
    public void setFromMenu(boolean fromMenu) {
        this.fromMenu = fromMenu;
    }

    // Stores a copy of the given list; when set, it is shown instead of the list loaded from the repository
    public void updateMusicList(LPPlayMusicList music) {
        // The JSON round trip gives this page its own copy, so later edits to the caller's object
        // do not reach it. A null argument is only logged and leaves any earlier list in place.
        String json = GsonUtils.toJson3(music);
        CipherUtils.logLong("RadioUI","music list = "+json);
        if(music != null) {
            musicList = GsonUtils.fromJson(json,LPPlayMusicList.class);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_lpr_main;
    }

    @Override
    protected void initViews() {
        recyclerView = rootView.findViewById(R.id.frag_lpr_main_rv);
        titleView2 = rootView.findViewById(R.id.lpr_header_title);
        backView = rootView.findViewById(R.id.lpr_header_back);
        // Example: with fromMenu true the back view is GONE; with the default false it is VISIBLE.
        backView.setVisibility(fromMenu ? View.GONE : View.VISIBLE);
        setTitleView((TextView) rootView.findViewById(R.id.empty_dec));
        adapter = new RadioAdapter(new RadioDataSource(parentFragment),musicList ==null?"":"");
        wrapperAdapter = new WrapperAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.setLoadMoreEnabled(false);
        // The header title is applied only for a supplied list; a repository load leaves the title
        // as the layout has it.
        if(musicList !=null && musicList.getHeader() !=null) {
            titleView2.setText(musicList.getHeader().getHeadTitle());
        }
    }

    @Override
    protected void initListeners() {
        recyclerView.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Hides any earlier no-result tip before the reload starts.
                showTip(false,"");
                loadMusicList();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a supplied list and with a shared callback present, back switches tabs
                // through that callback; otherwise goBack pops this page.
                if(musicList == null && PlaylistContext.callback !=null){
                    PlaylistContext.callback.switchToTab(parentFragment);
                }else{
                    FragmentNavigator.goBack(parentFragment);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        recyclerView.refresh();
    }

    private void loadMusicList(){
        // A supplied list is shown alone as a one-item list and the repository is not queried.
        if(musicList !=null){
            List<LPPlayMusicList> list = new ArrayList<>();
            list.add(musicList);
            showMusicList(list);
        }else {
            RadioRepository.getInstance().loadRadioList(new RadioCallback() {
                @Override
                public void onSuccess(List<LPPlayMusicList> result) {
                    showMusicList(result);
                }

                @Override
                public void onFailure(java.lang.Exception e) {
                    // A failure is shown like an empty result, so the user sees the no-result tip.
                    e.printStackTrace();
                    showMusicList((List<LPPlayMusicList>)null);
                }
            });
        }
    }

    private void showMusicList(List<LPPlayMusicList> mlist) {
        CipherUtils.logLong("FragZentaliaRadioIndex","music list = "+GsonUtils.toJson3(mlist));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ends the refresh with the item count the adapter holds before the new data is
                // set.
                recyclerView.refreshComplete(adapter.getItemCount());
                adapter.setData(mlist);
                // Example: an empty result leaves zero items and shows the localized no-result
                // text.
                showTip(adapter.getItemCount() == 0,PlaylistContext.getStringById(R.string.lp_radio_NO_Result));
            }
        });
    }

    @Override
    public void updateMediaInfo(LPNotification notification) {
        Log.e("FragZentaliaRadioIndex","notification = "+GsonUtils.toJson3(notification)+"\nsource = "+PlaylistContext.appVersion);
        // Other notification types are only logged.
        if (notification.getType() == LPNotificationType.CURRENT_QUEUE_CHANGED || notification.getType() == LPNotificationType.TRACK_SOURCE_CHANGED){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Redraws through the wrapper adapter without loading new data.
                    wrapperAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
