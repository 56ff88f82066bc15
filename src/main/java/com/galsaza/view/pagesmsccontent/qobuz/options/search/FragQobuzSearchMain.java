/*
 * Drives a search screen over a music catalog: a list whose first row is a search box opens a
 * SearchPopup, and the query it returns goes through performSearch to QobuzApi.search, whose
 * callback rebuilds the items list with showSearchResults and redraws it through refreshList. The
 * items list is one flat run of section headers, entries and "see all" rows that the SearchAdapter
 * shares by reference. The per-section data objects keep the raw entries, so click handlers can
 * turn a row position back into an entry index by recounting the rows above it. A tap on a track
 * starts playback from that index, and a long press checks the user's favorite tracks and then
 * opens an options dialog whose favorite, playlist, artist and album actions act on the track in
 * tracksData at selectedIndex. The popup is built in onCreate and wired in bindListeners, and
 * initViews must run before bindListeners because it creates the adapter.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.search;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.qobuz.SearchAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzConfig;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.search.SearchAlbumsData;
import com.galsaza.model.qobuz.search.SearchAlbumsItem;
import com.galsaza.model.qobuz.search.SearchArticlesData;
import com.galsaza.model.qobuz.search.SearchArtistsData;
import com.galsaza.model.qobuz.search.SearchArtistsItem;
import com.galsaza.model.qobuz.search.SearchBoxItem;
import com.galsaza.model.qobuz.search.SearchMainItem;
import com.galsaza.model.qobuz.search.SearchPlaylistsData;
import com.galsaza.model.qobuz.search.SearchPlaylistsItem;
import com.galsaza.model.qobuz.search.SearchTracksData;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;
import com.galsaza.view.pagesmsccontent.qobuz.playlist.FragPlaylistDetail;

import config.AppConfig;

import com.galsaza.service.PlaybackService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Keeps the results of the latest query both as display rows and as per-section data, and these
 * two views must stay in the same section order for the position arithmetic in the click handlers
 * to hold.
 */
