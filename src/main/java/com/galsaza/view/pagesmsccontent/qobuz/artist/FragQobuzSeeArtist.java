/*
 * Shows one Qobuz artist page: a blurred header banner with an album count, a two-column grid of
 * the artist's albums and a two-column grid of similar artists, plus an options menu for favorites
 * and biography. The artist must be supplied through setArtistItem before the view is created.
 * After the switch-in animation ends, two requests run side by side: one for the artist's albums
 * and one for similar artists. Each listener posts its UI work through the shared handler and sets
 * its own loaded flag, and the loading indicator is hidden only when both flags are true. The
 * "more" button first fetches the favorite artists to decide how the favorite option reads, then
 * opens the options dialog.
 */
package com.galsaza.view.pagesmsccontent.qobuz.artist;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.DiscographyAdapter;
import com.galsaza.adapter.qobuz.SimilarArtistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.artist.ArtistAlbumItem;
import com.galsaza.model.qobuz.artist.ArtistAlbumTracks;
import com.galsaza.model.qobuz.artist.SimilarArtistItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageCenter;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.search.SearchArtistsItem;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.BiographyActivity;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.discography.FragDiscographyDetail;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;
import com.views.view.images.BlurUtil;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class FragQobuzSeeArtist extends FragQobuzBase {
    private ExpendGridView albumGrid = null;
    private View albumLayout = null;
    private TextView albumEmptyText = null;


    private ExpendGridView similarGrid = null;
    private View similarLayout = null;

    private Resources resources = null;
    private Handler handler = new Handler();
    private TextView titleText = null;
    private TextView albumCountText = null;
    private Button backButton = null;
    private ImageView headBackground = null;
    private ImageView iconView = null;

    private Button moreButton = null;

    /**
     * The artist this page shows; it must be set before onCreateView runs, because initViews reads
     * its name and the requests read its id.
     */
    private QobuzNewReleasesItem artistItem = null;

    private TextView similarTitleText = null, discographyMoreText = null, discographyTitleText = null, similarMoreText = null;

    /**
     * Holds the first element of the albums response. It is never null, even before that response
     * arrives, so the options menu can read its name, artist and image fields at any time.
     */
    private ArtistAlbumItem artistAlbum = new ArtistAlbumItem();

    /**
     * Backs the album grid and is replaced by the list inside the albums response; grid positions
     * index into this list.
     */
    private List<QobuzBaseItem> albumTracks = new ArrayList<>();

    private List<QobuzBaseItem> similarArtists = new ArrayList<>();

    private DiscographyAdapter albumAdapter = null;

    private SimilarArtistAdapter similarAdapter = null;

    /**
     * Set false when the albums request starts and true when it ends, whether it succeeds or
     * fails; the loading indicator is hidden only when this and similarLoaded are both true.
     */
    boolean albumsLoaded = false;

    boolean similarLoaded = false;

    /**
     * Guards showLogoutDialog so the album count and header image are set only once for each
     * fragment instance, even if the albums are fetched again.
     */
    private boolean bannerLoaded = false;

    public void setArtistItem(QobuzNewReleasesItem item) {
        artistItem = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources are fetched before super.onCreate because initViews reads dimensions from this
        // field to lay out both grids.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired only the first time; when the fragment returns from the
        // back stack, the existing rootView and its loaded content are reused.
        if (this.rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_seeartist, null);
            initViews();
            bindListeners();
            resetState();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSwitchAnimationEnd() {
        super.onSwitchAnimationEnd();
        // Loading starts 100 ms after the switch animation ends. updateRefreshMode resets the
        // album flag, shows the loading indicator and requests albums, then requestSimilarArtists
        // resets the similar flag and requests similar artists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRefreshMode();
                requestSimilarArtists();
            }
        }, 100);
    }

    /**
     * Has no body; onCreateView calls it once, after the first inflation.
     */
    public void resetState() {

    }

    @Override
    public void initViews() {
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        this.albumEmptyText = (TextView) rootView.findViewById(R.id.vgridview_empty);

        this.albumLayout = rootView.findViewById(R.id.vgridlayout);
        this.albumGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid);

        this.similarLayout = rootView.findViewById(R.id.vgridlayout01);
        this.similarGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid01);

        this.discographyMoreText = (TextView) rootView.findViewById(R.id.vgroupmore);
        this.discographyTitleText = (TextView) rootView.findViewById(R.id.vgroup1);
        this.similarTitleText = (TextView) rootView.findViewById(R.id.vgroup01);
        this.similarMoreText = (TextView) rootView.findViewById(R.id.vmore01);
        albumCountText = (TextView) rootView.findViewById(R.id.vtxt1);
        headBackground = (ImageView) rootView.findViewById(R.id.vhead_bg);
        iconView = (ImageView) rootView.findViewById(R.id.vicon);

        // Both grids use two columns, with the width_20 dimension as horizontal and vertical
        // spacing and as left and right padding.
        albumGrid.setNumColumns(2);
        albumGrid.setHorizontalSpacing((int) resources.getDimension(R.dimen.width_20));
        albumGrid.setVerticalSpacing((int) resources.getDimension(R.dimen.width_20));
        albumGrid.setPadding((int) resources.getDimension(R.dimen.width_20), 0, (int) resources.getDimension(R.dimen.width_20), 0);

        similarGrid.setNumColumns(2);
        similarGrid.setHorizontalSpacing((int) resources.getDimension(R.dimen.width_20));
        similarGrid.setVerticalSpacing((int) resources.getDimension(R.dimen.width_20));
        similarGrid.setPadding((int) resources.getDimension(R.dimen.width_20), 0, (int) resources.getDimension(R.dimen.width_20), 0);
        this.albumEmptyText.setText(SkinStrings.getString("qobuz_No_albums_available"));
        this.discographyTitleText.setText(SkinStrings.getString("qobuz_Discography"));
        similarMoreText.setText(SkinStrings.getString("qobuz_More"));
        this.similarTitleText.setText(SkinStrings.formatTitle(SkinStrings.getString("qobuz_Similar_artists")));
        this.discographyMoreText.setText(SkinStrings.getString("qobuz_More"));
        // A null artist name gives an empty title; any other name is shown in upper case.
        titleText.setText(artistItem.artist_name == null ? "" : artistItem.artist_name.toUpperCase());
        initPageView(rootView);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);
        albumEmptyText.setVisibility(View.GONE);
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // The adapters start empty and are filled later by showAlbums and showSimilarArtists when
        // the responses arrive.
        albumAdapter = new DiscographyAdapter(getActivity());
        albumGrid.setAdapter(albumAdapter);
        similarAdapter = new SimilarArtistAdapter(getActivity(), this);
        similarGrid.setAdapter(similarAdapter);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        this.discographyMoreText.setOnClickListener(clickListener);
        this.similarMoreText.setOnClickListener(clickListener);

        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FragNewReleaseDetail fragDetail = new FragNewReleaseDetail();
                // The clicked position indexes albumTracks, which holds the same list the album
                // adapter shows. The item is converted into a release item so the new-release
                // detail page can open it.
                ArtistAlbumTracks item = (ArtistAlbumTracks) albumTracks.get(position);
                fragDetail.setReleaseItem((item.coverReleaseItem(item)));
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, fragDetail, true);

            }
        });
        similarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A similar artist opens a new instance of this same page, converted from the
                // clicked item, and is pushed with back-stack support, so artist pages can nest.
                FragQobuzSeeArtist fragDetail = new FragQobuzSeeArtist();
                SimilarArtistItem item = (SimilarArtistItem) similarArtists.get(position);
                fragDetail.setArtistItem(item.coverReleaseItem(item));
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, fragDetail, true);
            }
        });
    }

    /**
     * Receives the artist's albums. On success it keeps the first result element as artistAlbum
     * and its track list as albumTracks, then posts the banner and grid updates to the handler.
     * Success and failure both mark the albums as loaded.
     */
    QobuzApi.QobuzAlbumsListener albumsListener = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(List<QobuzBaseItem> list) {
            // A null or empty response leaves artistAlbum, albumTracks and the grids unchanged;
            // only the loaded flag is set.
            if (list != null && list.size() > 0) {
                artistAlbum = (ArtistAlbumItem) list.get(0);
                albumTracks = ((ArtistAlbumItem) list.get(0)).mArtistAlbumTrackses;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLogoutDialog();
                        showAlbums(albumTracks);
                    }
                });
            }

            // Whichever of the two listeners finishes last hides the indicator, using the dialog
            // item or the application loading dialog, as AppConfig.useDialogItem selects.
            albumsLoaded = true;
            if (albumsLoaded && similarLoaded) {
                if (AppConfig.useDialogItem) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable, int errorCode) {
            albumsLoaded = true;
            if (albumsLoaded && similarLoaded) {
                if (AppConfig.useDialogItem) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }
    };

    /**
     * Receives similar artists. Unlike the albums listener, it posts showSimilarArtists even for a
     * null or empty list, so the similar section can be hidden.
     */
    QobuzApi.QobuzAlbumsListener similarListener = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(final List<QobuzBaseItem> list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSimilarArtists(list);
                }
            });

            similarLoaded = true;
            if (albumsLoaded && similarLoaded) {
                if (AppConfig.useDialogItem) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable, int errorCode) {
            similarLoaded = true;
            if (albumsLoaded && similarLoaded) {
                if (AppConfig.useDialogItem) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };

    /**
     * Resets only the album flag, shows the loading indicator in whichever style AppConfig
     * selects, and then requests the artist's "albums" data with the arguments 0 and 50;
     * albumsListener handles the reply.
     */
    private void updateRefreshMode() {
        albumsLoaded = false;
        if (AppConfig.useDialogItem) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }
        QobuzApi.getArtistInfo(artistItem.artist_id, "albums", 0, 50, albumsListener);
    }

    private void showLogoutDialog() {
        if (this.bannerLoaded) {
            return;
        }
        this.bannerLoaded = true;
        // The count text is the albums_count string followed by a localized word. For example, "1"
        // parses to 1, which is <= 1, and gives "1 " plus the singular string; "3" gives "3 " plus
        // the plural string in lower case. albums_count must parse as an integer.
        albumCountText.setText("" + artistAlbum.albums_count + " " + (Integer.parseInt(artistAlbum.albums_count) <= 1 ? SkinStrings.getString("qobuz_album") : SkinStrings.getString("qobuz_Albums").toLowerCase()));

        // The banner bitmap is requested at the menu drawer width by the width_150 dimension, with
        // the global banner drawable as placeholder and error image, and with the source image
        // cached on disk.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
                (int) this.getResources().getDimension(R.dimen.width_150));
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size)
                .build();
        GlideMgtUtil.loadBitmap(getContext(), artistAlbum.image_extralarge, config, new BitmapLoadingListener() {

            @Override
            public void onSuccess(Bitmap loaded) {
                final Bitmap cover = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cover != null) {
                            // The cover is shrunk to a quarter of each side before blurring with
                            // radius 15, so an 800 x 600 cover becomes 200 x 150, which is blurred
                            // less expensively. The result fills the header background.
                            Bitmap bmp = Bitmap.createScaledBitmap(cover, (cover.getWidth() / 4), (cover.getHeight() / 4), true);
                            final Bitmap blurBmp = BlurUtil.blur(bmp, 15, false);
                            headBackground.setImageBitmap(blurBmp);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the image fails to load, the header falls back to the bundled
                        // global banner drawable.
                        BackgroundImageLoader.loadResource(headBackground, getActivity(), R.drawable.global_banner);
                    }
                });
            }
        });
    }

    /**
     * Resets only the similar flag before the request, so the indicator stays up until this reply
     * and the albums reply have both arrived.
     */
    private void requestSimilarArtists() {
        similarLoaded = false;
        QobuzApi.getSimilarArtists(artistItem.artist_id, 0, 50, similarListener);
    }

    /**
     * An empty or null list hides the whole similar-artists section. The list is still stored and
     * handed to the adapter, and the grid click handler and the "more" page both read it.
     */
    private void showSimilarArtists(List<QobuzBaseItem> list) {
        if (list == null || list.size() == 0) {
            this.similarLayout.setVisibility(View.GONE);
        } else {
            this.similarLayout.setVisibility(View.VISIBLE);
        }
        this.similarArtists = list;
        this.similarAdapter.setItems(this.similarArtists);
        this.similarAdapter.setDisplayMode(4);
        similarAdapter.notifyDataSetChanged();
    }

    /**
     * With no albums, the empty-text label appears and the grid layout is hidden; otherwise the
     * reverse. Both adapters use display mode 4.
     */
    private void showAlbums(List<QobuzBaseItem> list) {
        if (list == null || list.size() == 0) {
            this.albumEmptyText.setVisibility(View.VISIBLE);
            this.albumLayout.setVisibility(View.GONE);
        } else {
            this.albumEmptyText.setVisibility(View.GONE);
            this.albumLayout.setVisibility(View.VISIBLE);
        }

        this.albumAdapter.setItems(list);
        this.albumAdapter.setDisplayMode(4);
        this.albumAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches clicks by comparing the view to the fields set in initViews; a view that matches
     * none of them is ignored.
     */
    private void handleClick(View v) {
        if (v == moreButton) {
            showMoreArtists();
        } else if (v == backButton) {
            // Going back broadcasts a delete-artist message through MessageCenter, hides the
            // dialog-item indicator when that style is in use, and pops this page from the back
            // stack.
            FilterMessage fMessage = new FilterMessage(MessageType.Type_Delete_Artist);
            MessageCenter.getInstance().sendMessage(fMessage);
            if (AppConfig.useDialogItem) {
                hideProgressDialog();
            }
            FragmentSwitcher.popBackStack(FragQobuzSeeArtist.this.getActivity());
        } else if (v == discographyMoreText) {
            FragDiscographyDetail detail = new FragDiscographyDetail();
            // The discography detail page receives the current album list and this artist; the
            // similar-artist detail page receives the similar list and the section title in upper
            // case.
            detail.setItems(this.albumTracks);
            detail.setReleaseItem(artistItem);
            switchFragment(getActivity(), R.id.vfrag, detail, true);
        } else if (v == similarMoreText) {
            FragSimilarArtistDetail detail = new FragSimilarArtistDetail();
            detail.setItems(this.similarArtists);
            detail.setReleaseAndTitle(this.artistItem, this.similarTitleText.getText().toString().toUpperCase());
            switchFragment(getActivity(), R.id.vfrag, detail, true);
        }
    }

    /**
     * Sets showOptions, shows the loading indicator and fetches the favorite artists. The options
     * menu opens only after that reply, so its favorite entry can reflect the current state.
     */
    private void showMoreArtists() {
        // show display options
        showOptions = true;
        if (AppConfig.useDialogItem) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }
        loadArtistList("artists");
    }

    /**
     * Set from the favorites reply in loadArtistList, and read by buildMenuOptions and
     * handleMenuSelection to choose between adding and deleting.
     */
    private boolean isFavorite = false;


    /**
     * Rebuilds the inherited songOptionItems list from scratch on each call: a favorite entry
     * whose icon and title follow isFavorite, and a biography entry.
     */
    public void buildMenuOptions() {
        if (songOptionItems == null) {
            songOptionItems = new ArrayList<>();
        }
        songOptionItems.clear();
        // favorites
        SongOptionItem item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        // The favorite entry has option type 3 and the biography entry has option type 4.
        item.option_Type = 3;
        if (isFavorite) {
            item.icon_ID = R.drawable.icon_option0;
            item.strTitle = SkinStrings.getString("qobuz_Delete_from_Favorites");
        } else {
            item.icon_ID = R.drawable.icon_option1;
            item.strTitle = SkinStrings.getString("qobuz_Add_to_Favorites");
        }
        songOptionItems.add(item);
        // Biography
        SongOptionItem item10 = new SongOptionItem();
        item10.bVisible = true;
        item10.bEnable = true;
        item10.option_Type = 4;
        item10.icon_ID = R.drawable.icon_option10;
        item10.strTitle = SkinStrings.getString("qobuz_Biography");
        songOptionItems.add(item10);
    }

    /**
     * The dialog is given a one-item album list built from artistAlbum, at index 0, and a freshly
     * built option list, and it is shown at the bottom centre of the given view.
     */
    protected void showOptionsMenu(View view) {
        // show display options
        List<AlbumInfo> songList = new ArrayList<AlbumInfo>();
        AlbumInfo item = new AlbumInfo();
        item.title = artistAlbum.name;
        item.artist = artistAlbum.artist;
        item.albumArtURI = artistAlbum.image_extralarge;
        songList.add(item);
        setOptionAlbums(songList, 0);
        buildMenuOptions();
        optionsDialog.setOptionItems(songOptionItems);
        optionsDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Dismissing the dialog and picking an option both clear showOptions, so a favorites reply
        // that arrives afterwards is dropped by loadArtistList.
        optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {
            @Override
            public void onDialogDismiss() {
                showOptions = false;
                optionsDialog.dismiss();
            }
        });
        optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {
            @Override
            public void onOptionClick(int optionType, List<SongOptionItem> options) {
                showOptions = false;
                handleMenuSelection(optionType);
                optionsDialog.dismiss();
            }
        });
    }

    /**
     * Type 1 opens the biography activity with artistAlbum as the "BiographyActivity" extra; type
     * 0 deletes or adds the favorite, depending on isFavorite. Any other type does nothing.
     */
    private void handleMenuSelection(int type) {
        if (1 == type) {
            Intent intent = new Intent(getActivity(), BiographyActivity.class);
            intent.putExtra("BiographyActivity", artistAlbum);
            startActivity(intent);
        } else if (type == 0) {
            if (this.isFavorite) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        }
    }

    /**
     * Sends the delete request for this artist under the "artist_ids" key. Both callbacks are
     * empty, so neither outcome changes isFavorite or shows any feedback.
     */
    private void removeFromFavorites() {
        QobuzApi.deleteFavorite("artist_ids", artistItem.artist_id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> list) {
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
            }
        });
    }

    /**
     * Sends the add request for this artist under the "artist_ids" key and posts a toast for
     * either outcome: the artist name followed by a localized success or failure phrase in lower
     * case.
     */
    public void addToFavorites() {
        QobuzApi.addFavorite("artist_ids", artistItem.artist_id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> list) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, artistItem.artist_name + " " + SkinStrings.getString("qobuz_added_to_favorites").toLowerCase());
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, artistItem.artist_name + " " + SkinStrings.getString("qobuz_Added_failed").toLowerCase());
                    }
                });
            }
        });
    }

    /**
     * Fetches favorites of the given type. On success, isFavorite follows containsArtist; on
     * failure it is set false. Either way, the indicator is hidden and the menu is shown over
     * rootView on the handler's thread.
     */
    private void loadArtistList(String type) {
        QobuzApi.getFavorites(type, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(final List<QobuzBaseItem> list) {
                // If the menu request was cancelled before the reply, nothing is posted.
                if (!showOptions) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (containsArtist(list)) {
                            isFavorite = true;
                        } else {
                            isFavorite = false;
                        }
                        if (AppConfig.useDialogItem) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        showOptionsMenu(rootView);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                if (!showOptions) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFavorite = false;
                        if (AppConfig.useDialogItem) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        showOptionsMenu(rootView);
                    }
                });
            }
        });
    }

    /**
     * Only SearchArtistsItem elements are compared, by their id against this artist's artist_id;
     * other item types are skipped. A null or empty list, or a null artistItem, gives false.
     */
    private boolean containsArtist(List<QobuzBaseItem> list) {
        if (list != null && list.size() > 0) {
            if (artistItem == null) return false;
            for (int i = 0, len = list.size(); i < len; i++) {
                QobuzBaseItem artist = list.get(i);
                if (artist instanceof SearchArtistsItem) {
                    SearchArtistsItem item = (SearchArtistsItem) artist;
                    // For example, a favorites list whose items have ids "12" and "7" and an
                    // artist_id of "7" returns true at the second item. The comparison is exact
                    // string equality.
                    if (artistItem.artist_id.equals(item.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delegates observer notifications to FragQobuzBase unchanged.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }
}
