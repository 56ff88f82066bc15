/*
 * Shows the Deezer "My Library" menu as a list of sections and opens a matching sub-page when one
 * is tapped. The caller hands in a library entry with setEntry. If that entry has no items,
 * onResume requests its URL through DeezerApi. Any cached result is shown at once by applyEntry,
 * and the network result reaches applyEntry later through LibraryCallback. The view tree is
 * inflated once and reused, and the header's back button pops the back stack while the more button
 * opens search.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.List;

public class FragDeezerMyLibrary extends FragDeezerBase 
{

	private MenuAdapter adapter = null;
	private DeezerEntry entry = null;
	
	private TextView titleView;
	private Button backButton;
	private Button moreButton;
	
	/**
	 * Null is ignored, and so is an entry with the same url as the current one. Re-setting the
	 * same library therefore keeps any entry that applyEntry already filled with items, and the
	 * next onResume will not fetch it again.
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
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reusing rootView means views, listeners and the adapter are built only on the first
		// call. A fragment coming back from the back stack keeps its list as it was.
		if(null == rootView)
		{
			rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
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
		headerView = rootView.findViewById(R.id.vheader);
		headerView.setVisibility(View.VISIBLE);
		
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		// The title comes from skin strings and is upper-cased.
		titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_My_Library").toUpperCase());
		
		backButton = (Button)rootView.findViewById(R.id.vback);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(rootView);
		
		listView = (PTRListView)rootView.findViewById(R.id.vlist);
		listView.getRefreshableView().setDivider(null);
		setupAdapter();
	}
	
	private void setupAdapter()
	{
		adapter = new MenuAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void bindListeners()
	{
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Taps before any items have loaded are ignored.
				List<DeezerEntry> items = adapter.getItems();
				if(null == items || items.size() == 0)
				{
					return;
				}
				
				// the pull-to-refresh list puts a header row before the items
				int pos = position - 1;
				
				if(pos < 0 || pos >= items.size())
				{
					return;
				}
				
				DeezerEntry entry = items.get(pos);
				// The id is matched case-insensitively by substring, and the first branch that
				// matches wins. An id matching none of these nine keys makes the tap do nothing.
				if(entry.id.toLowerCase().contains("library.tracks"))
				{	
					FragDeezerRecommandationTracks frag = new FragDeezerRecommandationTracks();
					frag.setShowHeader(true);
					frag.setCurrentEntry(entry);
					frag.setTitle(entry.title.toUpperCase());
					frag.setEmptyText(SkinStrings.getString("Empty"));
					// Only the library tracks page sets removeOnUnfavorite. History and personal
					// open the same fragment type without it.
					frag.removeOnUnfavorite = true;
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.playlists"))
				{
					FragDeezerPlaylists frag = new FragDeezerPlaylists();
					frag.setEntry(entry);
					frag.setShowHeader(true);
					frag.setCompact(true);
					frag.setTitle(entry.title.toUpperCase());
					frag.setEmptyText(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_Favorite_Playlists"));
					frag.setRemovable(true);
					addFragment(getActivity(), R.id.vfrag, frag, true);					
				}
				else if(entry.id.toLowerCase().contains("library.albums"))
				{
					FragDeezerAlbums frag = new FragDeezerAlbums();
					frag.setHeaderVisible(true);
					frag.setTitle(entry.title.toUpperCase());
					frag.setEmptyMessage(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_Favorite_Albums"));
					frag.setAlbumEntry(entry);
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.artists"))
				{
					FragDeezerArtists frag = new FragDeezerArtists();
					frag.setHeaderVisible(true);
					frag.setTitle(entry.title.toUpperCase());
					frag.setEmptyMessage(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_Favorite_Artists"));
					frag.setArtistEntry(entry);
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.programs"))
				{
					FragDeezerUserMixes frag = new FragDeezerUserMixes();
					frag.setTitle(entry.title.toUpperCase());
					frag.setFooterText(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_Favorite_Mixes"));
					frag.setEntry(entry);
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.history"))
				{
					FragDeezerRecommandationTracks frag = new FragDeezerRecommandationTracks();
					frag.setShowHeader(true);
					frag.setCurrentEntry(entry);
					frag.setTitle(entry.title.toUpperCase());
					frag.setEmptyText(SkinStrings.getString("Empty"));
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.personal"))
				{
					FragDeezerRecommandationTracks frag = new FragDeezerRecommandationTracks();
					frag.setShowHeader(true);
					frag.setCurrentEntry(entry);
					frag.setTitle(entry.title.toUpperCase());
					frag.setEmptyText(SkinStrings.getString("Empty"));
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.followings"))
				{
					FragDeezerUserFollowing frag = new FragDeezerUserFollowing();
					frag.setTitle(entry.title.toUpperCase());
					frag.setEntry(entry);
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
				else if(entry.id.toLowerCase().contains("library.followers"))
				{
					FragDeezerUserFollower frag = new FragDeezerUserFollower();
					frag.setTitle(entry.title.toUpperCase());
					frag.setEntry(entry);
					addFragment(getActivity(), R.id.vfrag, frag, true);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without an entry from setEntry nothing is loaded and the list stays empty.
		if(null == this.entry)
		{
			return;
		}
		// A request is made only while the current entry has no items. After applyEntry stores a
		// filled entry, later resumes skip the network entirely.
		if(null == entry.data
				|| null == entry.data.items
				|| entry.data.items.size() == 0)
		{
			if(null == callback)
			{
				callback = new LibraryCallback();
			}
			// The loading dialog has a 15000 ms timeout. applyEntry closes it on data; onFailure
			// closes it once retries run out.
			showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000l);
			// request returns a cached entry, which may be null, and reports the network result to
			// the callback later. Passing isCache true shows cached items immediately. If the
			// cache is empty, the dialog stays up for the network reply.
			DeezerEntry cachedEntry = DeezerApi.request(entry.url, callback);
			applyEntry(cachedEntry, true);
		}
	}
	
	private LibraryCallback callback = null;
	/**
	 * The callback is created once and reused, so its retry count carries across resumes.
	 */
	class LibraryCallback implements DeezerApi.DeezerCallback<DeezerEntry>
	{
		/**
		 * Counts consecutive failures and resets on any success or after giving up. Failures 1 to 3 each resend the
		 * request (4 requests at most); the 4th gives up.
		 */
		private int retryCount = 0;
		
        @Override
        public void onSuccess(final DeezerEntry result)
        {
            // A null result changes nothing, and the dialog stays until its timeout.
            if(null == result)
            {
                return;
            }
            retryCount = 0;
            applyEntry(result, false);
        }

        @Override
        public void onFailure(Throwable ex)
        {
            retryCount++;
            // retry the request up to three times before giving up
            if(retryCount <= 3)
            {
                // The retry reads entry.url at retry time, so it uses whatever entry the fragment
                // holds then.
                DeezerApi.request(entry.url, this);
            }
            else
            {
            	LogHelper.AppLogger.log("MUZO-UI", "Deezer FragDeezerMyLibrary中获取libraryEntry失败超过3次");
                retryCount = 0;
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // After the fourth failure the dialog is closed and a Deezer login is started.
                loginDeezer(null);
            }
        }
	};
	
	/**
	 * Replaces entry with the loaded one, so later retries and taps use its url and items. An
	 * empty cached result leaves the dialog open; an empty network result closes it. Neither empty
	 * case touches the adapter.
	 */
	private void applyEntry(final DeezerEntry temp, final boolean isCache)
	{
		if(null == temp
				|| null == temp.data
				|| null == temp.data.items
				|| temp.data.items.size() == 0)
		{
			if(!isCache)
			{
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			return;
		}
		
		entry = temp;
		List<DeezerEntry> entries = entry.data.items;		
		adapter.setItems(entries);
		WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
	}
	
	@Override
	public void initData() 
	{
		
	}
	
	/**
	 * Created as a field initializer, so it already exists when bindListeners attaches it to both
	 * buttons.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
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
	
	/**
	 * Static so it holds no reference to the fragment. setItems keeps the list it is given and
	 * redraws the rows.
	 */
	public static class MenuAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		private List<DeezerEntry> items = null;
		
		
		public MenuAdapter()
		{
			inflater = LayoutInflater.from(WAApplication.instance);			
		}
		
		public void setItems(List<DeezerEntry> items)
		{
			this.items = items;
			this.notifyDataSetChanged();
		}
		
		public List<DeezerEntry> getItems()
		{
			return items;
		}	
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TextView titleView;
			// The row's TextView is kept as the view tag, so recycled rows skip findViewById.
			if(null == convertView)
			{
				convertView = inflater.inflate(R.layout.rhapsody_menu_item1, null);
				titleView = (TextView)convertView.findViewById(R.id.tv_name);
				
				convertView.setTag(titleView);
			}
			else
			{
				titleView = (TextView)convertView.getTag();
			}
			
			DeezerEntry entry = items.get(position);
			titleView.setText(entry.title);
			// The theme colour is set on every bind, so a recycled row never keeps an older
			// colour.
			titleView.setTextColor(ThemeColors.colorOverlay);
			
			return convertView;
		}
	}

}
