/*
 * Shows a paged two-column grid of Deezer playlists for one entry. onResume loads the first page
 * when the adapter is empty. Pulling up at the end requests entry.data.paging.next and appends
 * that page. PlaylistCallback retries a failed request up to three more times and passes results
 * to loadEntry, which either replaces or appends the adapter's data. Header, title, compact and
 * empty-text setters must be called before onCreateView, because initViews reads them once. The
 * grid's scroll state is saved in onPause and restored in onResume.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.deezer.PlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

public class FragDeezerPlaylists extends FragDeezerBase 
{
	private DeezerEntry entry = null;
	private PlaylistAdapter adapter = null;
	
	/**
	 * A new url clears the adapter, so the next onResume sees empty data and reloads. Before the
	 * views exist the adapter is null, and only the field changes.
	 */
	public void setEntry(DeezerEntry entry)
	{
		if(null == entry)
		{
			return;
		}
		if(null != this.entry)
		{
			if(this.entry.url.equals(entry.url))
			{
				return;
			}
		}
		this.entry = entry;
		if(null != adapter)
		{
			adapter.setData(null);
		}
	}
	
	private boolean showHeader = false;
	public void setShowHeader(boolean showHeader)
	{
		this.showHeader = showHeader;
	}
	
	private boolean compact = false;
	public void setCompact(boolean compact)
	{
		this.compact = compact;
	}
	
	private TextView titleView;
	private Button backButton;
	private Button moreButton;
	
	/**
	 * Defaults to empty; a null argument keeps the previous title. setEmptyText below behaves the
	 * same way.
	 */
	String title = "";
	public void setTitle(String title)
	{
		if(null == title)
		{
			return;
		}
		this.title = title;
	}
	
	String emptyText = "";
	public void setEmptyText(String text)
	{
		if(null == text)
		{
			return;
		}
		this.emptyText = text;
	}
	
	private boolean removable = false;
	public void setRemovable(boolean removable)
	{
		this.removable = removable;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(null == rootView)
		{
			rootView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);
			initViews();
			bindListeners();
			initData();
		}
		
		return rootView;
	}

	View headerView;
	@Override
	public void initViews() 
	{		
		// Without the header, titleView, backButton and moreButton stay null, which is why
		// bindListeners checks them.
		if(showHeader)
		{
			headerView = rootView.findViewById(R.id.vheader);
			headerView.setVisibility(View.VISIBLE);
			titleView = (TextView)rootView.findViewById(R.id.vtitle);
			titleView.setText(title);
			backButton = (Button)rootView.findViewById(R.id.vback);
			moreButton = (Button)rootView.findViewById(R.id.vmore);
			moreButton.setVisibility(View.VISIBLE);
		}
		
		initPageView(rootView);
		gridView = (PTRGridView)rootView.findViewById(R.id.vgrid);
		gridView.getRefreshableView().setHorizontalSpacing(DeezerConfig.gridSpacing);
		gridView.getRefreshableView().setVerticalSpacing(0);
		// Two columns, horizontal gaps from DeezerConfig, and no vertical gap.
		gridView.getRefreshableView().setNumColumns(2);
		gridView.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);
		adapter = new PlaylistAdapter(this);
		if(compact)
		{
			adapter.setCompact(true);
		}
		gridView.setAdapter(adapter);
		// An entry that already carries items is shown without waiting for onResume.
		if(null != entry
				&& null != entry.data
				&& null != entry.data.items
				&& entry.data.items.size() > 0)
		{
			adapter.setData(entry.data.items);
		}
	}

	@Override
	public void bindListeners()
	{
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
			{				
			}

			// pulling up from the end loads the next page
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				// With no paging information there is nothing to fetch, so only the refresh
				// indicator is stopped.
				if(null == entry || null == entry.data || null == entry.data.paging)
				{
					finishRefresh();
					return;
				}				
				if(!StringUtils.isEmpty(entry.data.paging.next))
				{
					if(null == callback)
					{
						callback = new PlaylistCallback();
					}
					// entryId records the URL in flight, so onFailure retries the same page.
					entryId = entry.data.paging.next;					
					// The true flag marks a "more" request, so loadEntry appends rather than
					// replaces.
					DeezerApi.request(entryId, true, callback);		
					return;
				}
				
				finishRefresh();
			}			
		});
		
		if(showHeader)
		{
			if(null == clickHandler)
			{
				clickHandler = new ClickHandler();
			}
			
			if(null != backButton)
			{
				backButton.setOnClickListener(clickHandler);
			}
			if(null != moreButton)
			{
				moreButton.setOnClickListener(clickHandler);
			}
		}
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// position indexes the adapter data directly.
				DeezerEntry playlist = adapter.getData().get(position);
				FragDeezerPlaylistDetail frag = new FragDeezerPlaylistDetail();
				frag.setPlaylist(playlist);
				// The detail page gets the removable flag and this fragment, which exposes
				// removeItem.
				frag.setReturnTarget(removable, FragDeezerPlaylists.this);
				addFragment(getActivity(), R.id.vfrag, frag, true);
			}
		});
	}
	
	private void finishRefresh()
	{
		// Posting through handler runs onRefreshComplete later from the handler's queue rather
		// than inside the caller.
		handler.post(new Runnable()
		{
			@Override
			public void run() {
				gridView.onRefreshComplete();
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gridView.setJustScrolling(false);
		// Only pull-from-end is enabled, which is why the pull-down handler is empty.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}
	
	private Parcelable listState;
	@Override
	public void onResume() {
		super.onResume();
		
		if(null == entry)
		{
			return;
		}
		
		// First-page loading happens only when the adapter holds nothing.
		if(null == adapter.getData() || adapter.getData().size() == 0)
		{
			if(null == callback)
			{
				callback = new PlaylistCallback();
			}
			showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);
			entryId = entry.url;
			// The cached entry is shown first as a non-"more" load with isCache true. An empty
			// cache keeps the loading dialog up for the network reply.
			DeezerEntry cachedEntry = DeezerApi.request(entry.url, false, callback);
			loadEntry(cachedEntry, false, true);
		}
		
		// Reapplies the scroll state saved in onPause, for example after returning from a playlist
		// detail page.
		if(null != listState)
		{
			gridView.getRefreshableView().onRestoreInstanceState(listState);
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		listState = gridView.getRefreshableView().onSaveInstanceState();
	}
	
	ClickHandler clickHandler = null;
	class ClickHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if(v == backButton)
			{
				FragmentSwitcher.popBackStack(getActivity());
			}
			else if(v == moreButton)
			{
				FragDeezerSearch frag = new FragDeezerSearch();
				addFragment(getActivity(), R.id.vfrag, frag, true);
			}
		}
	};
	
	String entryId = "";
	PlaylistCallback callback = null;
	class PlaylistCallback implements DeezerApi.ListCallback<DeezerEntry>
	{
		private int retryCount = 0;
		
        @Override
        public void onSuccess(DeezerEntry result, boolean isMore)
        {
            // A null result still stops the indicator and reaches loadEntry, which closes the
            // dialog because isCache is false.
            if(null == result)
            {
                finishRefresh();
                loadEntry(result, isMore, false);
                return;
            }
            retryCount = 0;
            finishRefresh();
            loadEntry(result, isMore, false);
        }

        @Override
        public void onFailure(Throwable ex, boolean isMore)
        {
            retryCount++;
            // retry the request up to three times before giving up
            if(retryCount <= 3)
            {
                // The retry reuses entryId and the same isMore flag.
                DeezerApi.request(entryId, isMore, this);
            }
            else
            {
            	retryCount = 0;
            	gridView.onRefreshComplete();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.AppLogger.log("MUZO-UI", "Deezer FragDeezerPlaylists中获取PlaylistEntry失败超过3次");
                loginDeezer(null);
            }
        }
	};
	
	/**
	 * this.entry is replaced on every call, so paging.next moves forward. For example, after page
	 * 2 loads, entry holds page 2, and the next pull-up asks for page 2's next link.
	 */
	private void loadEntry(DeezerEntry entry, boolean isMore, boolean isCache)
	{
		if(null == entry)
		{
			if(!isCache)
			{
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			return;
		}
		
		this.entry = entry;
		
		boolean hasData = false;
		if(null != this.entry.data
				&& null != this.entry.data.items
				&& this.entry.data.items.size() > 0)
		{
			hasData = true;
		}
		
		if(isMore)
		{
			// A "more" page with no items only shows a toast; the grid is unchanged.
			if(!hasData)
			{
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_No_more"));
			}
			else
			{

				// New items are appended to the adapter's existing list, which is then handed back
				// to redraw.
				List<DeezerEntry> entries = adapter.getData();
				if(null != entries)
				{
					entries.addAll(entry.data.items);
					if(null != adapter)
					{
						adapter.setData(entries);
					}
				}
			}
		}
		else
		{
			// An empty first page clears the grid and shows emptyText.
			if(!hasData)
			{
				adapter.setData(null);
				showEmptyLayout(rootView, true, emptyText);
			}
			else
			{
				adapter.setData(this.entry.data.items);
				showEmptyLayout(rootView, false, null);
			}
		}
		WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
	}	
	
	/**
	 * Removes every entry whose id matches item's id, then requests the current entry's url with
	 * no callback.
	 */
	public void removeItem(DeezerEntry item)
	{
		if(null == item)
		{
			return;
		}
		
		List<DeezerEntry> entries = adapter.getData();
		if(null == entries || entries.size() == 0)
		{
			return;
		}
		
		// Walking backward keeps removals from shifting the indices still to be checked.
		for(int i = entries.size() - 1; i >= 0; i--)
		{
			DeezerEntry entry = entries.get(i);
			if(entry.id.equals(item.id))
			{
				entries.remove(i);
			}
		}
		adapter.setData(entries);
		
		DeezerApi.request(entry.url, null);
	}
	
	
	@Override
	public void initData() 
	{
		
	}
}
