/*
 * Shows a paged list of Qobuz streaming chart releases that loads more when pulled at the bottom,
 * and opens a release detail fragment when an entry is tapped. A resume or a genres filter message
 * clears items, sets offset to 0 and calls updateRefreshMode. That method shows a loading dialog
 * and asks QobuzApi for 50 chart items from offset. The shared callback closes the dialog and
 * posts to handler, which merges the page into items, switches the empty layout and passes items
 * to the adapter. Adapter click positions index that list.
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
import com.galsaza.adapter.qobuz.StreamingChartsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzStreamingChartsItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragStreamingCharts extends FragQobuzBase
{
    /**
     * The no-argument constructor ties it to the looper of the thread that builds the fragment;
     * callback results reach the views only through posts to it.
     */
    private Handler handler    = new Handler();
    private Resources resources;
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    /**
     * Chart entries as shown. null before the first non-empty page and after showLogoutDialog;
     * offset and click positions both come from it.
     */
    private List<QobuzBaseItem> items = null;
    private StreamingChartsAdapter adapter = null;
    /**
     * Index where the next request begins: 0 after a reset, else the item count when the list was
     * last pulled, e.g. 100 after two full pages.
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
        // Reuses rootView when present, so the layout is inflated and listeners and data set up
        // only once per fragment instance.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_qobuz_streamingcharts, null);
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
        // Every resume drops the loaded charts and loads from the first page again.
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
        // Pulling is allowed only at the bottom, which serves as load-more.
        this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // -1 as an ARGB int is 0xFFFFFFFF: opaque white loading text.
        this.listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        this.listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(rootView);
        // Keep the empty layout hidden until a load returns nothing.
        this.showEmptyState(false);

        this.adapter = new StreamingChartsAdapter(getActivity(), this);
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
                // Load-more continues after the current entries, e.g. 50 held entries give offset
                // 50; with items null, offset stays at its reset value 0.
                if(items != null)
                {
                    offset = items.size();
                }
                updateRefreshMode();
            }
        });

        this.adapter.setOnItemClickListener(new StreamingChartsAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                FragNewReleaseDetail detailFrag = new FragNewReleaseDetail();
                // The cast relies on items holding only chart items: the first page is kept as
                // returned, and appendItems adds only this type.
                QobuzStreamingChartsItem itm = (QobuzStreamingChartsItem) items.get(position);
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
     * Hides the empty layout, shows the custom progress dialog or the application loading dialog
     * according to AppConfig.useCustomLoadingDialog, then requests up to 50 chart items from
     * offset, with the result going to callback.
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
            this.updateProgressDialog(dialogItem);
        }
        else
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }

        QobuzApi.getStreamingCharts(offset, 50, callback);
    }

    /**
     * One listener for all requests from this fragment. Success and failure both close the dialog
     * opened by updateRefreshMode and stop the pull spinner.
     */
    QobuzApi.QobuzAlbumsListener callback = new QobuzApi.QobuzAlbumsListener()
    {
        @Override
        public void onSuccess(final List<QobuzBaseItem> result)
        {
            // Closed on the callback's thread ahead of the null checks, so the dialog goes away
            // even if the list update is skipped.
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
                    // The spinner is stopped first, whichever branch follows.
                    listView.onRefreshComplete();

                    // Grouped as (result non-empty) || offset != 0. An empty first page leaves
                    // items as it was and shows the empty state.
                    if (result != null && result.size() != 0 || offset != 0)
                    {
                        // A held non-empty list merges the page without repeated ids; else the
                        // returned list object becomes items as is.
                        showEmptyState(false);
                        if (items != null && items.size() > 0)
                            appendItems(result);
                        else
                            items = result;
                    }
                    else
                    {
                        showEmptyState(true);
                    }

                    // Reached from both branches, so the adapter is always given the current
                    // items, which stays null after an empty first page.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable error, int index)
        {
            // On failure the loaded entries stay, and the empty state shows only when there are
            // none. offset is not restored; the next pull derives it from items again.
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
     * Appends the QobuzStreamingChartsItem entries of result whose id is absent from items,
     * keeping result order and skipping other types. Additions collect in tmpList and join items
     * at the end, so repeats inside one result are not caught: items X with result X,Y,Y appends Y
     * twice. items must not be null.
     */
    private void appendItems(List<QobuzBaseItem> result)
    {
        List<QobuzBaseItem> tmpList = new ArrayList<QobuzBaseItem>();

        int listSize = result.size();
        for(int i = 0; i < listSize; i++)
        {
            QobuzBaseItem selectedItem = result.get(i);

            if(selectedItem instanceof QobuzStreamingChartsItem)
            {
                boolean exists = false;
                // Skip items whose id is already in the list
                int size = items.size();
                for(int y = 0; y < size; y++)
                {
                    QobuzBaseItem item = items.get(y);

                    if(item instanceof QobuzStreamingChartsItem)
                    {
                        if(((QobuzStreamingChartsItem)item).id
                                .equals(((QobuzStreamingChartsItem)selectedItem).id))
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
     * true shows the layout with the localized "qobuz_No_Results" text; false just hides it.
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
     * A genres filter message alone resets and reloads the charts; other messages are handled only
     * by the base class.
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
     * Clears and nulls items and zeroes offset, so the next successful page becomes the whole list
     * rather than being merged.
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
