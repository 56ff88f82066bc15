/*
 * Drives a local-library search screen. It shows a prompt until the search box is opened; then, as
 * the user types, it runs a chained search over songs, artists and albums on the device and lists
 * up to three matches per section, with a More link to the full list. Each accepted text change
 * waits 100 ms and then sends message 0 to taskHandler, which starts a worker thread for the song
 * step. Each step posts its UI updates and then the next step's request back through that same
 * main-looper handler, ending with an album-art pass for the shown rows. resultHandler counts
 * finished steps and refreshes the empty-state text once all three have reported. Workers write
 * the three result lists, which the More links, art pass and empty check read, while the static
 * pinyinCache holds the sort keys used by the three comparators.
 */
package com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.search.LocalMusicSearchAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.TextLengthUtils;
import com.galsaza.utils.sort.StringCompareUtil;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.view.custom_view.ClearEditText;
import com.galsaza.view.dlg.LoadingDialog2;
import com.galsaza.view.dlg.ToastDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.AlbumArtResolver;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.LocalMusicQuery;
import org.lanvalia.mediaserver.MusicSplitPageItem;

/**
 * Builds on FragTabLocBase, whose inherited rootView, track list, option switches, options dialog
 * and updateEmptyState(boolean) this class calls. Each section has one page item, one adapter and
 * one list view, and these are reused across searches.
 */
public class FragNewNormalLocalPhoneMusicMainSearch extends FragTabLocBase {
    private Button backButton;
    private Button searchButton;
    private TextView titleView;
    private Button moreButton = null;
    protected TextView emptyView = null;
    private View headerView;
    private Resources resources = null;
    private RelativeLayout searchToastLayout;
    private TextView searchMsgView;
    private TextView searchMsgSubView;
    private ImageView searchImageView;
    private int position = 0;
    /**
     * Result lists per section, written by the worker search steps. Each ends up holding only the
     * matches, while the adapters get at most the first three. They are null until the first
     * search.
     */
    private List<AlbumInfo> songResults = null;
    private List<AlbumInfo> artistResults = null;
    private List<AlbumInfo> albumResults = null;
    private LocalMusicSearchAdapter songAdapter;
    private LocalMusicSearchAdapter artistAdapter;
    private LocalMusicSearchAdapter albumAdapter;
    private TextView songMoreView;
    private TextView artistMoreView;
    private TextView albumMoreView;
    /**
     * Results area, shown together with the search bar by openSearch and hidden again by
     * closeSearch.
     */
    private ViewGroup contentGroup = null;
    /**
     * Query descriptors for the three sections, built in onActivityCreated; their classify code
     * tells cachePinyin which field to key.
     */
    private MusicSplitPageItem songPageItem;
    private MusicSplitPageItem artistPageItem;
    private MusicSplitPageItem albumPageItem;
    private CharacterSorter characterSorter;
    private ClearEditText searchInputEdit;
    private RelativeLayout searchContainer;
    private Button searchBackButton;
    private TextView cancelView;
    private ListView songListView;
    private ListView artistListView;
    private ListView albumListView;
    /**
     * Prompt-side content, hidden while the search bar is open and while a search runs, and shown
     * again by closeSearch.
     */
    private RelativeLayout contentLayout;
    /**
     * When set before the view is built, refreshContent opens the search bar at once and Cancel
     * leaves the page instead of returning to the prompt.
     */
    private boolean searchOpened;
    private RelativeLayout searchBoxLayout;
    /**
     * Set by closeSearch so that clearing the box fires neither the empty-key toast nor a search;
     * openSearch resets it.
     */
    private boolean suppressTextWatch = false;
    /**
     * Read only by exitPage to choose between returning to the pager's browse view and popping the
     * back stack.
     */
    private boolean fromMusicPager = false;
    /**
     * Busy flags, set when a step's worker starts; a text change is ignored while any of them is
     * true.
     */
    private boolean songSearching;
    private boolean artistSearching;
    private boolean albumSearching;

    public void setFromMusicPager(boolean fromMusicPager) {
        this.fromMusicPager = fromMusicPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by assignSortLetters to turn song titles into sort strings.
        characterSorter = CharacterSorter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout only once and reuses a kept rootView, but views are looked up and
        // listeners bound again on every call.
        if (rootView == null)
            rootView = inflater
                    .inflate(
                            R.layout.frag_new_normal_local_music_search, null);
        initViews();
        bindListeners();
        // Runs after initViews so the theme colours replace the plain prompt texts set there, and
        // reopens the search bar if searchOpened was set.
        refreshContent();
        return rootView;
    }