public class FragQobuzSearchMain extends FragQobuzBase {
   /**
    * Created with the looper of the thread that constructs the fragment; API callbacks post their
    * UI work through it rather than touching views directly.
    */
   private Handler handler = new Handler();
   private Resources resources = null;
   private PTRListView listView = null;
   private Button backButton = null;
   private TextView titleView = null;
   private TextView searchMsgView = null;
   private TextView emptyHintView = null;
   private RelativeLayout infoLayout = null;
   private SearchPopup popup;
   /**
    * Set when a query is sent and cleared in both search callbacks; while it is true,
    * performSearch ignores every new query.
    */
   private boolean searching = false;
   /**
    * The last query sent. performSearch does nothing when the same text comes back, and the "see
    * all" pages and the playback and queue URLs reuse it.
    */
   private String keyword = "";
   private SearchAdapter adapter = null;
   /**
    * Filled with the keyword through String.format whenever the empty hint is shown.
    */
   private String noResultsFormat = "";
   /**
    * An index into one section's data list, not a row position. It is derived as the tapped
    * position minus the rows above that section, and the option actions read tracksData at this
    * index.
    */
   private int selectedIndex = 0;
   /**
    * Flat row list handed to the adapter. After initViews and after every rebuild, the search box
    * is its first element.
    */
   private List<QobuzBaseItem> items = new ArrayList<>();
   /**
    * The five section data objects are replaced by each search result. The click handlers read
    * their list sizes and totals to compute row offsets, so an empty object counts as zero rows.
    */
   private SearchAlbumsData albumsData = new SearchAlbumsData();
   private SearchArtistsData artistsData = new SearchArtistsData();
   private SearchTracksData tracksData = new SearchTracksData();
   private SearchArticlesData articlesData = new SearchArticlesData();
   private SearchPlaylistsData playlistsData = new SearchPlaylistsData();
   private QobuzBaseItem searchBox = new SearchBoxItem();
   /**
    * Number of entries per section requested from the search API. A section whose total exceeds it
    * gets an extra "see all" row, and the offset arithmetic adds one row for that case.
    */
   private static int searchLimit = 3;
   /**
    * Forwards every click to handleClick, which acts only when the clicked view is the back
    * button.
    */
   View.OnClickListener backClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         FragQobuzSearchMain.this.handleClick(v);
      }
   };
   private Button moreButton;
   /**
    * Set from the favorites lookup before the options dialog opens. It picks both the label and
    * the action of the first option (delete versus add).
    */
   private boolean inFavorites = false;
   /**
    * Shared callback for every main search. It hides the loading UI, clears searching and rebuilds
    * the rows.
    */
   QobuzApi.QobuzAlbumsListener searchCallback = new QobuzApi.QobuzAlbumsListener() {
      @Override
      public void onSuccess(final List<QobuzBaseItem> items) {
         // The loading indicator is hidden here on the callback's own thread, before the posted
         // rebuild runs.
         if(AppConfig.useCustomLoading) {
            FragQobuzSearchMain.this.hideProgressDialog();
         } else {
            WAApplication.instance.toggleLoadingDialog(FragQobuzSearchMain.this.getActivity(), false, (String)null);
         }

         FragQobuzSearchMain.this.handler.post(new Runnable() {
            @Override
            public void run() {
               FragQobuzSearchMain.this.searching = false;
               // With a null or empty result the previous rows stay in items. refreshList still
               // runs because performSearch posted adapter.setItems(null), and only refreshList
               // hands the rows back to the adapter.
               if(items != null && items.size() > 0) {
                  FragQobuzSearchMain.this.showSearchResults(items);
               }

               // refreshList posts one more runnable, so the list redraws one message after this
               // one.
               FragQobuzSearchMain.this.refreshList();
            }
         });
      }

      @Override
      public void onFailure(Throwable error, int errorType) {
         // Cleared at once on the callback thread, so a new query can start before the posted
         // cleanup has run.
         FragQobuzSearchMain.this.searching = false;
         FragQobuzSearchMain.this.handler.post(new Runnable() {
            @Override
            public void run() {
               if(FragQobuzSearchMain.this.items != null) {
                  FragQobuzSearchMain.this.items.clear();
               }

               // After a failure only the search box row is left, so the user can search again and
               // refreshList shows the no-results hint for the keyword.
               FragQobuzSearchMain.this.items.add(FragQobuzSearchMain.this.searchBox);
               FragQobuzSearchMain.this.refreshList();
               if(AppConfig.useCustomLoading) {
                  FragQobuzSearchMain.this.hideProgressDialog();
               } else {
                  WAApplication.instance.toggleLoadingDialog(FragQobuzSearchMain.this.getActivity(), false, (String)null);
               }

            }
         });
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Read before super.onCreate; initViews reads it again once the view exists.
      this.resources = WAApplication.instance.getResources();
      super.onCreate(savedInstanceState);
      // The popup must exist before onCreateView, because bindListeners attaches its search and
      // dismiss listeners.
      this.popup = new SearchPopup(this.getActivity(), "qobuz_search");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The inflated view is cached. When the fragment returns from the back stack, views,
      // listeners and items are not rebuilt, so earlier results stay on screen.
      if(this.rootView == null) {
         this.rootView = inflater.inflate(R.layout.frag_qobuz_search_main, container, false);
         this.initViews();
         this.bindListeners();
         this.initData();
      }

      return this.rootView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onPause() {
      super.onPause();
      // A popup left showing would outlive the fragment's visible state, so it is closed whenever
      // the fragment pauses.
      if(this.popup != null && this.popup.isShowing()) {
         this.popup.dismiss();
      }

   }

   @Override
   public void initViews() {
      // The resources, all views and the title are set up here. The adapter is also created here,
      // which bindListeners needs.
      this.resources = WAApplication.instance.getResources();
      this.listView = (PTRListView)this.rootView.findViewById(R.id.vlist);
      this.backButton = (Button)this.rootView.findViewById(R.id.vback);
      this.moreButton = (Button)this.rootView.findViewById(R.id.vmore);
      this.titleView = (TextView)this.rootView.findViewById(R.id.vtitle);
      this.searchMsgView = (TextView)this.rootView.findViewById(R.id.vsearch_msg);
      this.emptyHintView = (TextView)this.rootView.findViewById(R.id.vemptyHint);
      this.infoLayout = (RelativeLayout)this.rootView.findViewById(R.id.vinfolayout);
      this.titleView.setText((SkinStrings.getString("qobuz_Qobuz") + " " + SkinStrings.getString("qobuz_Search")).toUpperCase());
      // Either an enabled Wi-Fi radio or a connected network picks the "search available" message
      // and icon; otherwise the unavailable message and icon are shown.
      WifiManager wifiManager = (WifiManager)WAApplication.instance.getSystemService("wifi");
      if(wifiManager.isWifiEnabled() || NetworkUtils2.isNetworkConnected()) {
         this.searchMsgView.setText(SkinStrings.getString("qobuz_Search_the_entire_Qobuz_catalogue_for_albums__tracks__artists_and_playlists_"));
         Drawable drawable = this.getResources().getDrawable(R.drawable.icon_available_search);
         // setCompoundDrawables draws a drawable only within its bounds, so they are set to the
         // minimum size first. The icon goes in the top slot, above the text.
         drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
         this.searchMsgView.setCompoundDrawables((Drawable)null, drawable, (Drawable)null, (Drawable)null);
      } else {
         this.searchMsgView.setText(SkinStrings.getString("qobuz_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet"));
         Drawable drawable = this.getResources().getDrawable(R.drawable.icon_not_available_search);
         drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
         this.searchMsgView.setCompoundDrawables((Drawable)null, drawable, (Drawable)null, (Drawable)null);
      }

      this.noResultsFormat = SkinStrings.getString("qobuz_No_matching_results_for_______");
      this.emptyHintView.setVisibility(View.GONE);
      ((SearchBoxItem)this.searchBox).local_type = 0;
      // Before any search the list holds only the search box.
      this.items.add(this.searchBox);
      this.initPageView(this.rootView);
      this.moreButton.setVisibility(View.INVISIBLE);
      // The adapter is given the same list object, so later edits to items show up once
      // notifyDataSetChanged runs.
      this.adapter = new SearchAdapter(this.getActivity(), this);
      this.adapter.setItems(this.items);
      this.listView.setAdapter(this.adapter);
   }

   @Override
   public void bindListeners() {
      this.backButton.setOnClickListener(this.backClickListener);
      // Dispatches on the row's class and then on local_type. Headers (1) are ignored, "see all"
      // rows (2) open a full listing for the keyword, and entries (-1) open or play that entry.
      this.adapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
         @Override
         public void onItemClick(int position) {
            QobuzBaseItem item = FragQobuzSearchMain.this.items.get(position);
            if(item instanceof SearchAlbumsItem) {
               SearchAlbumsItem albums = (SearchAlbumsItem)item;
               if(albums.local_type == 1) {
                  return;
               }

               if(albums.local_type == 2) {
                  // The full album listing is given the current keyword and pushed onto the back
                  // stack.
                  FragSeeAllAlbums seeAllAlbums = new FragSeeAllAlbums();
                  seeAllAlbums.setKeyword(FragQobuzSearchMain.this.keyword);
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, seeAllAlbums, true);
               } else if(albums.local_type == -1) {
                  FragNewReleaseDetail detail = new FragNewReleaseDetail();
                  // The album entry is converted into a release item so the release detail page
                  // can show it.
                  detail.setReleaseItem(albums.coverReleaseItem(albums));
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, detail, true);
               }
            } else if(item instanceof SearchTracksItem) {
               SearchTracksItem tracks = (SearchTracksItem)item;
               if(tracks.local_type == 1) {
                  return;
               }

               if(tracks.local_type == 2) {
                  FragSeeAllTracks seeAllTracks = new FragSeeAllTracks();
                  seeAllTracks.setQuery(FragQobuzSearchMain.this.keyword);
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, seeAllTracks, true);
               } else if(tracks.local_type == -1) {
                  // rows above the tracks: search box, album section and the tracks header
                  int offset = 1;
                  // Worked example: with albums total 5 and 3 album rows, offset = 3+1+1+1 = 6
                  // (box, header, 3 albums, see all). The first track sits at 7, so a tap at
                  // position 8 gives selectedIndex 1. With no albums, offset stays 1 and the first
                  // track is row 2.
                  if(FragQobuzSearchMain.this.albumsData.mAlbumItemsList != null && FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() > 0) {
                     // Uses the same test as showSearchResults, which adds the "see all" row only
                     // when total exceeds searchLimit.
                     if(FragQobuzSearchMain.this.albumsData.total <= FragQobuzSearchMain.searchLimit) {
                        offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1;
                     } else {
                        offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1 + 1;
                     }
                  }

                  int firstIndex = offset + 1;
                  FragQobuzSearchMain.this.selectedIndex = position - firstIndex;
                  // selectedIndex here indexes tracksData, matching the placeholder list that
                  // playTracksFrom builds.
                  FragQobuzSearchMain.this.playTracksFrom(FragQobuzSearchMain.this.selectedIndex);
               }
            } else if(item instanceof SearchArtistsItem) {
               SearchArtistsItem artists = (SearchArtistsItem)item;
               if(artists.local_type == 1) {
                  return;
               }

               int offset;
               if(artists.local_type == 2) {
                  FragSeeAllArtists seeAllArtists = new FragSeeAllArtists();
                  seeAllArtists.setKeyword(FragQobuzSearchMain.this.keyword);
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, seeAllArtists, true);
               } else if(artists.local_type == -1) {
                  // rows above the artists: search box, album and track sections and the artists header
                  if(FragQobuzSearchMain.this.albumsData.mAlbumItemsList != null && FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() > 0) {
                     if(FragQobuzSearchMain.this.albumsData.total <= FragQobuzSearchMain.searchLimit) {
                        offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1;
                     } else {
                        offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1 + 1;
                     }
                  } else {
                     offset = 1;
                  }

                  // Worked example: with no albums (offset 1) and tracks total 10 with 3 rows,
                  // offset = 1+3+1+1 = 6. The artists header is then row 6 and the first artist
                  // row 7.
                  if(FragQobuzSearchMain.this.tracksData.mTracksItemList != null && FragQobuzSearchMain.this.tracksData.mTracksItemList.size() > 0) {
                     if(FragQobuzSearchMain.this.tracksData.total <= FragQobuzSearchMain.searchLimit) {
                        offset += FragQobuzSearchMain.this.tracksData.mTracksItemList.size() + 1;
                     } else {
                        offset += FragQobuzSearchMain.this.tracksData.mTracksItemList.size() + 1 + 1;
                     }
                  }

                  int firstIndex = offset + 1;
                  FragQobuzSearchMain.this.selectedIndex = position - firstIndex;
                  // A negative index falls back to the first artist instead of throwing.
                  if(FragQobuzSearchMain.this.selectedIndex < 0) {
                     FragQobuzSearchMain.this.selectedIndex = 0;
                  }

                  // An index past the artist list returns without opening anything.
                  if(FragQobuzSearchMain.this.artistsData.mArtistsItemList.size() <= FragQobuzSearchMain.this.selectedIndex) {
                     return;
                  }

                  FragQobuzSeeArtist seeArtist = new FragQobuzSeeArtist();
                  SearchArtistsItem artistItem = FragQobuzSearchMain.this.artistsData.mArtistsItemList.get(FragQobuzSearchMain.this.selectedIndex);
                  // The artist entry is converted into a release item, then its artist_name is
                  // overwritten with the artist's own name before the artist page gets it.
                  QobuzNewReleasesItem albumsItem = artistItem.coverReleaseItem(artistItem);
                  albumsItem.artist_name = artistItem.name;
                  seeArtist.setArtistItem(albumsItem);
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, seeArtist, true);
               }
            } else if(item instanceof SearchPlaylistsItem) {
               SearchPlaylistsItem playlists = (SearchPlaylistsItem)item;
               if(playlists.local_type == 1) {
                  return;
               }

               int offset;
               if(playlists.local_type == 2) {
                  FragSeeAllPlaylists seeAllPlaylists = new FragSeeAllPlaylists();
                  seeAllPlaylists.setKeyword(FragQobuzSearchMain.this.keyword);
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, seeAllPlaylists, true);
               } else if(playlists.local_type == -1) {
                  // rows above the playlists: search box, all earlier sections and the playlists header
                  if(FragQobuzSearchMain.this.albumsData.mAlbumItemsList != null && FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() > 0) {
                     if(FragQobuzSearchMain.this.albumsData.total <= FragQobuzSearchMain.searchLimit) {
                        offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1;
                     } else {
                        offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1 + 1;
                     }
                  } else {
                     offset = 1;
                  }

                  if(FragQobuzSearchMain.this.tracksData.mTracksItemList != null && FragQobuzSearchMain.this.tracksData.mTracksItemList.size() > 0) {
                     if(FragQobuzSearchMain.this.tracksData.total <= FragQobuzSearchMain.searchLimit) {
                        offset += FragQobuzSearchMain.this.tracksData.mTracksItemList.size() + 1;
                     } else {
                        offset += FragQobuzSearchMain.this.tracksData.mTracksItemList.size() + 1 + 1;
                     }
                  }

                  // Artists add their rows to the offset only when the list has entries. As in the
                  // other sections, there is one header row plus one "see all" row when total
                  // exceeds searchLimit.
                  if(FragQobuzSearchMain.this.artistsData.mArtistsItemList != null && FragQobuzSearchMain.this.artistsData.mArtistsItemList.size() > 0) {
                     if(FragQobuzSearchMain.this.artistsData.total <= FragQobuzSearchMain.searchLimit) {
                        offset += FragQobuzSearchMain.this.artistsData.mArtistsItemList.size() + 1;
                     } else {
                        offset += FragQobuzSearchMain.this.artistsData.mArtistsItemList.size() + 1 + 1;
                     }
                  }

                  if(FragQobuzSearchMain.this.articlesData != null && FragQobuzSearchMain.this.articlesData.mArticlesItemList != null && FragQobuzSearchMain.this.articlesData.mArticlesItemList.size() > 0) {
                     if(FragQobuzSearchMain.this.articlesData.total < FragQobuzSearchMain.searchLimit) {
                        offset += FragQobuzSearchMain.this.articlesData.mArticlesItemList.size() + 1;
                     } else {
                        offset += FragQobuzSearchMain.this.articlesData.mArticlesItemList.size() + 1 + 1;
                     }
                  }

                  int firstIndex = offset + 1;
                  FragQobuzSearchMain.this.selectedIndex = position - firstIndex;
                  if(FragQobuzSearchMain.this.selectedIndex < 0) {
                     FragQobuzSearchMain.this.selectedIndex = 0;
                  }

                  // An index past the playlist list returns without opening anything.
                  if(FragQobuzSearchMain.this.playlistsData.mPlaylistsItemsList.size() <= FragQobuzSearchMain.this.selectedIndex) {
                     return;
                  }

                  FragPlaylistDetail playlistDetail = new FragPlaylistDetail();
                  SearchPlaylistsItem playlistItem = new SearchPlaylistsItem();
                  playlistItem = FragQobuzSearchMain.this.playlistsData.mPlaylistsItemsList.get(FragQobuzSearchMain.this.selectedIndex);
                  // The playlist entry is converted with covert before the detail page receives
                  // it.
                  playlistDetail.setPlaylist(playlistItem.covert(playlistItem), true);
                  FragQobuzBase.switchFragment(FragQobuzSearchMain.this.getActivity(), R.id.vfrag, playlistDetail, true);
               }
            } else if(item instanceof SearchBoxItem) {
               // The popup opens anchored to this fragment's root view, and the fragment is then
               // hidden through FragmentSwitcher while the popup is up.
               FragQobuzSearchMain.this.popup.show(FragQobuzSearchMain.this.rootView);
               FragmentSwitcher.hideFragment(FragQobuzSearchMain.this.getActivity(), FragQobuzSearchMain.this);
            }

         }
      });
      // The long-press offset counts only the search box and the album section. The pressed row is
      // therefore treated as a track and selectedIndex indexes tracksData, using the same
      // arithmetic as a track tap.
      this.adapter.setOnItemLongClickListener(new SearchAdapter.OnItemLongClickListener() {
         @Override
         public void onItemLongClick(int position) {
            int offset = 1;
            if(FragQobuzSearchMain.this.albumsData.mAlbumItemsList != null && FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() > 0) {
               if(FragQobuzSearchMain.this.albumsData.total <= FragQobuzSearchMain.searchLimit) {
                  offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1;
               } else {
                  offset = FragQobuzSearchMain.this.albumsData.mAlbumItemsList.size() + 1 + 1 + 1;
               }
            }

            // Skips the tracks header row so that the first track gets index 0.
            offset = offset + 1;
            FragQobuzSearchMain.this.selectedIndex = position - offset;
            FragQobuzSearchMain.this.loadMoreTracks();
         }

      });
      // The hint and message views are updated on the handler. performSearch then runs on the
      // listener's own thread with the chosen history entry's key.
      this.popup.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
         @Override
         public void onSearch(HistoryItem item) {
            FragQobuzSearchMain.this.handler.post(new Runnable() {
               @Override
               public void run() {
                  FragQobuzSearchMain.this.emptyHintView.setVisibility(View.GONE);
                  FragQobuzSearchMain.this.searchMsgView.setVisibility(View.GONE);
                  FragQobuzSearchMain.this.infoLayout.setVisibility(View.VISIBLE);
               }
            });
            FragQobuzSearchMain.this.performSearch(item.searchKey);
         }
      });
      // When the popup closes, FragmentSwitcher's current fragment is cleared, undoing what the
      // search box tap set up.
      this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
         @Override
         public void onDismiss() {
            FragmentSwitcher.clearCurrentFragment(FragQobuzSearchMain.this.getActivity());
         }
      });
   }

   /**
    * Any custom progress dialog is hidden before the back stack is popped, so no dialog stays up
    * after leaving the screen.
    */
   private void handleClick(View view) {
      if(this.backButton == view) {
         if(AppConfig.useCustomLoading) {
            this.hideProgressDialog();
         }

         FragmentSwitcher.popBackStack(this.getActivity());
      }

   }

   /**
    * Builds a playback source describing the search itself rather than single tracks. The device
    * receives the keyword, quality, login state and a catalog search URL, plus one placeholder
    * AlbumInfo per track, and starts at index.
    */
   private void playTracksFrom(int index) {
      SourceItemBase sourceItem = new SourceItemBase();
      sourceItem.Source = "Qobuz";
      sourceItem.Name = this.keyword;
      sourceItem.Quality = "" + QobuzLocalStore.getInstance().getStreamingQuality();
      // The URL uses limit searchLimit, offset 0, the URL-encoded keyword (with Uri.encode, "a b"
      // becomes "a%20b"), the app id and the user's auth token, or an empty token when no user
      // info is stored.
      sourceItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "catalog/search?limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s", new Object[]{Integer.valueOf(searchLimit), Integer.valueOf(0), Uri.encode(this.keyword), QobuzConfig.APP_ID, QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token});
      if(QobuzLocalStore.getInstance().getUserInfoForDevice() != null) {
         sourceItem.userID = QobuzLocalStore.getInstance().getUserInfoForDevice().username;
         // isLogin is 1 only when stored user info exists and its msg equals "Auto_Define"; in
         // every other case it is 0.
         if(QobuzLocalStore.getInstance().getUserInfoForDevice().msg != null && QobuzLocalStore.getInstance().getUserInfoForDevice().msg.equals("Auto_Define")) {
            sourceItem.isLogin = 1;
         } else {
            sourceItem.isLogin = 0;
         }
      } else {
         sourceItem.isLogin = 0;
      }

      sourceItem.sourceVersion = "1.0";
      List<AlbumInfo> albumList = new ArrayList<>();

      // The placeholder list has as many entries as tracksData, so index must be a valid track
      // index for the device to start on the tapped track.
      for(int i = 0; i < this.tracksData.mTracksItemList.size(); ++i) {
         albumList.add(new AlbumInfo());
      }

      PlaybackService.playSourceList(sourceItem, albumList, index, new Object[0]);
      this.onPlayStarted();
   }

   /**
    * Appends the five track options in a fixed order with option types 3 to 7. The caller must
    * clear songOptionItems first, because this method only adds.
    */
   private void showLogoutDialog() {
      SongOptionItem items0 = new SongOptionItem();
      items0.bVisible = true;
      items0.bEnable = true;
      items0.option_Type = 3;
      // Option type 3 toggles between delete and add according to inFavorites from the latest
      // favorites lookup.
      if(this.inFavorites) {
         items0.icon_ID = R.drawable.icon_option0;
         items0.strTitle = SkinStrings.getString("qobuz_Delete_from_Favorites");
      } else {
         items0.icon_ID = R.drawable.icon_option1;
         items0.strTitle = SkinStrings.getString("qobuz_Add_to_Favorites");
      }

      this.songOptionItems.add(items0);
      SongOptionItem items1 = new SongOptionItem();
      items1.bVisible = true;
      items1.bEnable = true;
      items1.option_Type = 4;
      items1.icon_ID = R.drawable.icon_option2;
      items1.strTitle = SkinStrings.getString("qobuz_Add_to_Playlists");
      this.songOptionItems.add(items1);
      SongOptionItem items2 = new SongOptionItem();
      items2.bVisible = true;
      items2.bEnable = true;
      items2.option_Type = 5;
      items2.icon_ID = R.drawable.icon_option3;
      items2.strTitle = SkinStrings.getString("qobuz_Play_next");
      DeviceItem device = WAApplication.instance.currentDevice;
      // "Play next" needs a device that supports song lists
      if(device != null && (device.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK") || device.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
         items2.bEnable = true;
      } else {
         items2.bEnable = false;
      }

      this.songOptionItems.add(items2);
      SongOptionItem items4 = new SongOptionItem();
      items4.bVisible = true;
      items4.bEnable = true;
      items4.option_Type = 6;
      items4.icon_ID = R.drawable.icon_option4_an;
      items4.strTitle = SkinStrings.getString("qobuz_See_Artist");
      this.songOptionItems.add(items4);
      SongOptionItem items5 = new SongOptionItem();
      items5.bVisible = true;
      items5.bEnable = true;
      items5.option_Type = 7;
      items5.icon_ID = R.drawable.icon_option5_an;
      items5.strTitle = SkinStrings.getString("qobuz_See_Album");
      this.songOptionItems.add(items5);
   }

   /**
    * Returns without touching the list when the fragment is not ready. Otherwise it clears the
    * options before rebuilding them, so repeated calls never duplicate entries.
    */
   public void updateOptionItems() {
      if(!this.isReady()) {
         return;
      }

      if(this.songOptionItems != null) {
         this.songOptionItems.clear();
      }

      this.showLogoutDialog();
   }

   /**
    * Converts every track in tracksData to an AlbumInfo, dropping those whose conversion returns
    * null. It then rebuilds the options and shows the dialog with selectedIndex as the current
    * track.
    */
   protected void showOptions(View v) {
      List<AlbumInfo> albumsinfo = new ArrayList<>();

      for(int i = 0; i < this.tracksData.mTracksItemList.size(); ++i) {
         QobuzBaseItem trackItem = (QobuzBaseItem)this.tracksData.mTracksItemList.get(i);
         if(trackItem instanceof SearchTracksItem) {
            SearchTracksItem stem = (SearchTracksItem)trackItem;
            AlbumInfo info = stem.convertAlbums(stem);
            if(info != null) {
               albumsinfo.add(info);
            }
         }
      }

      this.setOptionAlbums(albumsinfo, this.selectedIndex);
      this.updateOptionItems();
      this.optionsDialog.setOptionItems(this.songOptionItems);
      this.optionsDialog.showAtLocation(v, 81, 0, 0);
      // Clearing showOptions on dismissal makes any favorites response that arrives later return
      // early in fetchCategory.
      this.optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {
         @Override
         public void onDialogDismiss() {
            FragQobuzSearchMain.this.showOptions = false;
            FragQobuzSearchMain.this.optionsDialog.dismiss();
         }
      });
      this.optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {
         @Override
         public void onOptionClick(int position, List<SongOptionItem> opItems) {
            // The flag is cleared before the option runs, then the dialog is dismissed.
            FragQobuzSearchMain.this.showOptions = false;
            FragQobuzSearchMain.this.onOptionSelected(position);
            FragQobuzSearchMain.this.optionsDialog.dismiss();
         }
      });
   }

   /**
    * Sends a removal request for the selected track's id under "track_ids". Both callbacks are
    * empty, so the user gets no feedback either way.
    */
   private void deleteFavorite() {
      QobuzBaseItem item = (QobuzBaseItem)this.tracksData.mTracksItemList.get(this.selectedIndex);
      if(item instanceof SearchTracksItem) {
         SearchTracksItem tracksItem = (SearchTracksItem)item;
         String trackID = tracksItem.id;
         QobuzApi.deleteFavorite("track_ids", trackID, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onFailure(Throwable error, int errorType) {
            }

            @Override
            public void onSuccess(List<QobuzBaseItem> items) {
            }
         });
      }
   }

   /**
    * Adds the selected track to favorites and toasts the track title followed by a lower-cased
    * success or failure message. The toast is posted to the handler because the callback may
    * arrive off the UI thread.
    */
   public void addToFavorites() {
      QobuzBaseItem item = (QobuzBaseItem)this.tracksData.mTracksItemList.get(this.selectedIndex);
      if(item instanceof SearchTracksItem) {
         SearchTracksItem tracksItem = (SearchTracksItem)item;
         String trackID = tracksItem.id;
         final String title = tracksItem.title;
         QobuzApi.addFavorite("track_ids", trackID, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> items) {
               if(FragQobuzSearchMain.this.handler != null) {
                  FragQobuzSearchMain.this.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        WAApplication.instance.showToast(FragQobuzSearchMain.this.getActivity(), true, title + " " + SkinStrings.getString("qobuz_added_to_favorites").toLowerCase());
                     }
                  });
               }
            }

            @Override
            public void onFailure(Throwable error, int errorType) {
               if(FragQobuzSearchMain.this.handler != null) {
                  FragQobuzSearchMain.this.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        WAApplication.instance.showToast(FragQobuzSearchMain.this.getActivity(), true, title + " " + SkinStrings.getString("qobuz_Added_failed").toLowerCase());
                     }
                  });
               }
            }
         });
      }
   }

   /**
    * position indexes songOptionItems, so it maps to the option types in the order
    * showLogoutDialog added them. Types 4, 6 and 7 return early when the selected row is not a
    * SearchTracksItem.
    */
   protected void onOptionSelected(int position) {
      SongOptionItem option = this.songOptionItems.get(position);
      QobuzBaseItem item;
      SearchTracksItem tracks;
      Intent intent;
      if(option.option_Type == 3) {
         if(this.inFavorites) {
            this.deleteFavorite();
         } else {
            this.addToFavorites();
         }
      } else if(option.option_Type == 4) {
         // Opens the playlist management activity with two extras: a release item carrying the
         // track's title, id and album artist, and a one-element list with the track's id and
         // title.
         intent = new Intent(this.getActivity(), TabQobuzMgtActivity.class);
         item = (QobuzBaseItem)this.tracksData.mTracksItemList.get(this.selectedIndex);
         if(!(item instanceof SearchTracksItem)) {
            return;
         }

         tracks = (SearchTracksItem)item;
         QobuzNewReleasesItem track = new QobuzNewReleasesItem();
         track.artist_name = tracks.album_artist_name;
         track.title = tracks.title;
         track.id = tracks.id;
         NewReleaseDetailTracks track1 = new NewReleaseDetailTracks();
         track1.id = tracks.id;
         track1.title = tracks.title;
         intent.putExtra("TabQobuzMgtActivity_data_item", track);
         intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable)Arrays.asList(new NewReleaseDetailTracks[]{track1}));
         this.startActivity(intent);
      } else if(option.option_Type == 5) {
         // The shared queueItem is reset and described with the same search URL fields as
         // playTracksFrom before addToQueue receives the chosen option.
         this.queueItem.clear(this.queueItem);
         this.queueItem.Name = "CurrentQueue";
         this.queueItem.Source = "Qobuz";
         this.queueItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "catalog/search?limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s", new Object[]{Integer.valueOf(searchLimit), Integer.valueOf(0), Uri.encode(this.keyword), QobuzConfig.APP_ID, QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token});
         this.queueItem.isRadio = false;
         this.queueItem.Quality = "" + QobuzLocalStore.getInstance().getStreamingQuality();
         this.addToQueue(option);
      } else {
         QobuzNewReleasesItem albumsItem;
         if(option.option_Type == 6) {
            item = (QobuzBaseItem)this.tracksData.mTracksItemList.get(this.selectedIndex);
            if(!(item instanceof SearchTracksItem)) {
               return;
            }

            tracks = (SearchTracksItem)item;
            FragQobuzSeeArtist seeArtist = new FragQobuzSeeArtist();
            albumsItem = new QobuzNewReleasesItem();
            // The artist page is built from the track's album artist name and id, not from a
            // separate artist entry.
            albumsItem.artist_name = tracks.album_artist_name;
            albumsItem.artist_id = tracks.album_artist_id;
            seeArtist.setArtistItem(albumsItem);
            switchFragment(this.getActivity(), R.id.vfrag, seeArtist, true);
         } else if(option.option_Type == 7) {
            item = (QobuzBaseItem)this.tracksData.mTracksItemList.get(this.selectedIndex);
            if(!(item instanceof SearchTracksItem)) {
               return;
            }

            FragNewReleaseDetail releaseDetail = new FragNewReleaseDetail();
            tracks = (SearchTracksItem)item;
            // The track is converted into a release item so the release detail page shows its
            // album.
            albumsItem = tracks.coverReleaseItem(tracks);
            releaseDetail.setReleaseItem(albumsItem);
            switchFragment(this.getActivity(), R.id.vfrag, releaseDetail, true);
         }
      }

   }

   /**
    * showOptions must be true before the lookup starts, because fetchCategory's callbacks drop the
    * result when it is false. A loading indicator covers the wait.
    */
   private void loadMoreTracks() {
      this.showOptions = true;
      if(AppConfig.useCustomLoading) {
         this.dialogItem.cxt = this.getActivity();
         this.dialogItem.message = SkinStrings.getString("");
         this.dialogItem.visible = true;
         this.dialogItem.bNavigationBackClick = true;
         this.dialogItem.bAutoDefineDialog = true;
         this.updateProgressDialog(this.dialogItem);
      } else {
         WAApplication.instance.toggleLoadingDialog(this.getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
      }

      this.fetchCategory("tracks");
   }

   /**
    * Fetches the user's favorites for the given category. Success and failure both hide the
    * loading indicator and open the options dialog on the handler; failure simply treats the track
    * as not a favorite.
    */
   private void fetchCategory(String category) {
      QobuzApi.getFavorites(category, new QobuzApi.QobuzAlbumsListener() {
         @Override
         public void onSuccess(final List<QobuzBaseItem> results) {
            if(!FragQobuzSearchMain.this.showOptions) {
               return;
            }

            FragQobuzSearchMain.this.handler.post(new Runnable() {
               @Override
               public void run() {
                  // Worked example: if the selected track has id "42" and any returned favorite
                  // track also has id "42", inFavorites becomes true and option 3 offers deletion.
                  boolean found = FragQobuzSearchMain.this.containsCurrentTrack(results);
                  if(found) {
                     FragQobuzSearchMain.this.inFavorites = true;
                  } else {
                     FragQobuzSearchMain.this.inFavorites = false;
                  }

                  if(AppConfig.useCustomLoading) {
                     FragQobuzSearchMain.this.hideProgressDialog();
                  } else {
                     WAApplication.instance.toggleLoadingDialog(FragQobuzSearchMain.this.getActivity(), false, (String)null);
                  }

                  FragQobuzSearchMain.this.showOptions(FragQobuzSearchMain.this.rootView);
               }
            });
         }

         @Override
         public void onFailure(Throwable error, int errorType) {
            if(!FragQobuzSearchMain.this.showOptions) {
               return;
            }

            FragQobuzSearchMain.this.handler.post(new Runnable() {
               @Override
               public void run() {
                  FragQobuzSearchMain.this.inFavorites = false;
                  if(AppConfig.useCustomLoading) {
                     FragQobuzSearchMain.this.hideProgressDialog();
                  } else {
                     WAApplication.instance.toggleLoadingDialog(FragQobuzSearchMain.this.getActivity(), false, (String)null);
                  }

                  FragQobuzSearchMain.this.showOptions(FragQobuzSearchMain.this.rootView);
               }
            });
         }
      });
   }

   /**
    * Returns true only when the track at selectedIndex is a SearchTracksItem whose id equals the
    * id of some track in results. Empty or null results, an empty track list, an out-of-range
    * index or a non-track row all give false.
    */
   private boolean containsCurrentTrack(List<QobuzBaseItem> results) {
      if(results != null && results.size() > 0) {
         if(this.tracksData != null && this.tracksData.mTracksItemList != null && this.tracksData.mTracksItemList.size() > 0) {
            if(this.tracksData.mTracksItemList.size() <= this.selectedIndex) {
               return false;
            } else {
               QobuzBaseItem item = (QobuzBaseItem)this.tracksData.mTracksItemList.get(this.selectedIndex);
               if(!(item instanceof SearchTracksItem)) {
                  return false;
               } else {
                  SearchTracksItem tracksItem = (SearchTracksItem)item;
                  int size = results.size();

                  for(int ii = 0; ii < size; ++ii) {
                     QobuzBaseItem track = results.get(ii);
                     if(track instanceof SearchTracksItem) {
                        SearchTracksItem track1 = (SearchTracksItem)track;
                        if(tracksItem.id.equals(track1.id)) {
                           return true;
                        }
                     }
                  }

                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Starts a new catalog search unless one is running or the handler is gone. The query's check
    * against keyword means only a changed query reaches the API.
    */
   private void performSearch(final String query) {
      if(!this.searching) {
         if(this.handler == null) {
            return;
         }

         // An empty query sends nothing. The hint shows only when items is empty, and since items
         // normally holds the search box row, the hint usually stays hidden.
         if(StringUtils.isEmpty(query)) {
            this.handler.post(new Runnable() {
               @Override
               public void run() {
                  if(FragQobuzSearchMain.this.items != null && FragQobuzSearchMain.this.items.size() > 0) {
                     FragQobuzSearchMain.this.emptyHintView.setVisibility(View.GONE);
                  } else {
                     FragQobuzSearchMain.this.emptyHintView.setVisibility(View.VISIBLE);
                     FragQobuzSearchMain.this.emptyHintView.setText(String.format(FragQobuzSearchMain.this.noResultsFormat, new Object[]{query}));
                  }

               }
            });
            return;
         }

         // The adapter is emptied on the handler first, so old results disappear while the new
         // ones load. searchCallback later refills it through refreshList.
         if(!query.equals(this.keyword)) {
            this.handler.post(new Runnable() {
               @Override
               public void run() {
                  if(FragQobuzSearchMain.this.adapter == null) {
                     return;
                  }

                  FragQobuzSearchMain.this.adapter.setItems((List)null);
                  FragQobuzSearchMain.this.adapter.notifyDataSetChanged();
               }
            });
            // searching and keyword are set before the request, so a second identical or
            // overlapping query is ignored until the callback clears the flag.
            this.searching = true;
            this.keyword = query;
            ((SearchBoxItem)this.searchBox).searchText = this.keyword;
            String infoAllTrackMsg = SkinStrings.getString("qobuz_Please_wait");
            if(AppConfig.useCustomLoading) {
               this.dialogItem.cxt = this.getActivity();
               this.dialogItem.message = SkinStrings.getString("");
               this.dialogItem.visible = true;
               this.dialogItem.bNavigationBackClick = true;
               this.dialogItem.bAutoDefineDialog = true;
               this.updateProgressDialog(this.dialogItem);
            } else {
               WAApplication.instance.toggleLoadingDialog(this.getActivity(), true, infoAllTrackMsg);
            }

            // Requests the first page (offset 0) with searchLimit entries per section, and all
            // results come back to searchCallback.
            QobuzApi.search(0, searchLimit, this.keyword, this.searchCallback);
         }
      }
   }

   /**
    * Posts a runnable that picks the hint state and then rebinds items to the adapter. It does
    * nothing when the handler or adapter is missing.
    */
   private void refreshList() {
      if(this.handler == null) {
         return;
      }

      if(this.adapter == null) {
         return;
      }

      this.handler.post(new Runnable() {
         @Override
         public void run() {
            if(FragQobuzSearchMain.this.items != null && FragQobuzSearchMain.this.items.size() > 0) {
               // A list holding only the search box means the search found nothing, so the
               // no-results hint is shown with the keyword. Any other single row hides the hint.
               if(FragQobuzSearchMain.this.items.size() == 1) {
                  if(FragQobuzSearchMain.this.items.get(0) instanceof SearchBoxItem) {
                     FragQobuzSearchMain.this.emptyHintView.setText(String.format(FragQobuzSearchMain.this.noResultsFormat, new Object[]{FragQobuzSearchMain.this.keyword}));
                     FragQobuzSearchMain.this.emptyHintView.setVisibility(View.VISIBLE);
                  } else {
                     FragQobuzSearchMain.this.emptyHintView.setVisibility(View.GONE);
                  }
               } else {
                  FragQobuzSearchMain.this.emptyHintView.setVisibility(View.GONE);
               }
            } else {
               // A null or empty list also shows the no-results hint.
               FragQobuzSearchMain.this.emptyHintView.setText(String.format(FragQobuzSearchMain.this.noResultsFormat, new Object[]{FragQobuzSearchMain.this.keyword}));
               FragQobuzSearchMain.this.emptyHintView.setVisibility(View.VISIBLE);
            }

            FragQobuzSearchMain.this.adapter.setItems(FragQobuzSearchMain.this.items);
            FragQobuzSearchMain.this.adapter.notifyDataSetChanged();
         }
      });
   }

   /**
    * Rebuilds items from the first element of results, which must be a SearchMainItem. The
    * sections are added in the order albums, tracks, artists, playlists, and the offset arithmetic
    * in bindListeners depends on that order.
    */
   private void showSearchResults(List<QobuzBaseItem> results) {
      if(this.items != null) {
         this.items.clear();
      }

      this.items.add(this.searchBox);
      SearchMainItem searchMainItem = (SearchMainItem)results.get(0);
      // When the response has no data, items holds just the search box, and refreshList then shows
      // the no-results hint.
      if(!searchMainItem.bExistData) {
         return;
      } else {
         // each section: a header row (local_type 1), its items, and a "see all" row (local_type 2) when there are more
         QobuzBaseItem objAlbum;
         // Worked example: albums total 5 with 3 returned and tracks total 2 with 2 returned give
         // box, albums header, 3 albums, "see all albums", tracks header, 2 tracks, which is 9
         // rows.
         if(searchMainItem.bExistAlbums) {
            objAlbum = new SearchAlbumsItem();
            ((SearchAlbumsItem)objAlbum).local_type = 1;
            ((SearchAlbumsItem)objAlbum).title = SkinStrings.getString("qobuz_Albums");
            this.items.add(objAlbum);
            if(this.albumsData == null) {
               this.albumsData = new SearchAlbumsData();
            }

            // The section data is replaced, not merged, so offsets and lookups always describe the
            // latest response.
            this.albumsData = searchMainItem.albumsData;
            this.items.addAll(this.albumsData.mAlbumItemsList);
            if(this.albumsData.total > searchLimit) {
               objAlbum = new SearchAlbumsItem();
               ((SearchAlbumsItem)objAlbum).local_type = 2;
               ((SearchAlbumsItem)objAlbum).title = SkinStrings.getString("qobuz_See_all_albums");
               this.items.add(objAlbum);
            }
         } else {
            // A missing section is reset to empty data, so its list size counts as zero rows in
            // the click offsets.
            this.albumsData = new SearchAlbumsData();
         }

         if(searchMainItem.bExistTracks) {
            objAlbum = new SearchTracksItem();
            ((SearchTracksItem)objAlbum).local_type = 1;
            ((SearchTracksItem)objAlbum).title = SkinStrings.getString("qobuz_Tracks");
            this.items.add(objAlbum);
            if(this.tracksData == null) {
               this.tracksData = new SearchTracksData();
            }

            // tracksData is what playback, long press and every track option index into, so it
            // must match the track rows just added.
            this.tracksData = searchMainItem.tracksData;
            this.items.addAll(this.tracksData.mTracksItemList);
            if(this.tracksData.total > searchLimit) {
               objAlbum = new SearchTracksItem();
               ((SearchTracksItem)objAlbum).local_type = 2;
               ((SearchTracksItem)objAlbum).title = SkinStrings.getString("qobuz_See_all_tracks");
               this.items.add(objAlbum);
            }
         } else {
            this.tracksData = new SearchTracksData();
         }

         if(searchMainItem.bExistArtists) {
            objAlbum = new SearchArtistsItem();
            ((SearchArtistsItem)objAlbum).local_type = 1;
            ((SearchArtistsItem)objAlbum).title = SkinStrings.getString("qobuz_Artists");
            this.items.add(objAlbum);
            if(this.artistsData == null) {
               this.artistsData = new SearchArtistsData();
            }

            // The artist data kept here is what the artist row tap reads by index.
            this.artistsData = searchMainItem.artistsData;
            this.items.addAll(this.artistsData.mArtistsItemList);
            if(this.artistsData.total > searchLimit) {
               objAlbum = new SearchArtistsItem();
               ((SearchArtistsItem)objAlbum).local_type = 2;
               ((SearchArtistsItem)objAlbum).title = SkinStrings.getString("qobuz_See_all_artists");
               this.items.add(objAlbum);
            }
         } else {
            this.artistsData = new SearchArtistsData();
         }

         boolean existArticles = searchMainItem.bExistArticles;
         if(searchMainItem.bExistPlaylists) {
            objAlbum = new SearchPlaylistsItem();
            ((SearchPlaylistsItem)objAlbum).local_type = 1;
            ((SearchPlaylistsItem)objAlbum).title = SkinStrings.getString("qobuz_Playlists");
            this.items.add(objAlbum);
            if(this.playlistsData == null) {
               this.playlistsData = new SearchPlaylistsData();
            }

            // The playlist data kept here is what the playlist row tap reads by index.
            this.playlistsData = searchMainItem.playlistsData;
            this.items.addAll(this.playlistsData.mPlaylistsItemsList);
            if(this.playlistsData.total > searchLimit) {
               objAlbum = new SearchPlaylistsItem();
               ((SearchPlaylistsItem)objAlbum).local_type = 2;
               ((SearchPlaylistsItem)objAlbum).title = SkinStrings.getString("qobuz_See_all_playlists");
               this.items.add(objAlbum);
            }
         }

      }
   }

   /**
    * Runs the base handling first. When a fragment-hide message arrives, it posts a redraw of the
    * adapter, and it skips that redraw when the handler or adapter is missing.
    */
   @Override
   public void update(Observable observable, Object data) {
      super.update(observable, data);
      if(data instanceof MessageMenuObject) {
         if(((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if(this.handler == null) {
               return;
            }

            if(this.adapter == null) {
               return;
            }

            this.handler.post(new Runnable() {
               @Override
               public void run() {
                  FragQobuzSearchMain.this.adapter.notifyDataSetChanged();
               }
            });
         }

      }
   }
}
