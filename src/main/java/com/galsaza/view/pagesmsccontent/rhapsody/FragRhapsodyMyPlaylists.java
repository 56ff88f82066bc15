/*
 * Lists the user's playlists grouped under a floating letter header, and lets a tap either open a
 * playlist or add a pending track or album to it, depending on the mode given to setTarget.
 * Playlists are fetched through PlaylistService once the entry animation ends, and every load,
 * creation or removal runs the list through assignSortKeys and PlaylistComparator before handing
 * it to the adapter and updateEmptyState. The scroll listener keeps the header showing the top
 * row's letter and pushes it up as the next section arrives, using getSectionChar and
 * getPositionForSection over the shared playlists field. Creation goes through an input dialog
 * whose callback inserts the new playlist and then reloads.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.PlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.utils.IotResponses;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/****
 * 
 * The playlist editor has 3 functions:
 * 1. Prepare to play a playlist.
 * 2. Adding items to a playlist.
 * 3. Adding a group of items to a playlist.
 *
 */
public class FragRhapsodyMyPlaylists extends FragRhapsodyBase
{
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    
    private TextView createPlaylistView;
    private ListView listView8;
    
	private LinearLayout titleLayout;
	private TextView catalogTitle;
    
    private PlaylistAdapter adapter;
    
    private PlaylistComparator comparator;	
    
    private List<Playlist> playlists;
    /**
     * Top row seen by the previous onScroll; starting at -1 makes the first scroll event reset the
     * header margin and text.
     */
    private int lastFirstVisible = -1;
	
	private RhapsodyTrack targetCollection = null;
	private RhapsodyAlbum targetGroup = null;
	private int mode = 0; // normal = 0, add item = 1, add group = 2.
	
	/**
	 * Must be called before the page gets taps: mode 1 stores only the track and mode 2 only the
	 * album, ignoring the other argument, and mode 0 leaves any earlier targets in place. Taps in
	 * modes 1 and 2 return early while their target is null.
	 */
	public void setTarget(int mode, RhapsodyTrack item, RhapsodyAlbum group)
	{
		this.mode = mode;
		if(mode == 0)
			return;
		
		if(mode == 1)
			targetCollection = item;
		
		if(mode == 2)
			targetGroup = group;
	}
	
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
                FragRhapsodySearch newFrag = new FragRhapsodySearch();
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            else if(v == createPlaylistView)
            {
            	showCreatePlaylistDialog();
            }
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		// Views are inflated and wired once per instance; later calls return the existing rootView
		// with its loaded list.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.frag_rhapsody_my_playlists, null);
			