    /**
     * Builds the three query descriptors once the activity exists; a search uses them only after
     * text is typed. The song descriptor takes the current track count from LocalMusicQuery where
     * the artist and album ones take 50, and the last argument is the classify code that
     * cachePinyin reads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // classify: 2 = title, 0 = artist, 1 = album
        songPageItem = new MusicSplitPageItem(
                true, LocalMusicQuery.countAudioTracks(), 1, 2
        );
        artistPageItem = new MusicSplitPageItem(
                true, 50, 1, 0
        );
        albumPageItem = new MusicSplitPageItem(
                true, 50, 1, 1
        );
    }

    /**
     * Looks up every view and sets its localized texts; the empty-result text starts hidden.
     */
    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        songAdapter = new LocalMusicSearchAdapter(getActivity());
        artistAdapter = new LocalMusicSearchAdapter(getActivity());
        albumAdapter = new LocalMusicSearchAdapter(getActivity());

        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.relayout1);
        searchButton = (Button) rootView.findViewById(R.id.vearch_btn);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
        searchToastLayout = (RelativeLayout) rootView
                .findViewById(R.id.vsearch_Toast);
        searchMsgView = (TextView) rootView
                .findViewById(R.id.vsearch_msg);
        searchMsgSubView = (TextView) rootView
                .findViewById(R.id.vsearch_msg_2);
        searchImageView = (ImageView) rootView
                .findViewById(R.id.vsearch_img);
        emptyView = (TextView) rootView
                .findViewById(R.id.emtpy_textview);
        songHeaderView = (TextView) rootView.findViewById(R.id.search_song_header);
        artistHeaderView = (TextView) rootView.findViewById(R.id.search_artist_header);
        searchAlbumHeader = (TextView) rootView.findViewById(R.id.search_album_header);
        songMoreView = (TextView) rootView.findViewById(R.id.tv_song_more);
        artistMoreView = (TextView) rootView.findViewById(R.id.tv_artist_more);
        albumMoreView = (TextView) rootView.findViewById(R.id.tv_album_more);
        String findMessage = SkinStrings.getString(
                "search_Find_your_favorite_music");
        String searchHint = SkinStrings.getString(
                "search_Search_for_songs__artists_and_albums");
        contentGroup = (ViewGroup) rootView.findViewById(R.id.line_content);
        songListView = (ListView) rootView.findViewById(R.id.list_view_song);
        artistListView = (ListView) rootView.findViewById(R.id.list_view_artist);
        albumListView = (ListView) rootView.findViewById(R.id.list_view_album);

        // Interim two-line prompt with a grey hint; applyTheme rewrites both lines in theme
        // colours.
        searchMsgView.setText(Html.fromHtml(String.format("%s <br> %s", findMessage, "<font color=#999999>" + searchHint + "</font>")));
        searchToastLayout.setVisibility(View.VISIBLE);
        searchBoxLayout = rootView.findViewById(R.id.vsearch_box);

        titleView.setText(SkinStrings.getString(
                "search_Search"));

        initPageView(rootView);

        setEmptyText(rootView, SkinStrings.getString("search_No_search_result"));
        updateEmptyState(false);

        searchButton.setText(SkinStrings.getString(
                "search_Search"));
        songHeaderView
                .setText(SkinStrings.getString("search_Song"));
        artistHeaderView.setText(
                SkinStrings.getString("search_Artist"));
        searchAlbumHeader.setText(
                SkinStrings.getString("search_Album"));
        songMoreView.setText(
                SkinStrings.getString("search_More") + " >");
        artistMoreView.setText(
                SkinStrings.getString("search_More") + " >");
        albumMoreView.setText(
                SkinStrings.getString("search_More") + " >");

        // Runs last because bindListeners needs the search bar views it looks up.
        initSearchViews();
    }

    /**
     * Prepares the search bar; the field itself stays visible while its container is shown or
     * hidden.
     */
    private void initSearchViews() {
        searchContainer = rootView.findViewById(R.id.rl_search_container);
        searchBackButton = (Button) rootView.findViewById(R.id.btn_back);
        cancelView = rootView.findViewById(R.id.tv_cancel);
        searchInputEdit = rootView.findViewById(R.id.et_input);
        searchInputEdit.setVisibility(View.VISIBLE);
        searchInputEdit.setHint(
                SkinStrings.getString("search_Search"));
        cancelView.setText(
                SkinStrings.getString("setting_Cancel"));
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        cancelView.setOnClickListener(this::onCancelClicked);
        searchBoxLayout.setOnClickListener(this::onSearchBoxClicked);
        songMoreView.setOnClickListener(this::onSongMoreClicked);
        artistMoreView.setOnClickListener(this::onArtistMoreClicked);
        albumMoreView.setOnClickListener(this::onAlbumMoreClicked);
        searchBackButton.setOnClickListener(this::onCloseSearchClicked);
        searchInputEdit.setOnEditorActionListener(this::onEditorAction);
        searchInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Starts a search on each edit unless closeSearch is clearing the box. Empty, blank or
            // over-long input only shows a toast and leaves the old results on screen.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressTextWatch) {
                    return;
                }
                String keyWords = s.toString();
                if (keyWords == null || keyWords.trim().length() == 0) {
                    ToastDialog.show(
                            SkinStrings.getString("search_Please_enter_a_key"));
                    return;
                } else if (!TextLengthUtils.isValidLength(keyWords)) {
                    ToastDialog.show(
                            SkinStrings.getString("mymusic_The_length_of_name_is_too_long"));
                    return;
                } else {
                    // A change made while any step is busy is dropped rather than queued; each
                    // step reads the box text when it starts, so a running chain may still pick up
                    // newer text.
                    boolean busy = songSearching || artistSearching || albumSearching;
                    if (!busy) {
                        startDelayedSearch();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onBackClicked(View view) {
        exitPage();
    }

    /**
     * When the page was opened straight into search mode, Cancel leaves it; otherwise it only goes
     * back to the prompt.
     */
    private void onCancelClicked(View view) {
        if (searchOpened) {
            exitPage();
        } else {
            closeSearch();
        }
    }

    private void onSearchBoxClicked(View view) {
        openSearch();
    }

    /**
     * Search types passed on here are 0 for songs, 1 for artists and 2 for albums. The list page
     * gets songResults, which holds every match, not just the three shown.
     */
    private void onSongMoreClicked(View view) {
        hideKeyboard();
        FragNormalLocalMusicSearchListByType f = new FragNormalLocalMusicSearchListByType();
        f.setSearchType(0);
        f.setResultList(songResults);
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
        FragmentSwitcher.hideFragment(getActivity(), FragNewNormalLocalPhoneMusicMainSearch.this);
    }

    private void onArtistMoreClicked(View view) {
        hideKeyboard();
        FragNormalLocalMusicSearchListByType f = new FragNormalLocalMusicSearchListByType();
        f.setSearchType(1);
        f.setResultList(artistResults);
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
        FragmentSwitcher.hideFragment(getActivity(), FragNewNormalLocalPhoneMusicMainSearch.this);
    }

    private void onAlbumMoreClicked(View view) {
        hideKeyboard();
        FragNormalLocalMusicSearchListByType f = new FragNormalLocalMusicSearchListByType();
        f.setSearchType(2);
        f.setResultList(albumResults);
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
        FragmentSwitcher.hideFragment(getActivity(), FragNewNormalLocalPhoneMusicMainSearch.this);
    }

    private void onCloseSearchClicked(View view) {
        searchContainer.setVisibility(View.GONE);
    }

    /**
     * Send, Next and Done close the keyboard; returning false leaves the editor's default handling
     * in place.
     */
    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_SEND || i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }
        return false;
    }

    public void setSearchOpened(boolean searchOpened) {
        this.searchOpened = searchOpened;
    }

    /**
     * Switches from the prompt to the search bar and results area and marks loading complete, then
     * focuses the field and shows the keyboard.
     */
    private void openSearch() {
        suppressTextWatch = false;
        searchContainer.setVisibility(View.VISIBLE);
        contentGroup.setVisibility(View.VISIBLE);
        searchToastLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        setLoadComplete(true);
        searchInputEdit.setFocusableInTouchMode(true);
        searchInputEdit.requestFocus();
        showKeyboard();
    }

    private void closeSearch() {
        // Must come before setText so the cleared text neither shows the empty-key toast nor
        // starts a search; it stays set until openSearch.
        suppressTextWatch = true;
        searchInputEdit.setText("");
        clearResults();
        hideKeyboard();
        searchInputEdit.clearFocus();
        searchContainer.setVisibility(View.GONE);
        contentGroup.setVisibility(View.GONE);
        searchToastLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        setLoadComplete(true);
    }

    /**
     * Hides the keyboard first, then leaves the page in the way chosen by fromMusicPager.
     */
    private void exitPage() {
        hideKeyboard();
        if (fromMusicPager) {
            // If the page came from the pager but the activity is of another type, nothing happens
            // beyond hiding the keyboard.
            if (getActivity() instanceof MusicContentPagersActivity) {
                ((MusicContentPagersActivity) getActivity()).showBrowse(true);
            }
        } else {
            FragmentSwitcher.popBackStack(getActivity());
        }
    }

    private void showKeyboard() {
        // A one-shot Timer asks the input method to show the keyboard 300 ms after focus is
        // requested. It cancels itself on its first run, which ends the timer thread after that
        // one call.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) (searchInputEdit
                        .getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(searchInputEdit,
                        InputMethodManager.SHOW_FORCED);
            }
        }, 300);
    }

    private void hideKeyboard() {
        // Hides the keyboard for whatever has focus in the window, using the decor view's token;
        // the fragment must be attached for getActivity to be usable.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(this.getActivity().getWindow()
                    .getDecorView()
                    .getWindowToken(), 0);
    }

    /**
     * Empties the three result lists in place, detaches the adapters and hides each section.
     * Clearing in place also empties an adapter's list when it is the same object, which happens
     * when a section had three or fewer matches. Any exception is printed and swallowed.
     */
    private void clearResults() {
        try {
            if (songResults != null) {
                songResults.clear();
            }
            if (artistResults != null) {
                artistResults.clear();
            }
            if (albumResults != null) {
                albumResults.clear();
            }
            if (songListView != null) {
                rootView.findViewById(R.id.rl_song_more).setVisibility(View.GONE);
                songListView.setAdapter(null);
            }
            if (artistListView != null) {
                rootView.findViewById(R.id.rl_artist_more).setVisibility(View.GONE);
                artistListView.setAdapter(null);
            }
            if (albumListView != null) {
                rootView.findViewById(R.id.rl_album_more).setVisibility(View.GONE);
                albumListView.setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshContent() {
        applyTheme();
        if (searchOpened) {
            openSearch();
        }
    }

    /**
     * Colours the section headers and More links, rewrites the two prompt lines as HTML font tags
     * in theme colours, and tints the search icon with the secondary colour; a missing drawable
     * leaves the icon unchanged.
     */
    protected void applyTheme() {
        songHeaderView.setTextColor(ThemeColors.colorPrimary);
        artistHeaderView.setTextColor(ThemeColors.colorPrimary);
        searchAlbumHeader.setTextColor(ThemeColors.colorPrimary);
        songMoreView.setTextColor(ThemeColors.colorPrimary);
        artistMoreView.setTextColor(ThemeColors.colorPrimary);
        albumMoreView.setTextColor(ThemeColors.colorPrimary);

        String colorPrimary = ColorUtils.toHtmlColor(ThemeColors.colorOverlay);
        String colorSecondary = ColorUtils.toHtmlColor(ThemeColors.colorSecondary);
        String findMessage = SkinStrings.getString("search_Find_your_favorite_music");
        String searchHint = SkinStrings.getString("search_Search_for_") +
                SkinStrings.getString("search_songs__artists_and_albums");
        searchMsgView.setText(Html.fromHtml("<font color=" + colorPrimary + ">" + findMessage + "</font>"));
        searchMsgSubView.setText(Html.fromHtml("<font color=" + colorSecondary + ">" + searchHint + "</font>"));

        int width = ThemeColors.colorSecondary;
        Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_available_search_an");
        if (drawable != null) {
            Drawable dDrawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, width);
            if (dDrawable != null)
                searchImageView.setImageDrawable(dDrawable);
        }
    }

    /**
     * Each task's run is synchronized on the task, and the three search methods also lock the
     * fragment, so only one search step runs at a time even if threads overlap.
     */
    private Runnable songSearchTask = new Runnable() {
        @Override
        public synchronized void run() {
            searchSongs();
        }
    };
    private Runnable artistSearchTask = new Runnable() {
        @Override
        public synchronized void run() {
            searchArtists();
        }
    };
    private Runnable albumSearchTask = new Runnable() {
        @Override
        public synchronized void run() {
            searchAlbums();
        }
    };
    private Runnable artLoadTask = new Runnable() {
        @Override
        public synchronized void run() {
            loadAlbumArts();
        }
    };

    // Runs each search step on its own worker thread
    private Handler taskHandler = new Handler(Looper.getMainLooper()) {
        // The handler runs on the main looper. Codes 0 to 3 start the song, artist, album and
        // album-art steps, and Runnables the workers post here run on the main thread in the order
        // posted.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    new Thread(songSearchTask).start();
                    break;
                case 1:
                    new Thread(artistSearchTask).start();
                    break;
                case 2:
                    new Thread(albumSearchTask).start();
                    break;
                case 3:
                    new Thread(artLoadTask).start();
                    break;
            }
        }
    };

    // msg.what carries the visibility value to apply
    private Handler visibilityHandler = new Handler() {
        // Bound to the looper of the thread that builds the fragment, so worker steps hide
        // contentLayout by sending View.GONE as the message code.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            contentLayout.setVisibility(msg.what);
        }
    };

    /**
     * Section titles, coloured with the primary theme colour in applyTheme.
     */
    private TextView songHeaderView;
    private TextView artistHeaderView;
    private TextView searchAlbumHeader;

    /**
     * Reports received since the last empty-state refresh; all three must be nonzero before the
     * refresh runs, after which they reset to zero.
     */
    private int songLoadCount;
    private int artistLoadCount;
    private int albumLoadCount = 0;

    // Shows each section once its search finished; refreshes the empty state after all three
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        // arg1 is the section's visibility and arg2 its full match count. The More link shows only
        // above three: 5 matches give three rows and More, 3 matches give three rows without it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    songLoadCount++;
                    rootView.findViewById(R.id.rl_song_more).setVisibility(msg.arg1);
                    songMoreView.setVisibility(msg.arg2 > 3 ? View.VISIBLE : View.GONE);
                    break;
                case 1:
                    artistLoadCount++;
                    rootView.findViewById(R.id.rl_artist_more).setVisibility(msg.arg1);
                    artistMoreView.setVisibility(msg.arg2 > 3 ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    albumLoadCount++;
                    rootView.findViewById(R.id.rl_album_more).setVisibility(msg.arg1);
                    albumMoreView.setVisibility(msg.arg2 > 3 ? View.VISIBLE : View.GONE);
                    break;
            }
            // Only nonzero matters, so a section reporting twice before the others still counts
            // once toward this check.
            if (songLoadCount > 0 && artistLoadCount > 0 && albumLoadCount > 0) {
                scheduleEmptyUpdate();
                songLoadCount = 0;
                artistLoadCount = 0;
                albumLoadCount = 0;
            }
        }
    };

    /**
     * Hides the body and content, drops every pending message and Runnable on taskHandler,
     * including chained steps still queued from an earlier search, and schedules the song step 100
     * ms later. Two keystrokes 60 ms apart therefore start one search, which reads the text
     * present when it runs.
     */
    private void startDelayedSearch() {
        rootView.findViewById(R.id.vbody).setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
            taskHandler.postDelayed(
                    () -> requestSongSearch(),
                    100);
        }
    }

    private void requestSongSearch() {
        taskHandler.sendEmptyMessage(0);
    }

    /**
     * Song step, on a worker thread. It loads every track, caches their sort keys, sorts by them
     * and keeps titles containing the typed text, ignoring case. It then tags sort letters, hands
     * at most three matches to the adapter and chains the artist step.
     */
    private synchronized void searchSongs() {
        songSearching = true;
        visibilityHandler.sendEmptyMessage(View.GONE);
        // The query runs again on every search; nothing from an earlier search is reused.
        Collection<AlbumInfo> list = LocalMusicQuery.queryMusicSplitPage(songPageItem);
        if (list != null) {
            songResults = new ArrayList<>();
            songResults.addAll(list);
            // Keys must be cached before sorting so the comparator can find them.
            cachePinyin(songPageItem, list);
        }
        // The factory is protected and may be overridden; a null comparator leaves the query order
        // unchanged.
        Comparator<AlbumInfo> c = createSongComparator();
        if (c != null) {
            Collections.sort(songResults, c);
        }
        List<AlbumInfo> results = new ArrayList<>();
        String key = searchInputEdit.getText().toString();
        // An empty key or an empty track list leaves no matches. Example: key "lo" is found in
        // "Hello" at index 2, so that item is kept; "Bye" gives -1 and is skipped.
        if (!TextUtils.isEmpty(key) && songResults.size() > 0) {
            for (AlbumInfo item : songResults) {
                if (TextUtils.isEmpty(item.getTitle())) {
                    continue;
                }
                int idx = item.getTitle().toLowerCase().indexOf(key.toLowerCase());
                if (idx == -1) {
                    continue;
                }
                results.add(item);
            }
        }

        songAdapter.setSearchType(0);
        // From here songResults holds only the tagged matches, so More and the art pass see the
        // filtered items.
        final List<AlbumInfo> sortedResults = assignSortLetters(results);
        songResults = sortedResults;
        // Runs on the main thread. With more than three matches the adapter gets a copy of the
        // first three, otherwise the matched list itself.
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                songAdapter.setResultList(sortedResults.size() > 3 ? new ArrayList<>(sortedResults.subList(0, 3)) : sortedResults);
                songAdapter.setShowMore(false);
            }
        });

        // Reports the finished step to resultHandler with the section's visibility and match
        // count.
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = sortedResults.size() > 0 ? View.VISIBLE : View.GONE;
        msg.arg2 = sortedResults.size();
        resultHandler.sendMessage(msg);
        // Attaches the row listeners on the worker; the list view gets the adapter in the next
        // posted Runnable.
        bindAdapter(songAdapter);
        // Runs after the setResultList Runnable above because both go through the same handler in
        // order; the busy flag clears only once the list shows the new data.
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                songListView.setAdapter(songAdapter);
                songAdapter.notifyDataSetChanged();
                songSearching = false;
            }
        });
        // Queued behind the UI updates, so the artist step starts only once the song section is
        // bound.
        taskHandler.post(
                () -> requestArtistSearch());
    }

    private void requestArtistSearch() {
        taskHandler.sendEmptyMessage(1);
    }

    /**
     * Artist step, built like the song step but matching the artist field and assigning no sort
     * letters. artistResults briefly holds the whole sorted list before the matches replace it.
     */
    private synchronized void searchArtists() {
        artistSearching = true;
        visibilityHandler.sendEmptyMessage(View.GONE);
        Collection<AlbumInfo> list = LocalMusicQuery.queryMusicSplitPage(artistPageItem);
        List<AlbumInfo> results = new ArrayList<>();
        if (list != null) {
            results.addAll(list);
            cachePinyin(artistPageItem, list);
        }
        Comparator<AlbumInfo> c = createArtistComparator();
        if (c != null) {
            Collections.sort(results, c);
        }
        this.artistResults = results;
        List<AlbumInfo> matched = new ArrayList<>();
        String key = searchInputEdit.getText().toString();
        // Case-insensitive substring match on the artist; items with an empty artist never match.
        if (!TextUtils.isEmpty(key) && artistResults.size() > 0) {
            for (AlbumInfo item : artistResults) {
                if (TextUtils.isEmpty(item.getArtist())) {
                    continue;
                }
                int idx = item.getArtist().toLowerCase().indexOf(key.toLowerCase());
                if (idx == -1) {
                    continue;
                }
                matched.add(item);
            }
        }
        this.artistResults = matched;

        artistAdapter.setSearchType(1);
        // matched is never reassigned, so these main-thread Runnables can capture it.
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                artistAdapter.setResultList(matched.size() > 3 ? new ArrayList<>(matched.subList(0, 3)) : matched);
                artistAdapter.setShowMore(false);
            }
        });

        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = matched.size() > 0 ? View.VISIBLE : View.GONE;
        msg.arg2 = matched.size();
        resultHandler.sendMessage(msg);
        bindAdapter(artistAdapter);
        // The list is bound before the album step is requested, in posting order.
        taskHandler.post(
                () -> showArtistResults());
        taskHandler.post(
                () -> requestAlbumSearch());
    }

    /**
     * Clears the artist busy flag only after the adapter is set on the list.
     */
    private void showArtistResults() {
        artistListView.setAdapter(artistAdapter);
        artistAdapter.notifyDataSetChanged();
        artistSearching = false;
    }

    private void requestAlbumSearch() {
        taskHandler.sendEmptyMessage(2);
    }

    /**
     * Album step: resets the page to 1, queries, sorts by cached album sort keys and keeps albums
     * containing the text, then binds the list and schedules the art pass 100 ms later.
     */
    private synchronized void searchAlbums() {
        albumSearching = true;
        visibilityHandler.sendEmptyMessage(View.GONE);
        albumPageItem.page = 1;
        Collection<AlbumInfo> list = LocalMusicQuery.queryMusicSplitPage(albumPageItem);
        List<AlbumInfo> results = new ArrayList<>();
        if (list != null) {
            results.addAll(list);
            cachePinyin(albumPageItem, list);
        }
        Comparator<AlbumInfo> c = createAlbumComparator();
        if (c != null) {
            Collections.sort(results, c);
        }
        this.albumResults = results;
        if (list != null && list.size() > 0) {
            albumPageItem.page++;
        }
        List<AlbumInfo> matched = new ArrayList<>();
        String key = searchInputEdit.getText().toString();
        // Case-insensitive substring match on the album name; items with an empty album never
        // match.
        if (!TextUtils.isEmpty(key) && albumResults.size() > 0) {
            for (AlbumInfo item : albumResults) {
                if (TextUtils.isEmpty(item.getAlbum())) {
                    continue;
                }
                int idx = item.getAlbum().toLowerCase().indexOf(key.toLowerCase());
                if (idx == -1) {
                    continue;
                }
                matched.add(item);
            }
        }
        this.albumResults = matched;

        albumAdapter.setSearchType(2);
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                albumAdapter.setResultList(matched.size() > 3 ? new ArrayList<>(matched.subList(0, 3)) : matched);
                albumAdapter.setShowMore(false);
            }
        });

        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = matched.size() > 0 ? View.VISIBLE : View.GONE;
        msg.arg2 = matched.size();
        resultHandler.sendMessage(msg);
        bindAdapter(albumAdapter);
        // Unlike the other two flags, this one is cleared on the worker, before showAlbumResults
        // runs on the main thread.
        albumSearching = false;
        taskHandler.post(
                () -> showAlbumResults());
        // The art pass waits 100 ms and then runs on its own worker.
        taskHandler.postDelayed(
                () -> requestArtLoading(), 100);
    }

    private void showAlbumResults() {
        albumListView.setAdapter(albumAdapter);
        albumAdapter.notifyDataSetChanged();
    }

    private void requestArtLoading() {
        taskHandler.sendEmptyMessage(3);
    }

    /**
     * Art pass, on a worker thread: resolves album art URIs for at most the first three items of
     * each section, the rows the adapters show, then posts a redraw for each section that had
     * results. An adapter's three-item copy holds references to the same AlbumInfo objects, so
     * setting albumArtURI here changes what those rows draw.
     */
    private void loadAlbumArts() {
        if (songResults != null && songResults.size() > 0) {
            List<AlbumInfo> results = songResults.size() > 3 ?
                    new ArrayList<>(songResults.subList(0, 3)) : songResults;
            int count = results.size();
            for (int i = 0; i < count; i++) {
                // This size check and getItemAt guard against the list shrinking meanwhile, for
                // example when clearResults empties it on the main thread.
                if (i < songResults.size()) {
                    AlbumInfo item = getItemAt(songResults, i);
                    if (item == null) {
                        continue;
                    }
                    item.albumArtURI = AlbumArtResolver.resolveAlbumArtUri(item);
                }
            }
            taskHandler.post(
                    () -> refreshSongList());
        }
        if (artistResults != null && artistResults.size() > 0) {
            List<AlbumInfo> results = artistResults.size() > 3 ?
                    new ArrayList<>(artistResults.subList(0, 3)) : artistResults;
            int count = results.size();
            for (int i = 0; i < count; i++) {
                if (i < artistResults.size()) {
                    AlbumInfo item = getItemAt(artistResults, i);
                    if (item == null) {
                        continue;
                    }
                    item.albumArtURI = AlbumArtResolver.resolveAlbumArtUri(item);
                }
            }
            taskHandler.post(
                    () -> refreshArtistList());
        }
        if (albumResults != null && albumResults.size() > 0) {
            List<AlbumInfo> results = albumResults.size() > 3 ?
                    new ArrayList<>(albumResults.subList(0, 3)) : albumResults;
            int count = results.size();
            for (int i = 0; i < count; i++) {
                if (i < albumResults.size()) {
                    AlbumInfo item = getItemAt(albumResults, i);
                    if (item == null) {
                        continue;
                    }
                    item.albumArtURI = AlbumArtResolver.resolveAlbumArtUri(item);
                }
            }
            taskHandler.post(
                    () -> refreshAlbumList());
        }
    }

    /**
     * Returns null instead of throwing when the index is out of range or the read fails, so the
     * caller skips that row.
     */
    private AlbumInfo getItemAt(List<AlbumInfo> list, int idx) {
        try {
            return list.get(idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void refreshSongList() {
        songAdapter.notifyDataSetChanged();
    }

    private void refreshArtistList() {
        artistAdapter.notifyDataSetChanged();
    }

    private void refreshAlbumList() {
        albumAdapter.notifyDataSetChanged();
    }

    /**
     * Plays the given list from positon as a local-music source with an empty search URL, then
     * shows the activity's centre menu; the cast requires the host to be
     * MusicContentPagersActivity.
     */
    protected void playResults(int positon, List<AlbumInfo> list) {
        hideKeyboard();
        SourceItemBase sourceItemBase = new SourceItemBase();
        sourceItemBase.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        sourceItemBase.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        sourceItemBase.SearchUrl = "";
        sourceItemBase.isRadio = false;
        PlaybackService.playList(sourceItemBase, list, positon, new Object[0]);
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(
                true);
    }

    /**
     * Loads the tapped list into the base class's track list, then opens the options dialog with
     * option 0 off. Option 6 is enabled only for a known artist and option 7 only for a known
     * album.
     */
    public void showResultDetail(int position, List<AlbumInfo> resultsList) {
        hideKeyboard();
        showTrackList(resultsList, position);
        setOptionEnabled(0, false);
        refreshAddVisibility();
        AlbumInfo item = resultsList.get(position);
        // An artist counts as unknown when it is null, blank or "<unknown>" in any case; for
        // example "<Unknown>" upper-cases to the tag and disables option 6.
        if (item.artist == null || item.artist.toUpperCase().equals("<UNKNOWN>") || item.artist.trim().length() == 0) {
            setOptionEnabled(6, false);
        } else {
            setOptionEnabled(6, true);
        }
        if (item.album == null || item.album.toUpperCase().equals("<UNKNOWN>") || item.album.trim().length() == 0) {
            setOptionEnabled(7, false);
        } else {
            setOptionEnabled(7, true);
        }
        showOptionsDialog(songListView);
    }

    /**
     * Routes the adapter's action and row taps to this fragment; a null adapter is ignored.
     */
    private void bindAdapter(LocalMusicSearchAdapter adapter) {
        if (adapter == null) {
            return;
        }
        adapter.setOnMoreClickListener((index, action, results) -> onResultAction(index, action, results));
        adapter.setOnItemClickListener((position, results) -> onResultClicked(position, results));
    }

    /**
     * Action 0 shows a loading dialog and plays the list from index, 1 opens artist details by
     * artist name, 2 opens album details by the album field, and any other code does nothing.
     */
    private void onResultAction(int index, int action, List<AlbumInfo> results) {
        hideKeyboard();
        if (action == 0) {
            new LoadingDialog2(getActivity()).show();
            playResults(index, results);
        } else if (action == 1) {
            FragNormalLocalMusicArtistDetails f = new FragNormalLocalMusicArtistDetails();
            AlbumInfo alub = results.get(index);
            String arster = alub.artist;
            f.setArtistName(arster);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
            FragmentSwitcher.hideFragment(getActivity(), FragNewNormalLocalPhoneMusicMainSearch.this);
        } else if (action == 2) {
            FragNormalLocalMusicAlbumDetails f = new FragNormalLocalMusicAlbumDetails();
            f.setAlbumKey(results.get(index).album);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
            FragmentSwitcher.hideFragment(getActivity(), FragNewNormalLocalPhoneMusicMainSearch.this);
        }
    }

    private void onResultClicked(int position, List<AlbumInfo> results) {
        showResultDetail(position, results);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            MessageMenuType type = msg.getType();
            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            }
        }
    }

    protected Comparator<AlbumInfo> createSongComparator() {
        Comparator<AlbumInfo> c = (o1, o2) -> compareSongs(o1, o2);
        return c;
    }

    /**
     * When both titles have a cached key, compares the keys ignoring case; if either is missing,
     * falls back to StringCompareUtil on the raw titles. Two items compare equal when either is
     * null.
     */
    private static int compareSongs(AlbumInfo o1, AlbumInfo o2) {
        if (o1 != null && o2 != null) {
            String pinyin1 = pinyinCache.get(o1.title);
            String pinyin2 = pinyinCache.get(o2.title);
            return pinyin1 == null || pinyin2 == null ?
                    StringCompareUtil.compare(o1.title, o2.title) : pinyin1.compareToIgnoreCase(pinyin2);
        }
        return 0;
    }

    protected Comparator<AlbumInfo> createAlbumComparator() {
        Comparator<AlbumInfo> c = (o1, o2) -> compareAlbums(o1, o2);
        return c;
    }

    /**
     * Same rule as compareSongs, applied to the album field.
     */
    private static int compareAlbums(AlbumInfo o1, AlbumInfo o2) {
        if (o1 != null && o2 != null) {
            String pinyin1 = pinyinCache.get(o1.album);
            String pinyin2 = pinyinCache.get(o2.album);
            return pinyin1 == null || pinyin2 == null ?
                    StringCompareUtil.compare(o1.album, o2.album) : pinyin1.compareToIgnoreCase(pinyin2);
        }
        return 0;
    }

    protected Comparator<AlbumInfo> createArtistComparator() {
        Comparator<AlbumInfo> c = (o1, o2) -> compareArtists(o1, o2);
        return c;
    }

    /**
     * Same rule as compareSongs, applied to the artist field.
     */
    private static int compareArtists(AlbumInfo o1, AlbumInfo o2) {
        if (o1 != null && o2 != null) {
            String pinyin1 = pinyinCache.get(o1.artist);
            String pinyin2 = pinyinCache.get(o2.artist);
            return pinyin1 == null || pinyin2 == null ?
                    StringCompareUtil.compare(o1.artist, o2.artist) : pinyin1.compareToIgnoreCase(pinyin2);
        }
        return 0;
    }

    /**
     * Sort-key cache shared by every instance and by all three sections, keyed by the raw title,
     * artist or album string. It is synchronized because worker threads fill it while comparators
     * read it, and nothing in this class removes entries.
     */
    public static final Map<String, String> pinyinCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Looks each string up in memory, then in SortKeyCache, and only then computes a key with
     * SortKeyUtil, storing it in both caches. A null key is not stored, so that string is tried
     * again on the next search.
     */
    private void cachePinyin(MusicSplitPageItem MusicSplitPageItem, Collection<AlbumInfo> list) {
        for (AlbumInfo item : list) {
            // A null page item skips every entry, so nothing is cached for that call.
            if (MusicSplitPageItem == null || item == null) {
                continue;
            }
            String str = null;
            // classify: 2 = title, 0 = artist, 1 = album
            if (MusicSplitPageItem.classify == 2) {
                str = item.title;
            } else if (MusicSplitPageItem.classify == 0) {
                str = item.artist;
            } else if (MusicSplitPageItem.classify == 1) {
                str = item.album;
            }
            if (str == null) {
                continue;
            }
            // Strings already cached, including duplicates within the same list, are skipped.
            if (!pinyinCache.containsKey(str)) {
                String keySort = SortKeyCache.getSortKey(str);
                if (keySort == null) {
                    keySort = SortKeyUtil.getSortKey(str, "");
                    if (keySort != null) {
                        SortKeyCache.putSortKey(str, keySort);
                    }
                }
                if (keySort != null) {
                    pinyinCache.put(str, keySort);
                }
            }
        }
    }

    /**
     * Tags each song with its title as display name and an index letter: the first character of
     * the title's sort string, upper-cased, if it is A to Z, otherwise "#". Example: a sort string
     * starting with "b" gives "B", while one starting with "7", or an empty one, gives "#". Items
     * are changed in place and returned in a new list, and null input returns null.
     */
    private List<AlbumInfo> assignSortLetters(List<AlbumInfo> temp) {
        if (temp == null)
            return null;

        String names = null;

        List<AlbumInfo> tempArray = new ArrayList<>();

        for (int i = 0; i < temp.size(); i++) {
            AlbumInfo item = temp.get(i);
            item.setName(temp.get(i).getTitle());
            names = characterSorter
                    .toSortString(temp.get(i).getTitle());
            String sideLetter = "";
            if (!StringUtils.isEmpty(names)) {
                sideLetter = names.substring(0, 1).toUpperCase();
            }
            if (sideLetter.matches("[A-Z]")) {
                item.setSortLatters(sideLetter.toUpperCase());
            } else {
                item.setSortLatters("#");
            }
            tempArray.add(item);
            names = null;
        }
        return tempArray;
    }

    /**
     * Moves the empty-state check onto the main thread through taskHandler; without the handler it
     * does nothing.
     */
    private void scheduleEmptyUpdate() {
        if (taskHandler == null) {
            return;
        }
        taskHandler.post(
                () -> updateEmptyState()
        );
    }

    /**
     * Shows the no-result text only when all three sections are null or empty and the search bar
     * is visible; for example, 0 songs and 2 artists keep it hidden.
     */
    private void updateEmptyState() {
        boolean empty =
                (((songResults == null || songResults.isEmpty()) &&
                        (artistResults == null || artistResults.isEmpty())) &&
                        (albumResults == null || albumResults.isEmpty()));
        if (empty && searchContainer != null && searchContainer.getVisibility() == View.VISIBLE) {
            updateEmptyState(true);
        } else {
            updateEmptyState(false);
        }
    }

}
