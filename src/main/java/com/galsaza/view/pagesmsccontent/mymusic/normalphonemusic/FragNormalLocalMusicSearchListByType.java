/*
 * Shows one type of search result from the phone's songs. The caller sets searchType and
 * resultList before the view is built; onCreateView reads both to pick the title and to configure
 * AlbumListAdapter2. The adapter reports a tapped row through openItem, which either starts
 * playback or pushes a detail page and hides this one.
 */
package com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.localmusic.AlbumListAdapter2;
import com.galsaza.model.AlbumInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * All the matches of a search among the phone's songs of one type (0 songs, 1 artists, 2
 * albums). A song plays the list from that row; an artist or album opens its detail page.
 */
public class FragNormalLocalMusicSearchListByType extends FragTabLocBase {
    /**
     * Used both as an index into the three-entry titles array and as the adapter mode. It must
     * therefore be 0, 1 or 2 when onCreateView runs.
     */
    private int searchType = 0;
    private List<AlbumInfo> resultList = new ArrayList<AlbumInfo>();
    private ListView listView;
    private AlbumListAdapter2 adapter;

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * Null becomes an empty list, so the adapter always receives a list.
     */
    public void setResultList(List<AlbumInfo> resultList) {
        this.resultList = resultList == null ? new ArrayList<AlbumInfo>() : resultList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view recreation. A view can have only one parent, so the cached one is
        // detached from its old container before it is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_music_folder_playing_details, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        listView = (ListView) rootView.findViewById(R.id.vlist);
        TextView titleView = (TextView) rootView.findViewById(R.id.vtitle);
        Button backButton = (Button) rootView.findViewById(R.id.vback);
        rootView.findViewById(R.id.vmore).setVisibility(View.INVISIBLE);
        // Entries follow the searchType values: 0 song, 1 artist, 2 album.
        String[] titles = {"search_Song", "search_Artist", "search_Album"};
        titleView.setText(SkinStrings.getString(titles[searchType]).toUpperCase());
        initPageView(rootView);

        // Built anew on each onCreateView, so it picks up any searchType or resultList set since
        // the last build.
        adapter = new AlbumListAdapter2(getActivity());
        adapter.setMode(searchType);
        adapter.setData(resultList);
        adapter.setOnItemActionListener(new AlbumListAdapter2.ItemActionListener() {
            @Override
            public void onItemAction(int index, List<AlbumInfo> albumList) {
                openItem(index, albumList);
            }
        });
        listView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        return rootView;
    }

    /**
     * albumList is the adapter's list and index is the tapped row in it. Songs play the whole list
     * starting at that row. Type 1 opens the artist of that row. Any other value opens the album,
     * keyed by the row's album field.
     */
    private void openItem(int index, List<AlbumInfo> albumList) {
        if (searchType == 0) {
            SourceItemBase sourceMedia = new SourceItemBase();
            sourceMedia.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
            sourceMedia.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
            sourceMedia.SearchUrl = "";
            sourceMedia.isRadio = false;
            PlaybackService.play(sourceMedia, albumList, index);
        } else if (searchType == 1) {
            FragNormalLocalMusicArtistDetails frag = new FragNormalLocalMusicArtistDetails();
            frag.setArtistName(albumList.get(index).artist);
            // The detail page is added with the back-stack flag, then this page is hidden. Back
            // therefore shows this page again, and the list stays as it was.
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            FragmentSwitcher.hideFragment(getActivity(), this);
        } else {
            FragNormalLocalMusicAlbumDetails frag = new FragNormalLocalMusicAlbumDetails();
            frag.setAlbumKey(albumList.get(index).album);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            FragmentSwitcher.hideFragment(getActivity(), this);
        }
    }
}
