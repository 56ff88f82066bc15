/*
 * Shows a category's detail page. It stacks a grid of child categories, a four-tile section for
 * the first genre's new releases, featured posts, popular albums and stations, and a playlists
 * heading above the category's playlists. setTag supplies the category, and nothing is built until
 * onAnimationEnded. That method adds the child grid at once, the featured section after 100 ms,
 * and the playlists heading plus the playlist request after 200 ms, which fixes the order of the
 * list headers. Each section callback stores its list for later tile taps and gives its first
 * item's image to one tile, retrying until that callback has failed three times.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.PlaylistAdapter;
import com.galsaza.adapter.rhapsody.SectionAdapter;
import com.galsaza.adapter.rhapsody.TagGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.model.rhapsody.RhapsodyStation;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;
import java.util.Observable;

public class FragRhapsodyTagDetail extends FragRhapsodyBase {
    View header;
    TextView playlistsHeader;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private PlaylistAdapter adapter;

    /**
     * Must be set before onAnimationEnded runs; otherwise the page stays empty.
     */
    private RhapsodyCategory tag3 = null;
    public void setTag(RhapsodyCategory tag) {
        tag3 = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on the first call. Later calls return the kept rootView with its
        // headers and adapter.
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
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listView = (PTRListView)rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
        adapter = new PlaylistAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows come before the playlist rows, so the header count is subtracted.
                // For example, with three header views, position 3 becomes playlist index 0.
                position -= listView.getRefreshableView().getHeaderViewsCount();
                if (position < 0 || position >= playlists.size()) {
                    return;
                }
                Playlist item = playlists.get(position);
                FragRhapsodyPlaylistTracks playlistsFragment = new FragRhapsodyPlaylistTracks();
                playlistsFragment.setPlaylist(item);
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, playlistsFragment, true);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragRhapsodySearch fragment = new FragRhapsodySearch();
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    @Override
    public void initData() {
        enablePullToRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // Without a category no title is set and nothing is loaded.
        if (tag3 == null) {
            return;
        }
        titleView.setText(tag3.name.toUpperCase());
        // The child-tag header is added synchronously here, so it always comes before the headers
        // added by the delayed tasks.
        showUpgradeDialog();
        // addHeaderView appends, so these delays order the headers: the featured section lands
        // before the playlists heading, which then sits just above the playlist rows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addFeaturedSection();
            }
        }, 100);

        // Both playlist callbacks close the loading dialog again.
        showLoading(SkinStrings.getString("playview_Loading____"), true, 5000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addPlaylistsHeader();
                // The request goes out only after the heading exists, because both playlist
                // callbacks change that heading's visibility.
                PlaylistService.loadTagPlaylists(tag3.tagId, 100, playlistsCallback);
            }
        }, 200);
    }


    private void showUpgradeDialog() {
        // Without child categories no grid header is added.
        if (tag3.children == null || tag3.children.size() <= 0) {
            return;
        }

        View tagsView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_child_tags, null);
        tagsGrid = (ExpendGridView)tagsView.findViewById(R.id.child_tags_grid);
        // with an odd number of tags the last one gets its own full-width row
        int firstFeaturedTagIndex = -1;
        if (tag3.children.size() % 2 != 0) {
            firstFeaturedTagIndex = tag3.children.size()-1;
        }
        // For example, 5 children give firstFeaturedTagIndex 4, while 4 children give -1. Each
        // grid tap opens a new detail fragment for that child.
        TagGridAdapter mAdapter = new TagGridAdapter(tag3.children, firstFeaturedTagIndex);
        mAdapter.setListener(new TagGridAdapter.Listener() {
            @Override
            public void onTagClicked(int index, List<RhapsodyCategory> itemList) {
                RhapsodyCategory tag = itemList.get(index);
                FragRhapsodyTagDetail fragment = new FragRhapsodyTagDetail();
                fragment.setTag(tag);
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });

        tagsGrid.setAdapter(mAdapter);
        listView.getRefreshableView().addHeaderView(tagsView);

        if (firstFeaturedTagIndex == -1) {
            return;
        }
        // With an odd count, the last child also gets its own clickable row, added as a second
        // header under the grid, and that row opens the child's detail page.
        final RhapsodyCategory lastTag = tag3.children.get(tag3.children.size()-1);
        RelativeLayout sectionItem = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.rhapsody_tag_item, null);
        sectionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragRhapsodyTagDetail fragmentTagDetail = new FragRhapsodyTagDetail();
                fragmentTagDetail.setTag(lastTag);
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragmentTagDetail, true);
            }
        });
        // Assumes the item's first child is a RelativeLayout with RelativeLayout.LayoutParams; the
        // casts fail otherwise. It gets width_10 margins on the left, right and bottom.
        RelativeLayout subParent = (RelativeLayout)sectionItem.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)subParent.getLayoutParams();
        params.leftMargin = (int)resources.getDimension(R.dimen.width_10);
        params.rightMargin = (int)resources.getDimension(R.dimen.width_10);
        params.bottomMargin = (int)resources.getDimension(R.dimen.width_10);
        subParent.setLayoutParams(params);
        TextView tView = (TextView)sectionItem.findViewById(R.id.featured_tag);
        tView.setText(lastTag.name);

        listView.getRefreshableView().addHeaderView(sectionItem);
    }

    private ExpendGridView featuredGrid = null;
    /**
     * Created only in addFeaturedSection, which also starts the four requests, so tile images are
     * set only after it exists.
     */
    private SectionAdapter featuredAdapter = null;
    private ExpendGridView tagsGrid = null;
    /**
     * Builds a centered, bold heading that spans the full width (-1 is match-parent). Its height
     * comes from width_40 and its pixel text size from font_18.
     */
    private void addPlaylistsHeader() {
        int height = (int)resources.getDimension(R.dimen.width_40);
        int fontSize = resources.getDimensionPixelSize(R.dimen.font_18);
        playlistsHeader = new TextView(getActivity());
        playlistsHeader.setLayoutParams(new AbsListView.LayoutParams(-1, height));
        playlistsHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        playlistsHeader.setTextColor(config.ThemeColors.colorOverlay);
        playlistsHeader.getPaint().setFakeBoldText(true);
        playlistsHeader.setGravity(Gravity.CENTER);
        SkinViews.applyText(playlistsHeader, SkinStrings.getString("napster_Playlists").toUpperCase(), 0);
        listView.getRefreshableView().addHeaderView(playlistsHeader);
    }

    private void addFeaturedSection() {
        // With no genres this section is skipped, and its four lists stay null because their
        // requests never run.
        if (tag3.genres == null || tag3.genres.size() == 0) {
            return;
        }
        View featuredView = LayoutInflater.from(getActivity()).inflate(R.layout.rhapsody_tag_new_featured_popular_stations, null);
        featuredGrid = (ExpendGridView)featuredView.findViewById(R.id.genre_4_option);
        featuredAdapter = new SectionAdapter(this);
        featuredAdapter.setListener(new SectionAdapter.Listener() {
            @Override
            public void onSectionClicked(int index) {
                // Tiles map to the four requests: 0 new releases, 1 featured with tab type 2, 2
                // popular, and 3 stations. Each tap passes the list as last loaded, which is still
                // null if its request has not succeeded. In that case the stations fragment loads
                // by itself from the category.
                if (index == 0) {
                    FragRhapsodyNewReleases fragment = new FragRhapsodyNewReleases();
                    fragment.setAlbums(albums);
                    fragment.setCategory(tag3);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                } else if (index == 1) {
                    FragRhapsodyFeatured fragment = new FragRhapsodyFeatured();
                    fragment.setItems(featuredItems);
                    fragment.setTabType(2);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                } else if (index == 2) {
                    FragRhapsodyPopular fragment = new FragRhapsodyPopular();
                    fragment.setCategory(tag3);
                    fragment.setAlbums(popularAlbums);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                } else if (index == 3) {
                    FragRhapsodyStations fragment = new FragRhapsodyStations();
                    fragment.setStations(stations);
                    fragment.setTag(tag3);
                    FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
            }
        });
        featuredGrid.setAdapter(featuredAdapter);
        listView.getRefreshableView().addHeaderView(featuredView);

        // All four requests use the first genre's id and run independently, each filling one tile.
        PlaylistService.loadGenreNewReleases(tag3.genres.get(0).id, 100, albumsCallback);
        PlaylistService.loadGenreFeatured(tag3.genres.get(0).id, 100, featuredCallback);
        PlaylistService.loadGenrePopular(tag3.genres.get(0).id, 100, popularCallback);
        PlaylistService.loadGenreStations(tag3.genres.get(0).id, stationsCallback);
    }

    private List<Playlist> playlists;
    RhapsodyCallbacks.ListCallback playlistsCallback = new RhapsodyCallbacks.ListCallback<Playlist>() {
        @Override
        public void onSuccess(List<Playlist> list) {
            // An empty result or a failure hides the heading, leaving no bare title above an empty
            // list.
            if (list == null || list.size() == 0) {
                playlistsHeader.setVisibility(View.INVISIBLE);
            } else {
                playlistsHeader.setVisibility(View.VISIBLE);
            }
            // Stored for the row click handler, which bounds-checks against it.
            playlists = list;
            adapter.setPlaylists(playlists);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        @Override
        public void onFailure(Throwable error) {
            playlistsHeader.setVisibility(View.INVISIBLE);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };

    private List<RhapsodyAlbum> albums = null;
    private RhapsodyCallbacks.ListCallback albumsCallback = new RhapsodyCallbacks.ListCallback<RhapsodyAlbum>() {
        private int errorCount = 0;
        @Override
        public void onSuccess(List<RhapsodyAlbum> list) {
            // A success resets the failure count, so a later failure gets fresh retries.
            errorCount = 0;
            albums = list;
            if (albums == null || albums.size() == 0) {
                return;
            }
            // Tile 0 gets an image URL built from the first album's id.
            String url = String.format("https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1", albums.get(0).id);
            featuredAdapter.setImageUrl(0, url);
        }

        @Override
        public void onFailure(Throwable error) {
            // The third failure in a row stops further attempts; the first two each resend the
            // same request.
            errorCount++;
            if (errorCount >= 3) {
                return;
            }
            PlaylistService.loadGenreNewReleases(tag3.genres.get(0).id, 100, albumsCallback);
        }
    };

    private List<RhapsodyPost> featuredItems = null;
    private RhapsodyCallbacks.ListCallback featuredCallback = new RhapsodyCallbacks.ListCallback<RhapsodyPost>() {
        private int errorCount = 0;
        @Override
        public void onSuccess(List<RhapsodyPost> list) {
            errorCount = 0;
            featuredItems = list;
            if (featuredItems == null || featuredItems.size() == 0) {
                return;
            }
            // Tile 1 uses the first post's own image URL.
            String imageUrl = featuredItems.get(0).imageUrl;
            featuredAdapter.setImageUrl(1, imageUrl);
        }

        @Override
        public void onFailure(Throwable error) {
            errorCount++;
            if (errorCount >= 3) {
                return;
            }
            PlaylistService.loadGenreFeatured(tag3.genres.get(0).id, 100, featuredCallback);
        }
    };

    private List<RhapsodyAlbum> popularAlbums = null;
    private RhapsodyCallbacks.ListCallback popularCallback = new RhapsodyCallbacks.ListCallback<RhapsodyAlbum>() {
        private int errorCount = 0;
        @Override
        public void onSuccess(List<RhapsodyAlbum> list) {
            errorCount = 0;
            popularAlbums = list;
            if (popularAlbums == null || popularAlbums.size() == 0) {
                return;
            }
            // Tile 2 gets an image URL built from the first popular album's id.
            String url = String.format("https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1", popularAlbums.get(0).id);
            featuredAdapter.setImageUrl(2, url);
        }

        @Override
        public void onFailure(Throwable error) {
            errorCount++;
            if (errorCount >= 3) {
                return;
            }
            PlaylistService.loadGenrePopular(tag3.genres.get(0).id, 100, popularCallback);
        }
    };

    private List<RhapsodyStation> stations = null;
    private RhapsodyCallbacks.ListCallback stationsCallback = new RhapsodyCallbacks.ListCallback<RhapsodyStation>() {
        private int errorCount = 0;
        @Override
        public void onSuccess(List<RhapsodyStation> list) {
            // Unlike the other three callbacks, a success here does not reset errorCount, so
            // failures add up for as long as this callback is used.
            stations = list;
            if (stations == null || stations.size() == 0) {
                return;
            }
            // Tile 3 uses the first station's image URL.
            String url = stations.get(0).image.imageUrl;
            featuredAdapter.setImageUrl(3, url);
        }

        @Override
        public void onFailure(Throwable error) {
            errorCount++;
            if (errorCount >= 3) {
                return;
            }
            PlaylistService.loadGenreStations(tag3.genres.get(0).id, stationsCallback);
        }
    };

    /**
     * Scroll position saved in onPause and restored in onResume. Both start at 0, so the first
     * resume shows the top of the list.
     */
    int firstVisiblePosition = 0;
    int topOffset = 0;
    @Override
    public void onResume() {
        super.onResume();
        listView.getRefreshableView().setSelectionFromTop(firstVisiblePosition, topOffset);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible row and its top edge. For example, the offset is -40 when that
        // row is scrolled 40 px out of view, and 0 when the list has no children.
        firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
        View view = listView.getRefreshableView().getChildAt(0);
        topOffset = (view == null) ? 0 : view.getTop();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only TYPE_FRAGMENT_HIDE messages redraw the playlist rows, and the redraw is posted to
        // handler.
        if (data == null || !(data instanceof MessageMenuObject)) {
            return;
        }
        if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void enablePullToRefresh() {
    }
}