	    	initViews();		
			bindListeners();
	        applyTheme();
		}
		
	    return rootView;
	}
	
	@Override
 	public void initViews() 
    {  	
		backButton = (Button)rootView.findViewById(R.id.vback);
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		
		titleView.setText(SkinStrings.getString(WAApplication.instance,0,"napster_Playlists").toUpperCase());
		
		createPlaylistView = (TextView)rootView.findViewById(R.id.create_new_playlist);
		createPlaylistView.setText(SkinStrings.getString(WAApplication.instance,0,"napster_Create_New_Playlist"));
		
		listView8 = (ListView)rootView.findViewById(R.id.vlist);
		titleLayout = (LinearLayout)rootView.findViewById(R.id.title_layout);
    	titleLayout.setVisibility(View.GONE);
    	catalogTitle = (TextView)rootView.findViewById(R.id.title_layout_catalog);
    	
		comparator = new PlaylistComparator();
        // The adapter is made before any playlists are loaded; every later list reaches it through
        // setPlaylists.
        adapter = new PlaylistAdapter(getActivity(), playlists);
        listView8.setAdapter(adapter);
        listView8.setDividerHeight(0);
    }

    @Override
    public void bindListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        createPlaylistView.setOnClickListener(clickListener);
        
        listView8.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
            	// The click position is used directly as the adapter index, with no header offset.
            	Playlist playlist = adapter.getItem(arg2);
				LogHelper.AppLogger.log("MUZO-UI", "FragRhapsodyMyPlaylists playlistId:"+playlist.id+"   "+playlist.name);
				if (mode == 0)
				{
					FragRhapsodyPlaylistTracks newFrag = new FragRhapsodyPlaylistTracks();
					newFrag.setPlaylist(playlist);
					newFrag.setEditMode(true);
					newFrag.setMyPlaylists(FragRhapsodyMyPlaylists.this);
					replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
				}
				else if (mode == 1)
				{
					if (targetCollection == null)
						return;
					
					addToCollection(targetCollection, playlist);
				}
				else if (mode == 2)
				{
					if (targetGroup == null || targetGroup.tracks == null
							|| targetGroup.tracks.size() == 0)
						return;
					
					addToGroup(targetGroup, playlist);
				}
            }
        });
        
        listView8.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				
				// Nothing to label before the first load or after every playlist has been removed.
				if(playlists == null || playlists.size() == 0)
					return;
				
				// getPositionForSection returns the first index carrying the top row's letter,
				// which is that section's start because the list is sorted by letter; with letters
				// A, A, B and row 1 on top, the header shows row 0's letter.
				int section = getSectionChar(firstVisibleItem);
	    		// With letters A, A, B and row 1 on top, row 2's letter B first occurs at 2, which
	    		// equals firstVisibleItem + 1, so the push below runs. On the last row the next
	    		// letter is -1 and so is its position, which never matches.
	    		int nextSecPosition = getPositionForSection(getSectionChar(firstVisibleItem + 1));
	    		// Text and margin are rewritten only when the top row changes, not on every scroll
	    		// event within the same row.
	    		if(firstVisibleItem != lastFirstVisible)
	    		{
	    			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
	    			params.topMargin = 0;
	    			titleLayout.setLayoutParams(params);
	    			catalogTitle.setText(playlists.get(getPositionForSection(section)).getSortLetter());
	    		}
	    		
	    		// the next section starts right below: push the floating header up with it
	    		if(nextSecPosition == firstVisibleItem + 1)
	    		{
	    			View childView = view.getChildAt(0);
	    			if(childView != null)
	    			{
	    				int titleHeight = titleLayout.getHeight();
	    				int bottom = childView.getBottom();
	    				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
	    				// When the top row's bottom edge is above the header's height, the header
	    				// shifts up by the difference: with a 40px header and bottom at 25,
	    				// topMargin becomes -15. Once bottom reaches 40 or more the margin returns
	    				// to 0, written only if it had changed.
	    				if(bottom < titleHeight)
	    				{
	    					float pushedDistance = bottom - titleHeight;
	    					params.topMargin = (int) pushedDistance;
	    					titleLayout.setLayoutParams(params);
	    				}
	    				else
	    				{
	    					if(params.topMargin != 0)
	    					{
	    						params.topMargin = 0;
	    						titleLayout.setLayoutParams(params);
	    					}
	    				}
	    			}
	    		}
	    		
	    		// Updated after both checks so the comparison above always sees the previous
	    		// event's row.
	    		lastFirstVisible = firstVisibleItem;
			}
	    });
    }
    
    InputDialog createDialog = null;
    
    private void showCreatePlaylistDialog()
    {
    	// Only one create dialog exists at a time; one still showing is dismissed and dropped
    	// before the new one is built.
    	if(createDialog != null && createDialog.isShowing())
    	{
    		createDialog.dismiss();
    		createDialog = null;
    	}
    	createDialog = new InputDialog(getActivity(), R.style.CustomDialog);
    	createDialog.setTitle(SkinStrings.getSkinString("napster_Create_New_Playlist"));
    	createDialog.setMessage(SkinStrings.getSkinString("napster_Enter_a_name_for_the_new_playlist"));
    	createDialog.setCancelButton(SkinStrings.getString(WAApplication.instance, 0, "napster_Cancel"), ThemeColors.colorPrimary);
    	createDialog.setConfirmButton(SkinStrings.getString(WAApplication.instance, 0, "napster_Create"), ThemeColors.colorPrimary);
    	createDialog.setCanceledOnTouchOutside(false);
    	// Keyboard hiding is tied to dismissal, so it runs on cancel, on confirm and on any other
    	// dismiss alike.
    	createDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				hideKeyboard(createDialog.inputText);
			}
		});
    	
    	createDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
			
			@Override
			public void onCancel()
			{
				createDialog.dismiss();
			}

			@Override
			public void onConfirm(String value)
			{
				createDialog.dismiss();
				if(StringUtils.isEmpty(value))
					return;
				
				createPlaylist(value);
			}
		});
    	
    	// Confirm stays disabled and in the secondary colour while the field is empty; onConfirm
    	// and createPlaylist still check for an empty value on their own.
    	createDialog.setInputTextWatcher(new InputDialog.InputTextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, Button btnRight)
			{
				int txtLen = text.length();
				if(txtLen > 0)
				{
					btnRight.setTextColor(ThemeColors.colorPrimary);
					btnRight.setEnabled(true);
				}
				else
				{
					btnRight.setTextColor(ThemeColors.colorSecondary);
					btnRight.setEnabled(false);
				}
			}
		});
    	
    	createDialog.show();
    }
    
    protected void hideKeyboard(EditText editText)
    {
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    PlaylistAddCallback addCallback = null;
    
    /**
     * The add callback is created once and reused for every creation request.
     */
    private void createPlaylist(String name)
    {
    	if(StringUtils.isEmpty(name))
			return;
		
		if(addCallback == null)
			addCallback = new PlaylistAddCallback();
			
		PlaylistService.createPlaylist(userId, name, addCallback);
    }
    
    @Override
    public void applyTheme()
    {
    	if(createPlaylistView != null)
    		createPlaylistView.setTextColor(ThemeColors.colorOverlay);
    	
    	if(catalogTitle != null)
    	{
    		catalogTitle.setBackgroundColor(ThemeColors.colorSecondary);
    		catalogTitle.setTextColor(ThemeColors.colorOverlay);
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    }
    
    PlaylistsCallback playlistsCallback;
    
    @Override
    protected void onAnimationEnded()
    {
        super.onAnimationEnded();
        
        // Loading is shown first, then the fetch is posted 150 ms later on the inherited handler;
        // the lazily made callback is shared with removePlaylist and PlaylistAddCallback.
        showLoading(SkinStrings.getString(WAApplication.instance,0,"napster_Loading____"), true, 5000);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            	if(playlistsCallback == null)
        			playlistsCallback = new PlaylistsCallback();
        			
                PlaylistService.getPlaylists(userId, playlistsCallback, true);
            }
        }, 150);
    }
    
    /**
     * Walks backwards so that removing index i leaves the lower, unvisited indexes unchanged, and
     * drops every entry with the same id. The local list is re-sorted and shown at once, then a
     * fresh fetch is requested whose result replaces it through PlaylistsCallback.
     */
    public void removePlaylist(Playlist item)
    {
    	for(int i = playlists.size() - 1; i >= 0; i--)
		{
			if(playlists.get(i).id.equals(item.id))
				playlists.remove(i);
		}
    	
    	playlists = assignSortKeys(playlists);
    	Collections.sort(playlists, comparator);
    	adapter.setPlaylists(playlists);
    	updateEmptyState(playlists);
    	
    	if(playlistsCallback == null)
			playlistsCallback = new PlaylistsCallback();
			
        PlaylistService.getPlaylists(userId, playlistsCallback, false);
    }
    
    class PlaylistsCallback implements RhapsodyCallbacks.ListCallback
    {

		@Override
		public void onListLoaded(List items)
		{
			// A non-empty result gets sort letters, is sorted and shown, and closes the progress
			// dialog; a null or empty result hides the header and shows the empty-view message
			// instead.
			if(items != null && items.size() != 0)
			{
				titleLayout.setVisibility(View.VISIBLE);
				showEmptyView(rootView, false, null);
				
				playlists = assignSortKeys(items);
				Collections.sort(playlists, comparator);
				
				adapter.setPlaylists(playlists);
				updateEmptyState(playlists);
				
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			}
			else
			{
				titleLayout.setVisibility(View.INVISIBLE);
				showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance,0,"napster_Create_playlists_to_play_"));
			}
		}

		@Override
		public void onListFailed(Throwable t)
		{
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
		}
    	
    }
    
    private void updateEmptyState(List<Playlist> items)
    {
    	// The header letter comes from the list view's current first visible row, so after a sort
    	// or removal it matches what is on screen.
    	int section = getSectionChar(listView8.getFirstVisiblePosition());
		if(items != null && items.size() != 0)
		{
			titleLayout.setVisibility(View.VISIBLE);
			showEmptyView(rootView, false, null);
			catalogTitle.setText(items.get(getPositionForSection(section)).getSortLetter());
		}
		else
		{
			titleLayout.setVisibility(View.INVISIBLE);
			showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance,0,"napster_Create_playlists_to_play_"));
		}
    }
    
    class PlaylistAddCallback implements RhapsodyCallbacks.ItemCallback<Playlist>
    {

		@Override
		public void onItemLoaded(Playlist item)
		{
			// The new playlist is appended, given a letter and sorted into its section at once,
			// before the follow-up fetch refreshes the whole list.
			if(item == null)
				return;
			
			if(playlists == null)
				playlists = new ArrayList<Playlist>();
			
			playlists.add(item);
			playlists = assignSortKeys(playlists);
        	Collections.sort(playlists, comparator);
        	adapter.setPlaylists(playlists);
        	updateEmptyState(playlists);
        	
        	if(playlistsCallback == null)
    			playlistsCallback = new PlaylistsCallback();
    			
            PlaylistService.getPlaylists(userId, playlistsCallback, false);
		}

		@Override
		public void onItemFailed(Throwable t)
		{
			String message = SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed");
			WAApplication.instance.showToast(getActivity(), true, message);
		}
    	
    }
    
    /**
     * Returns a new list holding the same Playlist objects, each given a letter: the first
     * character of CharacterSorter's sort string, upper-cased, if it is A to Z, otherwise "#". A
     * sort string starting with r gives R; one starting with 8 gives #.
     */
    private List<Playlist> assignSortKeys(List<Playlist> items)
	{
		List<Playlist> assigned = new ArrayList<Playlist>();
		for (int i = 0; i < items.size(); i++)
		{
			Playlist item = items.get(i);
			String key = CharacterSorter.getInstance().toSortString(items.get(i).name);
			String sortString = key.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]"))
				item.setSortLetter(sortString.toUpperCase());
			else
				item.setSortLetter("#");
			assigned.add(item);
		}
				
		return assigned;
	}
    
    private class PlaylistComparator implements Comparator 
	{	
		public int compare(Object o1, Object o2)
		{
			return compareItems((Playlist) o1,(Playlist) o2);
		}

        /**
         * Orders by sort letter only: equal letters compare as 0, "@" goes before and "#" after
         * every other letter, and the rest compare alphabetically. Collections.sort is stable, so
         * rows sharing a letter keep their incoming order; letters B, #, A come out A, B, #.
         */
        public int compareItems(Playlist item1,Playlist item2)
        {
            if (item1.getSortLetter().equals(item2.getSortLetter()))
                return 0;
            else if (item1.getSortLetter().equals("@") || item2.getSortLetter().equals("#"))
                return -1;
            else if (item1.getSortLetter().equals("#") || item2.getSortLetter().equals("@"))
                return 1;
            else
                return (item1.getSortLetter().compareTo(item2.getSortLetter()));
        }
	}
    
    /**
     * Returns the char code of the row's letter, or -1 when the list is empty or the position is
     * out of range, such as one past the last row.
     */
    public int getSectionChar(int position)
    {
    	if(playlists == null || playlists.size() == 0)
    		return -1;
    	
    	if(position >= 0 && position < playlists.size())
    		return playlists.get(position).getSortLetter().charAt(0);
    	else
    		return -1;
    }
    
    /**
     * Linear scan for the first row whose upper-cased letter equals menuSection; returns -1 when
     * none matches, including for the -1 that getSectionChar gives for an out-of-range row.
     */
    public int getPositionForSection(int menuSection)
    {
    	if(playlists == null || playlists.size() == 0)
    		return -1;
    	
    	for(int i = 0; i < playlists.size(); i++)
    	{
    		char upperCase = playlists.get(i).getSortLetter().toUpperCase().charAt(0);
    		if(upperCase == menuSection)
    			return i;
    	}
    	
    	return -1;
    }
    
	/**
	 * Shows a progress dialog and schedules it to close after 5000 ms whatever the outcome, then
	 * asks the service to add the single track. Success shows a toast naming the track and
	 * playlist, then leaves the page; failure shows a toast and stays.
	 */
	private void addToCollection(final RhapsodyTrack item, final Playlist playlist)
	{
		String message = SkinStrings.getString(WAApplication.instance, 0, "napster_Adding____");
		WAApplication.instance.showProgressDialog(getActivity(), true, message);
		handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 5000);
		
		PlaylistService.addTrackToPlaylist(userId, item.id, playlist.id, new IotResponses.ResultCallback() {
			
			@Override
			public void onSuccess(Object data)
			{
				String message = item.name + " " + SkinStrings.getString(WAApplication.instance,0,"napster_added_to") + " " + playlist.name;
				WAApplication.instance.showToast(getActivity(), true, message);
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
				
				FragmentSwitcher.popBackStack(getActivity());
			}
			
			@Override
			public void onFailure(Exception e)
			{
				String message = SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed");
				WAApplication.instance.showToast(getActivity(), true, message);
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			}
		});
	}
	
	/**
	 * Same progress handling as addToCollection, but first fetches the playlist's current tracks.
	 * The request list is the album's tracks followed by those: album [t1, t2] and playlist [p1]
	 * give [t1, t2, p1].
	 */
	private void addToGroup(final RhapsodyAlbum group, final Playlist playlist)
	{
		String message = SkinStrings.getString(WAApplication.instance, 0, "napster_Adding____");
		WAApplication.instance.showProgressDialog(getActivity(), true, message);
		handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 5000);
		
		// The playlist's current tracks are appended to a copy of group.tracks for the request; the
		// album keeps its own list afterwards. An empty or null result still goes on to add just the group's own tracks.
		PlaylistService.getPlaylistTracks(playlist.id, new RhapsodyCallbacks.ListCallback<RhapsodyTrack>() {

			@Override
			public void onListLoaded(List<RhapsodyTrack> result)
			{
				List<RhapsodyTrack> ownTracks = group.tracks;
				if(result == null || result.size() == 0)
				{
					
				}
				else
				{
					group.tracks = new ArrayList<RhapsodyTrack>(ownTracks);
					group.tracks.addAll(result);
				}
				
				addGroupedItems(group, playlist);
				// The restore runs after addGroupedItems has passed group.tracks to the service
				// call, so that call gets the combined list and the album gets its own list back.
				group.tracks = ownTracks;
			}

			@Override
			public void onListFailed(Throwable t)
			{
				String message = SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed");
				WAApplication.instance.showToast(getActivity(), true, message);
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			}
		}, false);
	}
	
	/**
	 * Sends whatever group.tracks holds at call time. Success closes the progress dialog, shows a
	 * toast naming the album and playlist, and pops back to the previous page.
	 */
	private void addGroupedItems(final RhapsodyAlbum group, final Playlist playlist)
	{
		PlaylistService.addTracksToPlaylist(userId, group.tracks, playlist.id, new IotResponses.ResultCallback() {
			
			@Override
			public void onSuccess(Object data)
			{
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
				String message = group.name + " " + SkinStrings.getString(WAApplication.instance,0,"napster_added_to") + " " + playlist.name;
				WAApplication.instance.showToast(getActivity(), true, message);
				FragmentSwitcher.popBackStack(getActivity());
			}
			
			@Override
			public void onFailure(Exception e)
			{
				String message = SkinStrings.getString(WAApplication.instance, 0, "napster_Added_failed");
				WAApplication.instance.showToast(getActivity(), true, message);
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			}
		});
	}
}
