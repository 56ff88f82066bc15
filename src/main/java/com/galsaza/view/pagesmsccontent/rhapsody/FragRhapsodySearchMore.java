/*
 * Shows the full result list of one search category (artists, tracks, albums or playlists) for a
 * keyword the caller sets beforehand. The title is built from type only once, when the view is
 * first created, and the search starts only after the entry animation ends. loadData maps the type
 * number to a search string and passes a shared SearchMoreCallback to PlaylistService.search. The
 * callback stores the returned list in the field for that category and installs a new adapter on
 * the list view. The item click listener later reads that same field, chosen by type, to open a
 * detail fragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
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
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.AlbumAdapter;
import com.galsaza.adapter.rhapsody.ArtistAdapter;
import com.galsaza.adapter.rhapsody.PlaylistAdapter;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;

public class FragRhapsodySearchMore extends FragRhapsodyBase {
    /**
     * Header bar holding the back button, title and more button; initViews makes it and the more
     * button visible.
     */
    View header;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    private String keyword = null;
    private List<RhapsodyArtist> artists = null;
    private ArtistAdapter artistAdapter = null;
    private List<RhapsodyTrack> tracks = null;
    private TrackAdapter trackAdapter = null;
    private List<RhapsodyAlbum> albums = null;
    private AlbumAdapter albumAdapter = null;
    private List<Playlist> playlists = null;
    private PlaylistAdapter playlistAdapter = null;

    // 0: Artists, 1: Tracks, 2: Albums, 3: Playlists
    private int type = -1;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creation, so views, listeners and data are set up once.
        // When navigating back, the existing view is returned with whatever adapter it already
        // holds.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        listView.getRefreshableView().setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, a tap on the first data row arrives as position 1 and becomes index
                // 0. A tap on the header row becomes -1 and is ignored.
                position -= 1;   // Get rid of header position
                if (position < 0) {
                    return;
                }

                if (type == 0) {  // Artist list
                    if (artists == null ||
                            artists.size() == 0) {
                        return;
                    }
                    // A position past the end of the current list is ignored, so a tap that
                    // arrives before results load does nothing.
                    if (position >= artists.size()) {
                        return;
                    }
                    RhapsodyArtist artist = artists.get(position);
                    FragRhapsodyArtistDetail frag = new FragRhapsodyArtistDetail();
                    frag.setArtist(artist);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                } else if (type == 1) {  // Track list
                    if (tracks == null ||
                            tracks.size() == 0) {
                        return;
                    }
                    if (position >= tracks.size()) {
                        return;
                    }
                    RhapsodyTrack track = tracks.get(position);
                    // Tracks without a trackList are not opened. Otherwise the album detail page
                    // opens for the track's album, with that list passed in ahead of time.
                    if (track.trackList == null) {
                        return;
                    }
                    FragRhapsodyAlbumDetail frag = new FragRhapsodyAlbumDetail();
                    frag.setAlbum(track.album);
                    frag.updateTracks(track.trackList);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                } else if (type == 2) {  // Album list
                    if (albums == null ||
                            albums.size() == 0) {
                        return;
                    }
                    if (position >= albums.size()) {
                        return;
                    }
                    RhapsodyAlbum album = albums.get(position);
                    FragRhapsodyAlbumDetail frag = new FragRhapsodyAlbumDetail();
                    frag.setAlbum(album);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                } else if (type == 3) { // Playlist list
                    if (playlists == null ||
                            playlists.size() == 0) {
                        return;
                    }
                    if (position >= playlists.size()) {
                        return;
                    }
                    Playlist playlist = playlists.get(position);
                    FragRhapsodyPlaylistTracks frag = new FragRhapsodyPlaylistTracks();
                    frag.setPlaylist(playlist);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                }
            }
        });

        // Both buttons share one listener, and either one pops the back stack.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    @Override
    public void initData() {
        // The base setup runs before the title is set. Any type outside 0 to 3 leaves the title as
        // it is in the layout.
        super.initData();
        updateTitle();
    }

    private void updateTitle() {
        if (type == 0) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More_artists").toUpperCase());
        } else if (type == 1) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More_tracks").toUpperCase());
        } else if (type == 2) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More_albums").toUpperCase());
        } else if (type == 3) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More_playlists").toUpperCase());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // With no keyword there is no loading dialog and no search.
        if (StringUtils.isEmpty(keyword)) {
            return;
        }
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
        // The search is posted 150 ms after the animation ends. Any type outside 0 to 3 posts a
        // runnable that does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (type == 0) {
                    loadData(0, keyword);
                } else if (type == 1) {
                    loadData(1, keyword);
                } else if (type == 2) {
                    loadData(2, keyword);
                } else if (type == 3) {
                    loadData(3, keyword);
                }
            }
        }, 150);
    }

    /**
     * The type parameter shadows the field. Callers pass the field's own value.
     */
    private void loadData(int type, String keyword) {
        String searchType = null;
        // Type: "artist", "track", "album", "playlist"
        if (type == 0) {
            searchType = "artist";
        } else if (type == 1) {
            searchType = "track";
        } else if (type == 2) {
            searchType = "album";
        } else if (type == 3) {
            searchType = "playlist";
        }
        // An unknown type returns before the loading dialog is shown or a request is made.
        if (StringUtils.isEmpty(searchType)) {
            return;
        }
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
        // The callback is created on first use and reused for later searches from this fragment.
        if (callback == null) {
            callback = new SearchMoreCallback();
        }
        // The single-argument URLEncoder.encode uses the platform default charset, so a keyword
        // such as "a b" is sent as "a+b".
        PlaylistService.search(100, URLEncoder.encode(keyword), searchType, callback);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is matched by identity against the two button fields.
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        }
    };

    /**
     * One instance is shared by every search this fragment makes, created in loadData.
     */
    SearchMoreCallback callback = null;

    class SearchMoreCallback implements RhapsodyCallbacks.SearchResultCallback {
        @Override
        public void onSearchResult(List items, String type, String keyword) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (type.equals("artist")) {
                artists = items;
                if (artists != null &&
                        artists.size() > 0) {
                    artistAdapter = new ArtistAdapter(FragRhapsodySearchMore.this);
                    artistAdapter.setArtists(artists);
                    listView.setAdapter(artistAdapter);
                }
            } else if (type.equals("track")) {
                tracks = items;
                if (tracks != null &&
                        tracks.size() > 0) {
                    trackAdapter = new TrackAdapter(FragRhapsodySearchMore.this);
                    trackAdapter.setTracks(tracks);
                    listView.setAdapter(trackAdapter);
                }
            } else if (type.equals("album")) {
                albums = items;
                if (albums != null &&
                        albums.size() > 0) {
                    albumAdapter = new AlbumAdapter(FragRhapsodySearchMore.this);
                    albumAdapter.setAlbums(albums);
                    listView.setAdapter(albumAdapter);
                }
            } else if (type.equals("playlist")) {
                playlists = items;
                if (playlists != null &&
                        playlists.size() > 0) {
                    playlistAdapter = new PlaylistAdapter(FragRhapsodySearchMore.this);
                    playlistAdapter.setPlaylists(playlists);
                    listView.setAdapter(playlistAdapter);
                }
            }
        }

        @Override
        public void onSearchError(Throwable throwable, String type) {
            // An error only dismisses the loading dialog. The list keeps its previous contents,
            // and no retry is made.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1) {
                            if (trackAdapter != null) {
                                trackAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    }
}
