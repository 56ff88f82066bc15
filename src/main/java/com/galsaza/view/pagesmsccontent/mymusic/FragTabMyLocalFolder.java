/*
 * Shows the user's local music folders as a list and lets them open, create, rename or delete one,
 * or pick one to hold an album. Folder names come from MusicFolderDao and per-folder album counts
 * from AlbumInfoDao. refreshList installs a read-only MenuMusicAdapter, showPlaylists installs an
 * editable MusicEditAdapter, and toggleEditing swaps between the two. The flags playlistMode,
 * editing and pickMode decide what the header buttons and row clicks do. One InputDialog serves
 * both creating and renaming, and its listener is replaced each time it is shown.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.MusicFolderDao;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.MenuMusicAdapter;
import com.galsaza.adapter.MusicEditAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.FolderEntry;
import com.galsaza.model.FolderItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Every view field below stays null until onCreateView runs initViews. setPickMode,
 * setPlaylistMode, setTitle and setAlbum touch no views, so they can be called before the view
 * exists.
 */
public class FragTabMyLocalFolder extends FragTabLocBase {
    MusicFolderDao playlistManager;
    AlbumInfoDao playlistSongStore;

    /**
     * Stays null until an adapter builder assigns it: createPlaylistAdapter always does, and
     * createSongAdapter does so only in playlist mode. The create dialog appends to it, and that
     * dialog opens only in playlist mode or while editing, so by then one of those builders has
     * run.
     */
    List<FolderEntry> playlists = null;
    InputDialog inputDialog;

    RelativeLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyTextView;
    TextView emptyTipView;
    Drawable emptyBackground;

    ListView listView;

    final boolean isLocked = false;
    /**
     * When true, the right header button opens the create dialog and the left one pops the back
     * stack. When false, the right one toggles editing, and the left one creates a list while
     * editing or leaves the page otherwise.
     */
    boolean playlistMode=false;
    /**
     * True while the editable MusicEditAdapter is shown; row clicks then no longer open a folder.
     */
    boolean editing = false;
    /**
     * When true and an album is set, a row click adds that album to the tapped folder instead of
     * opening it.
     */
    private boolean pickMode = false;
    private AlbumInfo album;

