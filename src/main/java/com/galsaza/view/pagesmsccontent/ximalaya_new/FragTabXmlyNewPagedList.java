/*
 * An abstract list page that loads its results 20 at a time. The loaded data and the adapter share
 * one list, items. loadPage asks the subclass's requestPage for the current page number and
 * appends any result on the handler's thread. loadDone then clears the loading flag, the dialog
 * and both pull gestures. Pulling up moves to the next page only while the last page brought
 * entries and no request is pending. A failed page steps page back, so the same number is
 * requested again.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A Ximalaya page that lists one thing's items, a page of 20 at a time: the first page loads when
 * the page opens, pulling up loads the next one while the last was not empty, and the empty hint
 * shows while nothing has loaded.
 */
public abstract class FragTabXmlyNewPagedList extends FragTabXmlyNewBase {

    /**
     * Sent as the count of every request.
     */
    protected static final int PAGE_SIZE = 20;

    /** The items loaded so far; the adapter shows this list. */
    protected final List<XmlyNewBaseItem> items = new ArrayList<>();
    /**
     * Counts from 1; it holds the number of the page last requested.
     */
    private int page = 1;
    /**
     * Turns false once a page comes back empty or null, which stops further load-more requests.
     */
    private boolean hasMore = true;
    /**
     * Prevents overlapping requests. loadPage sets it and only loadDone clears it.
     */
    private boolean loading = false;
    private TextView emptyLabel;
    private BaseAdapter adapter;
    /**
     * Bound to the looper of the thread that creates the fragment, so posted callbacks change
     * items and views on that thread.
     */
    private final Handler handler = new Handler();

    /** The page's title. */
    protected abstract String getTitle();

    /** The adapter that shows items, with its click listeners bound. */
    protected abstract BaseAdapter createAdapter(List<XmlyNewBaseItem> items);

    /** Requests one page; false when there is nothing to request. */
    protected abstract boolean requestPage(int page, int count, XmlySearchCallback callback);

    @Override
    protected int getLayoutId() {
        return R.layout.frag_xmly_new_fenlei_detail;
    }

    @Override
    public void initViews() {
        emptyLabel = (TextView) rootView.findViewById(R.id.id_emptylable);
        ((TextView) rootView.findViewById(R.id.vtitle)).setText(getTitle());
        rootView.findViewById(R.id.vmore).setVisibility(View.GONE);
        initPageView(rootView);
        initListView(rootView);
        emptyLabel.setText(SkinStrings.getString("ximalaya_No_Results"));
        emptyLabel.setVisibility(View.GONE);
        // The adapter is given the items list itself, so entries added later show after
        // notifyDataSetChanged.
        adapter = createAdapter(items);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        bindBackButton((Button) rootView.findViewById(R.id.vback));
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout layout) {
                // A pull-down does not reload; it only ends the gesture.
                layout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout layout) {
                // For example, after page 2 returns 20 entries, pulling up sets page to 3. After
                // an empty page, the gesture just ends.
                if (hasMore && !loading) {
                    page++;
                    loadPage();
                } else {
                    layout.loadmoreCompleted();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page loads only when nothing is held, so a re-created view keeps the items it
        // has.
        if (items.isEmpty()) {
            loadPage();
        }
    }

    private void loadPage() {
        if (loading) {
            return;
        }
        loading = true;
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
        // A false return means nothing was requested, so loadDone runs below. Without it, loading
        // would stay true and block every later page.
        boolean sent = requestPage(page, PAGE_SIZE, new XmlySearchCallback() {
            @Override
            public void onSuccess(XmlyNewAlbumListItem info, final List<XmlyNewBaseItem> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // hasMore depends only on whether this page had entries, not on whether it
                        // was full: a page of 7 still allows another pull.
                        hasMore = result != null && result.size() > 0;
                        if (result != null) {
                            items.addAll(result);
                        }
                        loadDone();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // page steps back, so the failed number is requested again on the next
                        // pull. Page 1 stays 1.
                        if (page > 1) {
                            page--;
                        }
                        loadDone();
                    }
                });
            }
        });
        if (!sent) {
            loadDone();
        }
    }

    private void loadDone() {
        loading = false;
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        finishLoading();
        // The hint depends on all items loaded so far, so a failed later page keeps the rows
        // already shown and the hint hidden.
        emptyLabel.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
