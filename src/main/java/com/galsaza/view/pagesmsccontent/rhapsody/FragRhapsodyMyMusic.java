/*
 * Builds the My Music menu page: a list whose rows come from a skin string array and whose taps
 * open other Rhapsody fragments. onCreateView inflates the layout only while rootView is null,
 * then runs initViews, bindListeners and applyTheme in that order, so the list view exists before
 * listeners are attached to it. initViews fills the list through loadItems. A row tap is turned
 * into a section index and handed to openSection, which pushes the matching fragment onto the back
 * stack. The header's back button pops the stack and its more button opens search.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.rhapsody.MyMusicAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.MyMusicItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;

public class FragRhapsodyMyMusic extends FragRhapsodyBase {

	View headerView;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    
    private List<MyMusicItem> items = null;
    private MyMusicAdapter adapter = null;

    /**
     * One listener serves both header buttons and tells them apart by identity against the fields
     * assigned in initViews.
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
                FragRhapsodySearch newFrag = new FragRhapsodySearch();
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		// rootView outlives a view recreation, so coming back to this page reuses the inflated
		// views, listeners and list instead of building them again.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
			initViews();		
			bindListeners();
            applyTheme();
		}
		
	    return rootView;
	}
	
	@Override
 	public void initViews() 
    {  
    	headerView = rootView.findViewById(R.id.vheader);
    	headerView.setVisibility(View.VISIBLE);
    	
		backButton = (Button)rootView.findViewById(R.id.vback);
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		titleView.setText(SkinStrings.getString(WAApplication.instance,0,"napster_My_Music").toUpperCase());
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		
		// listView is inherited rather than declared here, and it must be assigned before
		// loadItems, which sets its adapter.
		listView = (PTRListView)rootView.findViewById(R.id.vlist);
		listView.getRefreshableView().setDividerHeight(0);
		
		loadItems();
    }
	
    /**
     * Builds one MyMusicItem per entry of the skin array, keeping the entry's position as index
     * and its localized title; a four-entry array gives items with index 0 to 3 in array order.
     * The list is rebuilt from scratch on each call.
     */
    private void loadItems()
    {
    	items = new ArrayList<MyMusicItem>();

        String[] words = SkinStrings.getStringArray("napster_mymusic_array");
        for (int i = 0; i < words.length; i++)
        {
            MyMusicItem item = new MyMusicItem();
            item.index = i;
            item.title = SkinStrings.getSkinString(words[i]);
            items.add(item);
        }
        
		adapter = new MyMusicAdapter();
		adapter.setItems(items);
        listView.setAdapter(adapter);
    }
    
	@Override
	public void bindListeners()
    {
		super.bindListeners();
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // position 0 is the list header
                int section = arg2 - 1;
				// With 7 items, positions 1 to 7 reach openSection as sections 0 to 6, and any
				// other position is ignored.
				if(section < 0 || section >= items.size())
					return;
				
				openSection(section);
            }
        });
	}
	
	/**
	 * Maps a row to a destination by its position, not its title, so reordering the skin array
	 * changes which row opens what. Every branch puts the new fragment into R.id.vfrag with the
	 * back-stack flag set, so back returns here; a section with no case does nothing.
	 */
	private void openSection(int section)
	{
		switch (section)
        {
            case 0:
            {
            	FragRhapsodyMemberData newFrag = new FragRhapsodyMemberData();
                newFrag.setMode(0);
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
            case 1:
            {
            	FragRhapsodyMemberData newFrag = new FragRhapsodyMemberData();
                newFrag.setMode(2);
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
            case 2:
            {
            	// Opened without setTarget, so the playlists page keeps mode 0, where a tap opens
            	// that playlist's tracks.
            	FragRhapsodyMyPlaylists newFrag = new FragRhapsodyMyPlaylists();
            	replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
            case 3:
            {
                FragRhapsodyMemberData newFrag = new FragRhapsodyMemberData();
                newFrag.setMode(3);
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
            case 4:
            {
                FragRhapsodyMemberData newFrag = new FragRhapsodyMemberData();
                newFrag.setMode(4);
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
            case 5:
            {
                FragRhapsodyMemberData newFrag = new FragRhapsodyMemberData();
                newFrag.setMode(6);
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
            case 6:
            {
                FragRhapsodyMemberData newFrag = new FragRhapsodyMemberData();
                newFrag.setMode(1);
                replaceFragment(getActivity(), R.id.vfrag, newFrag, true);
            }
            break;
        }
	}

    @Override
    public void applyTheme()
    {
        super.applyTheme();
        
        updateViews();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    }
    
    private void updateViews()
    {
    	
    }

}