    public void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
    }

    private Resources resources = null;
    TextView titleView;
    /**
     * initViews overwrites this with the localized My Playlists string before showing it, so a
     * value passed to setTitle earlier never reaches titleView.
     */
    String title = "";

    TextView playlistLabel;
    View headerView;
    Button backButton;
    Button moreButton;

    public void setPlaylistMode(boolean playlistMode) {
        this.playlistMode=playlistMode;
    }

    public void setTitle(String title) {
        this.title=title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than in initViews, so a recreated view keeps using the same
        // DAO instances.
        playlistManager = new MusicFolderDao();
        playlistSongStore = new AlbumInfoDao();
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_menu_mymusic, null);
        // Order matters: initViews finds the views and builds the first adapter, bindListeners
        // needs those views, and loadData themes them.
        initViews();
        bindListeners();
        loadData();
        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        playlistLabel = (TextView) rootView.findViewById(R.id.tv_playlist_label);

        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyImage = (ImageView) rootView.findViewById(R.id.img_empty);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyTipView = (TextView) rootView.findViewById(R.id.emtpy_textview_tip2);
        playlistLabel.setText(SkinStrings.getString("content_No_Playlist"));
        emptyBackground = SkinStrings.getDrawable(WAApplication.instance, 0, "sourcemanage_mymusic_008_an");
        emptyTextView.setText(SkinStrings.getString("mymusic_You_didn_t_create_playlist_yet"));
        emptyTextView.setTextColor(ThemeColors.colorOverlay);
        String text = "";
        // The tip depends on the mode, so setPlaylistMode must be called before the view is
        // created to get the playlist tip.
        if(playlistMode){
            text = ColorUtils.getPlaylistModeTip();
        }else{
            text = ColorUtils.getEditModeTip();
        }
        // Highlight the "Edit" word inside the tip text with the accent color
        String edit = "";
        if(!StringUtils.isEmpty(text)){
            String colorEdit = ColorUtils.toHexColor(ThemeColors.colorAccent);
            // Each match of the localized Edit word is wrapped in a font tag. For example, "Tap
            // Edit to add" becomes "Tap <font color='...'>Edit</font> to add", which Html.fromHtml
            // renders in the accent colour. If the tip is empty, edit stays empty and the tip view
            // shows nothing.
            edit = text.replaceAll(SkinStrings.getString("mymusic_Edit"),"<font color='"+ colorEdit +"'>"+ SkinStrings.getString("mymusic_Edit") +"</font>");
        }
        emptyTipView.setText(Html.fromHtml(edit,ColorUtils.getImageGetter(getActivity()),null));

        titleView.setSingleLine(false);
        title = SkinStrings.getString("mymusic_My_Playlists");
        titleView.setText(title.toUpperCase());

        inputDialog = new InputDialog(getActivity(), R.style.CustomDialog);

        // Each new view starts out of edit mode, with the right button reading Edit; in playlist
        // mode, updateEmptyView below replaces that label with an icon.
        editing = false;
        backButton.setBackgroundResource(0);
        moreButton.setText(SkinStrings.getString("mymusic_Edit"));


        initPageView(rootView);
        // Clears the right button's background before updateEmptyView runs, because in playlist
        // mode that method puts the add icon there; in the other mode the button stays text only.
        moreButton.setBackground(null);
        updateEmptyView();
        // Builds the first read-only list, which needs listView and emptyLayout to have been found
        // above.
        refreshList();
    }

    @Override
    public void bindListeners() {
        registerListView(listView);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playlistMode){
                    onBackOrCreate();
                }else{
                    toggleEditing();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playlistMode){
                    getActivity().getSupportFragmentManager().popBackStack();
                }else{
                    onBackOrCreate();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is read from whichever of the two adapters is installed; with any other
                // adapter it stays null, and a null name opens nothing.
                ListAdapter adapter = listView.getAdapter();
                String name = null;
                if (adapter instanceof MenuMusicAdapter) {
                    MenuMusicAdapter ad = (MenuMusicAdapter) adapter;
                    name = ad.getItems().get(position).name;
                } else if (adapter instanceof MusicEditAdapter) {
                    MusicEditAdapter ad = (MusicEditAdapter) adapter;
                    name = ad.getItems().get(position).name;
                }
                if (pickMode) {
                    // With no album set, the click does nothing. If the album is already in the
                    // folder, a toast says so and nothing is inserted. Both of the other outcomes
                    // leave the page.
                    if (album != null) {
                        if (!playlistSongStore.existsInFolder(album,name)) {
                            playlistSongStore.insertIntoFolder(album,name);
                            WAApplication.instance.showToast(getActivity(),true, SkinStrings.getString("mymusic_Added_successfully"));
                            MenuSlideManager.getInstance().notifyLocMusicBars();
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            WAApplication.instance.showToast(getActivity(),true, SkinStrings.getString("content_This_song_already_exists"));
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                } else {
                    if (!editing && name != null) {
                        switchToArtistList(name);
                    }
                }
            }
        });
    }

    /**
     * Opens a FragTabMusicFolderList for the tapped folder in the R.id.vfrag container, and
     * returns without opening anything once the fragment has no activity.
     */
    private void switchToArtistList(String name) {
        if (name !=null) {
            FragTabMusicFolderList listFrag = new FragTabMusicFolderList();
            if (getActivity() == null) return;
            // One name serves as the queue name (the folder key) and the title.
            listFrag.setQueueName(name);
            listFrag.setDetailTitle(name);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, listFrag, true);
        }
    }

    /**
     * Branches on the old value of editing and flips it only at the end. Leaving edit mode
     * restores the read-only list, the Edit label and the back icon. Entering it installs the
     * editable adapter, turns the left button into an add button and relabels the right one Done.
     * The left button's background is set only when tinting yields a drawable.
     */
    private void toggleEditing() {
        if (editing) {
            refreshList();
            backButton.setBackgroundResource(0);
            moreButton.setText(SkinStrings.getString(
                    "mymusic_Edit"));

            Drawable btnDraw = resources.getDrawable(R.drawable.select_icon_menu_back);
            btnDraw = SkinStrings.wrap(btnDraw);
            ColorStateList tintList = SkinStrings.createColorStateList(ThemeColors.colorIcon,ThemeColors.colorSecondary);
            btnDraw = SkinStrings.tint(btnDraw,tintList);
            if(btnDraw!=null){
                backButton.setBackground(btnDraw);
            }
        } else {
            showPlaylists();
            Drawable btnDraw = resources.getDrawable(R.drawable.select_icon_mymusic_edit_add);
            btnDraw = SkinStrings.wrap(btnDraw);
            ColorStateList tintList = SkinStrings.createColorStateList(ThemeColors.colorIcon,ThemeColors.colorSecondary);
            btnDraw = SkinStrings.tint(btnDraw,tintList);
            if(btnDraw!=null){
                backButton.setBackground(btnDraw);
            }
            moreButton.setText(SkinStrings.getString("mymusic_Done"));
        }
        editing = !editing;
    }

    private void onBackOrCreate() {
        // Opens the create dialog only in playlist mode or while editing; otherwise this acts as
        // the back action, notifying the menu-slide observers and popping this page.
        if (playlistMode || editing) {
            inputDialog.setCancelButton(
                    SkinStrings.getString("mymusic_Cancel"),
                    resources.getColor(R.color.color_44a1dc));
            inputDialog.setConfirmButton(
                    SkinStrings.getString("mymusic_Confirm"),
                    resources.getColor(R.color.color_44a1dc));
            inputDialog.setTitle(
                    SkinStrings.getString("mymusic_New_List")
            );
            inputDialog.setTipVisible(false);
            inputDialog.setInputText("");
            // The shared dialog keeps whichever listener was set last, so it is set here to
            // replace a rename listener left by the edit adapter.
            inputDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm(String text) {
                    // The dialog stays open on an empty or already-used name and closes only after
                    // a successful add.
                    if(StringUtils.isEmpty(text)){
                        WAApplication.instance.showToast(getActivity(),true, SkinStrings.getString("mymusic_The_name_of_new_list_is_empty_"));
                        return;
                    }else if (text.length() > 0 && !playlistManager.folderExists(text)) {
                        playlistManager.addFolder(text);
                        // The new entry gets a count of zero because the folder is brand new;
                        // appending it lets the editable adapter show it without a reload.
                        playlists.add(new FolderEntry(text, 0));
                        if (playlistMode) {
                            if (listView.getAdapter() instanceof MenuMusicAdapter) {
                                ((MenuMusicAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }
                        } else {
                            if (listView.getAdapter() instanceof MusicEditAdapter) {
                                ((MusicEditAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }
                        }
                        inputDialog.dismiss();
                        setEmptyVisible(playlists.size() <= 0);
                    } else {
                        WAApplication.instance.showToast(getActivity(),true, SkinStrings.getString("mymusic_List_name_already_exists"));
                    }
                    // In playlist mode the shown adapter was built from FolderItems rather than
                    // from playlists, so the list is rebuilt from the stores. This also runs after
                    // a rejected name.
                    if (playlistMode) {
                        refreshList();
                    }
                }
            });
            inputDialog.show();
        } else {
            MenuSlideManager.getInstance().notifyLocMusicBars();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void loadData() {
        applyTheme();
    }

    /**
     * Takes effect only in playlist mode: it swaps the empty-state text and makes the right button
     * an icon-only, tinted add button.
     */
    private void updateEmptyView() {
        if(!playlistMode)return;
        emptyTextView.setText(SkinStrings.getString("content_No_Playlist"));
        Drawable btnDraw = resources.getDrawable(R.drawable.select_icon_mymusic_edit_add);
        btnDraw = SkinStrings.wrap(btnDraw);
        ColorStateList tintList = SkinStrings.createColorStateList(ThemeColors.colorIcon,ThemeColors.colorSecondary);
        btnDraw = SkinStrings.tint(btnDraw,tintList);
        if(btnDraw!=null){
            moreButton.setBackground(btnDraw);
        }
        moreButton.setText("");
        moreButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }

    protected void applyTheme() {
        // Tints the empty-state image with the secondary theme colour. emptyBackground is loaded
        // in initViews, so this must run after it.
        if (emptyBackground != null) {
            int color = ThemeColors.colorSecondary;
            Drawable btnDraw = SkinStrings.tintDrawable(WAApplication.instance,emptyBackground,color);
            if (btnDraw != null && emptyImage != null)
                emptyImage.setImageDrawable(btnDraw);
        }
        View emptyView = rootView.findViewById(R.id.emtpy_layout);
        emptyView.setBackgroundColor(resources.getColor(R.color.transparent));
        playlistLabel.setTextColor(ThemeColors.colorOverlay);
    }

    /**
     * Builds one FolderItem per folder name, each with its album count. For example, folders Road
     * (3 albums) and Gym (0) give two rows with counts 3 and 0, and the empty layout is hidden; no
     * folders shows the empty layout. In playlist mode it also resets playlists to an empty list,
     * so the create dialog has a list to append to.
     */
    private MenuMusicAdapter createSongAdapter() {
        if (playlistMode) {
            playlists = new ArrayList<FolderEntry>();
        }
        List<FolderItem> items = new ArrayList<FolderItem>();
        List<String> pls0 = playlistManager.getFolderNames();
        for (int i = 0; i < pls0.size(); i++) {
            FolderItem item = new FolderItem(
                    pls0.get(i),
                    R.drawable.icon_mymusic_define_song);
            int count = playlistSongStore.countAlbumsByFolder(pls0.get(i));
            item.setCount(count);
            items.add(item);
        }
        setEmptyVisible(items.size() <= 0);
        return new MenuMusicAdapter(getActivity(), items);
    }

    private MusicEditAdapter createPlaylistAdapter() {
        // Unlike createSongAdapter, this fills the playlists field itself and passes that same
        // list object to the adapter.
        playlists = new ArrayList<FolderEntry>();
        List<String> pls0 = playlistManager.getFolderNames();

        for (String s : pls0) {
            playlists.add(new FolderEntry(s, playlistSongStore.countAlbumsByFolder(s)));
        }

        final MusicEditAdapter adapter = new MusicEditAdapter(getActivity(), playlists,listView);
        adapter.setEditListener(new MusicEditAdapter.MusicEditListener() {

            @Override
            public void onEdit(int index,final List<FolderEntry> items) {
                final FolderEntry entry = items.get(index);
                final String oldName = items.get(index).name;
                inputDialog.setCancelButton(
                        SkinStrings.getString("mymusic_Cancel"),
                        resources.getColor(R.color.color_44a1dc));
                inputDialog.setConfirmButton(
                        SkinStrings.getString("mymusic_Confirm"),
                        resources.getColor(R.color.color_44a1dc));
                inputDialog.setTitle(
                        SkinStrings.getString("mymusic_Change_list_name")
                );
                inputDialog.setTipVisible(false);
                inputDialog.setInputText("");
                // Prefills the current name so a rename starts from it; an empty name leaves the
                // field blank with an empty hint.
                if (oldName.length() > 0) {
                    inputDialog.setInputText(oldName);
                } else {
                    inputDialog.setHintText("");
                }
                inputDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm(String text) {
                        if(StringUtils.isEmpty(text)){
                            WAApplication.instance.showToast(getActivity(),true, SkinStrings.getString("mymusic_The_name_of_new_list_is_empty_"));
                        }else if (text.length() > 0 && !playlistManager.folderExists(text)) {
                            // Rename the folder and move its albums along
                            playlistManager.replaceFolder(oldName, text);
                            playlistSongStore.renameFolder(oldName,text);

                            // The row's entry is updated in place rather than reloaded, so its
                            // count stays as it was when loaded.
                            entry.name = text;
                            adapter.notifyDataSetChanged();
                            inputDialog.dismiss();
                            setEmptyVisible(items.size() <= 0);
                        } else {
                            WAApplication.instance.showToast(getActivity(),true,  SkinStrings.getString("mymusic_List_name_already_exists"));
                        }
                    }
                });
                inputDialog.show();
            }

            @Override
            public void onDelete(int index,List<FolderEntry> items) {
                FolderEntry entry = items.get(index);
                // The row is removed and the adapter notified before the stores change, so the
                // list updates at once.
                items.remove(index);
                adapter.notifyDataSetChanged();
                // Delete the folder's albums, then the folder itself
                playlistManager.deleteAlbumsInFolder(entry.name);
                playlistManager.removeFolder(entry.name);
                setEmptyVisible(items.size() <= 0);
            }
        });
        return adapter;
    }

    public void setEmptyVisible(boolean isCanShow) {
        // True shows the empty-state layout; false hides it with GONE, so the list takes its
        // space.
        if (isCanShow) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Created with the fragment, so posted work runs on the looper of the thread that created it.
     */
    private Handler handler = new Handler();

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            // Only the loc-music-bars message rebuilds the list, and the rebuild is posted to
            // handler, so it runs after the notifying code returns. A skin-change event goes to
            // onSkinChanged, which does nothing here.
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_LOC_MUSIC_BARS) {
                if(handler==null)return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        }else if(data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    private void refreshList() {
        // Replaces whatever adapter is installed with a fresh read-only one built from the stores.
        listView.setAdapter(createSongAdapter());
    }

    private void showPlaylists() {
        listView.setAdapter(createPlaylistAdapter());
    }

    public void setAlbum(AlbumInfo album) {
        // The album that pick mode adds to the tapped folder; if it is null, a click in pick mode
        // does nothing.
        this.album = album;
    }

    @Override
    public void onSkinChanged() {

    }
}
