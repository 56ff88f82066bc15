/*
 * Shows a fixed list of radio entries (stations, podcasts and expandable rows) handed in through
 * setData, under the given title. The view is built once in onCreateView, which also registers the
 * fragment as an observer of AlbumInfoManager until onDestroy. A tap on a station or podcast opens
 * its detail page on top and hides this one; a tap on an expandable row toggles its height. The
 * adapter's play action hands the list and position to RadioDataManager, and observer messages
 * refresh the list.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.discovery.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragSearchMain;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragEditorsPicksAll extends FragTabRadioNetBase
    implements Observer
{

    /**
     * Both listeners are built here so they exist before the view is created and bound.
     */
    public FragEditorsPicksAll()
    {
        title = "";
        dataType = "";
        backButton = null;
        moreButton = null;
        titleView = null;
        handler = new Handler();
        resources = null;
        headerTextView1 = null;
        headerTextView2 = null;
        headerTextView3 = null;
        headerTextView4 = null;
        headerTextView5 = null;
        headerTextView6 = null;
        expandListView = null;
        radioItems = new ArrayList<>();
        itemAdapter = null;
        adapterListener = new PodcastAdapter.ItemActionListener()
        {

            @Override
            public void onItemAction(int i, List<RadioItem> list)
            {
                // Plays the whole list starting at the tapped position; both callbacks are empty,
                // so neither outcome is reported.
                RadioDataManager.getInstance(activity).play(list, i, new ServiceCallback()
                {

                    @Override
                    public void onFailure(Throwable throwable)
                    {
                    }

                    @Override
                    public void onSuccess(Map map)
                    {
                    }
                });
            }
        };
        clickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // One listener serves both title buttons, told apart by object identity.
                if (view == backButton)
                {
                    FragmentSwitcher.popBackStack(getActivity());
                } else
                if (view == moreButton)
                {
                    // The search page is added to the back stack and this fragment is only hidden,
                    // so its view and list stay intact for the return.
                    FragSearchMain searchMain = new FragSearchMain();
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, searchMain, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragEditorsPicksAll.this);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Everything below runs once; later calls return the cached view, so the observer is
        // registered a single time, matching the one deleteObserver in onDestroy.
        if (rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.frag_radiode_editorspicks_all, null);
            AlbumInfoManager.getInstance().addObserver(this);
            activity = getActivity();
            initViews();
            bindListeners();
            applyTheme();
        }
        return rootView;
    }

    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        // setData must be called before the first onCreateView or the title stays empty.
        titleView.setText(title.toUpperCase());
        listView = (PullableListViewWithControl)rootView.findViewById(R.id.content_view);
        adapter = new PodcastAdapter(activity, 200);
        listView.setAdapter(adapter);
        refreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.refresh_view);
        // Both pull directions are off, so the refresh layout never starts a refresh on this page.
        listView.setCanPullDown(false);
        listView.setCanPullUp(false);
    }

    @Override
    public void bindListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
            {
                // The row position indexes radioItems directly, and the clicked item's type
                // overwrites the dataType passed to setData.
                RadioItem item = radioItems.get(i);
                dataType = item.dataType;
                if (dataType.equals(RadioNetCategories.STATION))
                {
                    openStationDetail(i, radioItems);
                } else
                if (dataType.equals(RadioNetCategories.PODCAST))
                {
                    openPodcastDetail(i, radioItems);
                } else
                if (dataType.equals(RadioNetCategories.EXPANDABLE))
                {
                    // Flipping the flag and notifying makes the adapter redraw that row at its
                    // other height.
                    radioItems.get(i).isCustomHeight = !radioItems.get(i).isCustomHeight;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        adapter.setItemActionListener(adapterListener);
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();
        // clearState has an empty body, so only the base theme is applied.
        clearState();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    private void openStationDetail(int i, List<RadioItem> list)
    {
        FragStationDetail fragstationdetail = new FragStationDetail();
        // Both detail pages get the item and the same "playlists" string, then sit above this
        // hidden fragment on the back stack.
        fragstationdetail.setRadioItem(list.get(i), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragstationdetail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    private void openPodcastDetail(int i, List<RadioItem> list)
    {
        FragPodcastDetail fragpodcastdetail = new FragPodcastDetail();
        fragpodcastdetail.setRadioItem(list.get(i), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragpodcastdetail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Items are handed to the adapter on each resume, so a list set through setData after the
        // view was built shows up here.
        adapter.setItems(radioItems);
        adapter.notifyDataSetChanged();
    }

    public void setData(List<RadioItem> list, String titleText, String itemType)
    {
        // The caller's list itself is kept, not a copy, so later changes to it show on the next
        // refresh.
        radioItems = list;
        title = titleText;
        dataType = itemType;
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        super.update(observable, obj);
        // Hide messages are handled through the handler post and play-status messages on the
        // activity's UI thread, since adapter refreshes touch views.
        if (obj instanceof MessageMenuObject && ((MessageMenuObject)obj).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE)
        {
            if (handler == null)
            {
                return;
            }
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if (itemAdapter != null)
                    {
                        itemAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (obj instanceof AlbumInfoMessage && ((AlbumInfoMessage)obj).getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS))
        {
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onBack()
    {
        // Inside MusicContentPagersActivity, back returns to its browse view; in any other
        // activity back closes the activity.
        if (getActivity() instanceof MusicContentPagersActivity)
        {
            ((MusicContentPagersActivity)getActivity()).showBrowse(true);
            return;
        } else
        {
            getActivity().finish();
            return;
        }
    }

    private void clearState()
    {
    }

    PullToRefreshLayout refreshLayout;
    PullableListViewWithControl listView;
    PodcastAdapter adapter;
    FragmentActivity activity;
    private String title;
    private String dataType;
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    private Handler handler;
    private Resources resources;
    private TextView headerTextView1;
    private TextView headerTextView2;
    private TextView headerTextView3;
    private TextView headerTextView4;
    private TextView headerTextView5;
    private TextView headerTextView6;
    private ExpendListView expandListView;
    private List<RadioItem> radioItems;
    private DiscoveryListAdapter itemAdapter;
    PodcastAdapter.ItemActionListener adapterListener;
    View.OnClickListener clickListener;
}
