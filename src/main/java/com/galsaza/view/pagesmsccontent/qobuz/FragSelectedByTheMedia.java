/*
 * Shows a paged Qobuz list of "selected by the media" releases that loads more when pulled at the
 * bottom, and opens a release detail fragment on tap. Every resume and every genres filter message
 * clears the loaded items, resets offset to 0 and calls updateRefreshMode. That method shows a
 * loading dialog and asks QobuzApi for 50 items from offset. The shared callback hides the dialog,
 * then posts to handler to merge the page into items, switch the empty layout and give items to
 * the adapter. Click positions index that same list.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.SelectedByTheMediaAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzSelectedByTheMediaItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragSelectedByTheMedia extends FragQobuzBase
{
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; every list and adapter change from the callback goes through it.
     */
    private Handler handler    = new Handler();
    @SuppressWarnings("unused")
    private Resources resources;
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    /**
     * Loaded entries in display order. It is null until a first non-empty page arrives and null
     * again after showLogoutDialog; both offset and click positions are taken from it.
     */
    private List<QobuzBaseItem> items = null;
    private SelectedByTheMediaAdapter adapter = null;
    /**
     * Start index of the next request: 0 after a reset, otherwise the item count at the last pull,
     * e.g. 50 after one full page.
     */
    private int offset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.listEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is kept once inflated, so inflation, listener binding and initData run once per
        // fragment instance, and later calls return the same view.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_qobuz_selectedbyqobuz, null);
            this.initViews();
            this.bindListeners();
            this.initData();
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume throws away what was loaded and fetches again from the first page.
        this.showLogoutDialog();
        this.updateRefreshMode();
    }

    @Override
    public void initViews()
    {
        this.resources = WAApplication.instance.getResources();

        this.containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        this.emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        this.emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);

        this.listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Only the bottom pull is enabled, so pulling acts as load-more and never reloads from the
        // top.
        this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // -1 is the ARGB int 0xFFFFFFFF, so the loading text is opaque white.
        this.listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        this.listView.getRefreshableView().setScrollingCacheEnabled(false);

        // The empty layout stays hidden until a load comes back with nothing.
        this.showEmptyState(false);

        initPageView(rootView);

        this.adapter = new SelectedByTheMediaAdapter(getActivity(), this);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void bindListeners()
    {
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // The next page starts after the items already held: 50 loaded items give offset
                // 50. While items is null, offset keeps its value, which is 0 after a reset.
                if(items != null)
                {
                    offset = items.size();
                }

                updateRefreshMode();
            }
        });

        this.adapter.setOnItemClickListener(new SelectedByTheMediaAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                FragNewReleaseDetail detailFrag = new FragNewReleaseDetail();
                // The cast needs every entry in items to be this type; a first page is stored as
                // returned, and appendItems adds only this type.
                QobuzSelectedByTheMediaItem itm = (QobuzSelectedByTheMediaItem) items.get(position);
                detailFrag.setReleaseItem(itm.coverReleaseItem(itm));

                // DETAIL FRAGMENT
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, detailFrag, true);
            }
        });
    }

    @Override
    public void initData()
    {
        super.initData();
    }

    /**
     * Hides the empty layout and opens either the custom progress dialog or the application
     * loading dialog, as AppConfig.useCustomLoadingDialog selects. It then requests up to 50 items
     * starting at offset, with results going to callback.
     */
    private void updateRefreshMode()
    {
        this.showEmptyState(false);

        if (AppConfig.useCustomLoadingDialog)
        {
            this.dialogItem.cxt = this.getActivity();
            this.dialogItem.message = SkinStrings.getString("");
            this.dialogItem.visible = true;
            this.dialogItem.bNavigationBackClick = true;
            this.dialogItem.bAutoDefineDialog = true;
            this.updateProgressDialog(this.dialogItem);
        }
        else
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }

        QobuzApi.getSelectedByTheMedia(offset, 50, callback);
    }

    /**
     * One listener serves every request from this fragment. Both paths close whichever loading
     * dialog updateRefreshMode opened and end the pull spinner.
     */
    QobuzApi.QobuzAlbumsListener callback = new QobuzApi.QobuzAlbumsListener()
    {
        @Override
        public void onSuccess(final List<QobuzBaseItem> result)
        {
            // The dialog is closed on the callback's own thread, before the null checks, so it
            // closes even when the list update is skipped.
            if (AppConfig.useCustomLoadingDialog)
            {
                hideProgressDialog();
            }
            else
            {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if(handler == null)
                return;

            if(adapter == null)
                return;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listView.onRefreshComplete();

                    // && binds tighter than ||, so any page requested past offset 0 is accepted
                    // even when empty. With offset 0 and an empty result, the empty state shows;
                    // with offset 50 and an empty result, the list stays as it is.
                    if (result != null && result.size() != 0 || offset != 0)
                    {
                        showEmptyState(false);

                        // A non-empty list gets the page merged without repeated ids; otherwise
                        // the returned list object itself becomes items.
                        if (items != null && items.size() > 0)
                            appendItems(result);
                        else
                            items = result;
                    }
                    else
                    {
                        showEmptyState(true);
                    }

                    // Runs on both branches, so the adapter always gets the current items, which
                    // is still null after an empty first page.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable error, int index)
        {
            // A failure keeps whatever was loaded, and only a null or empty list turns into the
            // empty state. offset is not rolled back; the next pull recomputes it from items.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (items != null && items.size() != 0)
                    {
                        showEmptyState(false);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        showEmptyState(true);
                    }

                    listView.onRefreshComplete();

                    if (AppConfig.useCustomLoadingDialog)
                    {
                        hideProgressDialog();
                    }
                    else
                    {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
        }
    };

    /**
     * Appends the QobuzSelectedByTheMediaItem entries of result whose id is not yet in items, in
     * result order, and drops other types. New entries wait in tmpList until the end, so ids are
     * checked only against items as they were before the call. Example: items A,B and result A,C,D
     * add C,D; result C,C adds both copies. Needs items to be non-null.
     */
    private void appendItems(List<QobuzBaseItem> result)
    {
        List<QobuzBaseItem> tmpList = new ArrayList<QobuzBaseItem>();

        int listSize = result.size();
        for(int i = 0; i < listSize; i++)
        {
            QobuzBaseItem selectedItem = result.get(i);

            if(selectedItem instanceof QobuzSelectedByTheMediaItem)
            {
                boolean exists = false;
                // Skip items whose id is already in the list
                int size = items.size();
                for(int y = 0; y < size; y++)
                {
                    QobuzBaseItem item = items.get(y);

                    if(item instanceof QobuzSelectedByTheMediaItem)
                    {
                        if(((QobuzSelectedByTheMediaItem)item).id
                                .equals(((QobuzSelectedByTheMediaItem)selectedItem).id))
                        {
                            exists = true;
                            break;
                        }
                    }
                }

                if(exists == false)
                {
                    tmpList.add(selectedItem);
                }
            }
        }

        items.addAll(tmpList);
    }

    /**
     * true shows the layout with the localized "qobuz_No_Results" text; false only hides it and
     * leaves the text as set.
     */
    private void showEmptyState(boolean flag)
    {
        if (flag)
        {
            this.emptyLayout.setVisibility(View.VISIBLE);

            String text = SkinStrings.getString("qobuz_No_Results");
            this.emptyText.setText(text);
        }
        else
        {
            this.emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only a genres filter message triggers the reset and reload; any other message reaches only
     * the base class.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        if (data instanceof FilterMessage)
        {
            if(((FilterMessage) data).getType() == MessageType.Type_MainPage_Filter_Genres)
            {
                this.showLogoutDialog();

                this.updateRefreshMode();
            }
        }
    }

    /**
     * Empties and drops items and sets offset to 0, so the next successful page replaces the list
     * rather than being merged into it.
     */
    private void showLogoutDialog()
    {
        if(this.items != null)
        {
            this.items.clear();
            this.items = null;
        }

        offset = 0;
    }
}
