/*
 * Shows the songs of one local folder, or, when AppConfig.folderBrowseEnabled is set, one level of
 * a directory tree with subfolders listed before files. The caller sets the folder level and
 * folder info (which turns file ids into a quoted search key) before the fragment is shown.
 * onActivityCreated then builds a paging query item and starts a worker thread that runs the
 * query. Results are either grouped into folders or merged and sorted, stored in items, and handed
 * to the adapter on the handler's thread, after which album art URIs are resolved on another
 * thread and the list is redrawn. Tapping a folder entry pushes a new instance of this fragment
 * one level deeper, given the file ids of the loaded songs under that directory, while tapping a
 * file plays it through PlaybackService.
 */
package com.galsaza.view.pagesmsccontent.mymusic.phonemusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.localmusic.AlbumListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.localmusic.LocalMusicAlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.sort.StringCompareUtil;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.view.dlg.LoadingDialog2;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.AlbumArtResolver;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;

import config.AppConfig;
import config.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.LocalMusicQuery;
import org.lanvalia.mediaserver.MusicSplitPageItem;

public class FragLocalMusicFolderDetail extends FragTabLocBase
{
    private Resources resources = null;
    private Button backButton = null;
    private TextView titleText = null;
    private View emptyBox = null;
    private TextView emptyText = null;
    private RelativeLayout contentLayout = null;
    private AlbumListAdapter adapter = null;
    /**
     * Paging state for the query: created in onActivityCreated, and its page counter is advanced
     * after each non-empty result.
     */
    MusicSplitPageItem pageItem = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; every adapter and view update from the loader goes through it.
     */
    private Handler handler = new Handler();
    /**
     * Entry this screen was opened for; it is cast to LocalMusicAlbumInfo wherever its song count,
     * folder name or directory array is read.
     */
    private AlbumInfo folderInfo = null;
    /**
     * Quoted, comma-separated file ids built by setFolderInfo; stays empty when no ids are given.
     */
    private String searchKey = "";
    /**
     * Entries currently shown; in folder mode it holds one representative entry per subfolder,
     * followed by the files.
     */
    private List<AlbumInfo> items = new ArrayList();
    /**
     * Every song returned by the query so far, ungrouped, so that collectFileIdsInDir can still
     * find all songs of a subfolder after grouping has reduced them to one entry.
     */
    private List<AlbumInfo> allSongs = new ArrayList();
    private Button moreButton;
    TextView directoryText;
    View headerView;
    /**
     * Index into each song's currDirArr that this screen groups by; it starts at 1, and each
     * deeper screen is given one more.
     */
    int folderLevel = 1;

    /**
     * Maps a title, artist or album text to its sort key. It is static and synchronized because
     * all instances share it, and it is filled from loader threads while comparators read it.
     */
    public static final Map<String, String> sortKeyCache
            = java.util.Collections.synchronizedMap(new HashMap());

    public void setFolderLevel(int level){
        folderLevel = level;
    }

    /**
     * Each id is wrapped in single quotes and the ids are joined by commas, so ids 12 and 40 give
     * '12','40'. A null or empty list leaves the previous searchKey unchanged.
     */
    public void setFolderInfo(AlbumInfo albumInfo, List<String> fileIds){
        folderInfo = albumInfo;
        if ((fileIds != null) && (fileIds.size() > 0)) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < fileIds.size(); i++)
            {
                buffer.append('\'');
                buffer.append(fileIds.get(i));
                buffer.append('\'');

                if (i < fileIds.size() - 1){
                    buffer.append(',');
                }
            }
            searchKey = buffer.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The inflated view is kept across view recreation. When it is reused, it must first be
        // detached from its old parent, because Android refuses to add a view that already has
        // one. initViews still runs on every call, so a new adapter is created each time.
        if (this.rootView == null){
            this.rootView = inflater.inflate(R.layout.frag_local_phone_music_mian, null);
        }else {
            if (this.rootView.getParent() != null){
                ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            }
        }
        initViews();
        bindListeners();
        applyTheme();
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Song count of the opened folder, or zero when no folder info was set. It is passed to
        // the page item along with the search key.
        int songNum = 0;
        if (this.folderInfo != null){
            songNum = ((LocalMusicAlbumInfo) this.folderInfo).songNum;
        }
        this.pageItem = new MusicSplitPageItem(true, songNum, 1, 2);
        this.pageItem.searchKey = this.searchKey;
        // Both lists are replaced, so each activity creation starts from an empty result.
        this.items = new ArrayList();
        this.allSongs = new ArrayList();
        startLoading();
    }

    private void startLoading(){
        // Without a handler, no result could be delivered to the UI, so no load is started.
        if (this.handler == null){
            return;
        }
        // Posting defers the thread start until the current UI work finishes; the query itself
        // runs off the UI thread.
        this.handler.post(new Runnable()
        {
            public void run(){
                new Thread(FragLocalMusicFolderDetail.this.loadTask).start();
            }
        });
    }

    /**
     * Runs on a worker thread: it queries one page of songs, then hands the result either to
     * folder grouping or to the sorted merge, depending on AppConfig.folderBrowseEnabled.
     */
    final Runnable loadTask = new Runnable()
    {
        public void run(){
            FragLocalMusicFolderDetail.this.pageItem.shouldExecuteSearchKey = true;
            if (FragLocalMusicFolderDetail.this.pageItem == null){
                return;
            }
            Collection result = LocalMusicQuery.queryMusicSplitPage(FragLocalMusicFolderDetail.this.pageItem);
            if (AppConfig.folderBrowseEnabled){
                FragLocalMusicFolderDetail.this.applyFolderResult(result);
            }else{
                FragLocalMusicFolderDetail.this.applyResult(result);
            }
        }
    };

    // Groups songs by their directory at the current folder level; songs without a deeper directory are listed as files.
    private List<AlbumInfo> buildFolderList(Collection<AlbumInfo> collection){
        // The new page is copied into a fresh list, so later additions do not touch the caller's
        // collection.
        List songs = new ArrayList();
        songs.addAll(collection);

        // Every song is also kept ungrouped in allSongs for collectFileIdsInDir.
        allSongs.addAll(songs);
        Object entries = new ArrayList();
        // When items already has entries, that same list object is reused, so a later page adds to
        // the existing folder counts instead of starting over.
        if ((this.items != null) && (this.items.size() > 0)){
            entries = this.items;
        }
        if (songs.size() <= 0){
            return (List<AlbumInfo>)entries;
        }
        for (int i = 0; i < songs.size(); i++){
            AlbumInfo albumInfo = (AlbumInfo) songs.get(i);
            if (albumInfo == null){
                continue;
            }

            LocalMusicAlbumInfo localInfo = (LocalMusicAlbumInfo) albumInfo;
            String[] dirs = localInfo.currDirArr;
            // A song whose directory array reaches past the current level lives in a subfolder.
            // For example, with folderLevel 1 and dirs {a, b, c}, the song belongs to subfolder b.
            if ((dirs != null) && (dirs.length > this.folderLevel)){
                String dirName = dirs[this.folderLevel];

                boolean found = false;
                Object existing;
                // Linear search for an entry that already stands for the same subfolder; file
                // entries never match, because their arrays are too short to index folderLevel.
                for (int j = 0; j < ((List)entries).size(); j++){
                    existing = (AlbumInfo)((List)entries).get(j);
                    if (existing == null){
                        continue;
                    }
                    LocalMusicAlbumInfo existingInfo = (LocalMusicAlbumInfo)existing;
                    String[] existingDirs = existingInfo.currDirArr;
                    if ((existingDirs != null) && (existingDirs.length > this.folderLevel) && (TextUtils.equals(dirName, existingDirs[this.folderLevel]))){
                        // On a match, only the representative's count grows and this song is not
                        // listed.
                        existingInfo.songNum += 1;
                        found = true;
                        break;
                    }
                }
                if (!found){
                    // The first song seen in a subfolder becomes its representative and is marked
                    // as a folder. Two songs under b therefore give one entry whose songNum has
                    // grown by two.
                    localInfo.songNum += 1;
                    localInfo.isFolder = true;
                    ((List)entries).add(albumInfo);
                }
            }else{
                // Songs directly in the current directory are listed as files, one entry each.
                localInfo.songNum += 1;
                localInfo.isFolder = false;
                ((List)entries).add(albumInfo);
            }
        }
        return (List<AlbumInfo>)entries;
    }

    private void applyFolderResult(final Collection<AlbumInfo> collection){
        // The list returned may be items itself, which is cleared below; folders and files are
        // copied out of it first, so nothing is lost.
        final List entries = buildFolderList(collection);

        final List folders = new ArrayList();
        final List files = new ArrayList();
        if (entries != null){
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()){
                AlbumInfo albumInfo = (AlbumInfo)iterator.next();
                LocalMusicAlbumInfo localInfo = (LocalMusicAlbumInfo)albumInfo;
                if (localInfo.isFolder){
                    folders.add(albumInfo);
                }else {
                    files.add(albumInfo);
                }
            }
        }
        if (this.items != null){
            this.items.clear();
        }
        // Folders are placed before files. The play listener relies on this order when it turns a
        // list position into a song index.
        this.items.addAll(folders);
        this.items.addAll(files);
        // The page counter advances only when the query returned songs.
        if ((collection != null) && (collection.size() > 0)){
            MusicSplitPageItem currentPage = this.pageItem;
            currentPage.page += 1;
        }
        this.adapter.setLoading(false);
        // Adapter data, folder mode and the empty view are changed through the handler, because
        // this method runs on the loader thread.
        this.handler.post(new Runnable()
        {
            public void run(){
                List list = FragLocalMusicFolderDetail.this.items;

                FragLocalMusicFolderDetail.this.adapter.setPosition(0);
                FragLocalMusicFolderDetail.this.adapter.setData(list);
                FragLocalMusicFolderDetail.this.adapter.setFolderMode(true, FragLocalMusicFolderDetail.this.folderLevel);

                FragLocalMusicFolderDetail.this.adapter.notifyDataSetChanged();
                FragLocalMusicFolderDetail.this.adapter.setLoading(false);
                FragLocalMusicFolderDetail.this.pullRefreshLayout.loadmoreCompleted();
                FragLocalMusicFolderDetail.this.updateEmptyState(false);
            }
        });
        // Album art is resolved on a separate thread after the list is shown, and a second notify
        // then redraws the rows with their artwork.
        new Thread(new Runnable()
        {
            public void run(){
                for (int i = 0; i < FragLocalMusicFolderDetail.this.items.size(); i++){
                    FragLocalMusicFolderDetail.this.items.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(FragLocalMusicFolderDetail.this.items.get(i));
                }
                FragLocalMusicFolderDetail.this.handler.post(new Runnable()
                {
                    public void run(){
                        FragLocalMusicFolderDetail.this.adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
    private void applyResult(Collection<AlbumInfo> collection){
        // When the adapter already has data, the new page is added to the adapter's own list in
        // place; otherwise a new list is started.
        List currentData = this.adapter.getItems();
        Object merged = new ArrayList();
        if ((currentData != null) && (currentData.size() > 0)){
            merged = currentData;
        }
        if (collection != null){
            ((List)merged).addAll(collection);
            // Sort keys are cached before sorting, so the comparator can find them.
            cacheSortKeys(collection);
        }
        Comparator comparator = createComparator();
        if (comparator != null){
            Collections.sort((List)merged, comparator);
        }
        this.items = ((List)merged);
        if ((collection != null) && (collection.size() > 0)){
            MusicSplitPageItem currentPage = this.pageItem;
            currentPage.page += 1;
        }
        this.adapter.setLoading(false);
        // Same UI update as the folder variant, but without folder mode.
        this.handler.post(new Runnable()
        {
            public void run(){
                List list = FragLocalMusicFolderDetail.this.items;
                FragLocalMusicFolderDetail.this.adapter.setPosition(0);
                FragLocalMusicFolderDetail.this.adapter.setData(list);
                FragLocalMusicFolderDetail.this.adapter.notifyDataSetChanged();
                FragLocalMusicFolderDetail.this.adapter.setLoading(false);
                FragLocalMusicFolderDetail.this.pullRefreshLayout.loadmoreCompleted();
                FragLocalMusicFolderDetail.this.updateEmptyState(false);
            }
        });
        new Thread(new Runnable()
        {
            public void run(){
                for (int i = 0; i < FragLocalMusicFolderDetail.this.items.size(); i++){
                    FragLocalMusicFolderDetail.this.items.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(FragLocalMusicFolderDetail.this.items.get(i));
                }
                FragLocalMusicFolderDetail.this.handler.post(new Runnable()
                {
                    public void run(){
                        FragLocalMusicFolderDetail.this.adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Orders entries by their cached sort keys, looked up by title and compared ignoring case.
     * When either title has no cached key, it falls back to StringCompareUtil on the raw titles.
     * Subclasses may override this, and a null return skips sorting in applyResult.
     */
    protected Comparator<AlbumInfo> createComparator(){
        return new Comparator<AlbumInfo>(){
            @Override
            public int compare(AlbumInfo first, AlbumInfo second){
                return compareSortKeys(first, second);
            }

            public int compareSortKeys(AlbumInfo first, AlbumInfo second){
                String firstKey = FragLocalMusicFolderDetail.sortKeyCache.get(first.title);
                String secondKey = FragLocalMusicFolderDetail.sortKeyCache.get(second.title);
                if ((firstKey != null) && (secondKey != null)){
                    return firstKey.compareToIgnoreCase(secondKey);
                }
                return StringCompareUtil.compareStrings(first.title, second.title);
            }
        };
    }

    /**
     * Caches a sort key for each new text in the collection. Null entries, null texts and texts
     * already in the static map are skipped, so a repeated value costs only one map check.
     */
    private void cacheSortKeys(Collection<AlbumInfo> collection)
    {
        Iterator iterator = collection.iterator();
        while (iterator.hasNext())
        {
            AlbumInfo albumInfo = (AlbumInfo)iterator.next();
            if ((this.pageItem == null) || (albumInfo == null))
            {
                continue;
            }
            String key = null;
            // The field to cache is chosen by classify: 2 takes the title, 0 the artist and 1 the
            // album, and any other value caches nothing.
            int classify = this.pageItem.classify;
            if (classify == 2)
            {
                key = albumInfo.title;
            }
            else
            {
                if (classify == 0)
                {
                    key = albumInfo.artist;
                }
                else
                {
                    if (classify == 1)
                    {
                        key = albumInfo.album;
                    }

                }
            }
            if ((key == null) || (sortKeyCache.containsKey(key)))
            {
                continue;
            }
            // The persistent SortKeyCache is tried first. Only on a miss is a key computed with
            // SortKeyUtil and written back to it, and the result then goes into the in-memory map
            // as well.
            String sortKey = SortKeyCache.get(key);
            if (sortKey == null)
            {
                sortKey = SortKeyUtil.getSortKey(key, "");
                if (sortKey != null)
                {
                    SortKeyCache.put(key, sortKey);
                }

            }
            if (sortKey != null)
            {
                sortKeyCache.put(key, sortKey);
            }
        }
    }

    /**
     * Finds the views and sets the title: a fixed folder label in folder-browse mode, otherwise
     * the folder's name. It then builds the directory path line, creates the adapter and shows the
     * loading text. The adapter must exist before bindListeners attaches its callbacks, which is
     * why onCreateView calls this first.
     */
    @Override
    public void initViews()
    {
        this.headerView = this.rootView.findViewById(R.id.vheader);
        this.backButton = ((Button)this.rootView.findViewById(R.id.vback));
        this.titleText = ((TextView)this.rootView.findViewById(R.id.vtitle));
        this.contentLayout = ((RelativeLayout)this.rootView.findViewById(R.id.vcontent));
        this.moreButton = ((Button)this.rootView.findViewById(R.id.vmore));
        this.moreButton.setEnabled(true);
        this.moreButton.setVisibility(View.INVISIBLE);

        this.directoryText = ((TextView)this.rootView.findViewById(R.id.tv_directory));
        this.emptyBox = this.rootView.findViewById(R.id.vprt_list_box_empty);
        this.emptyText = ((TextView)this.rootView.findViewById(R.id.emtpy_textview));

        initPageView(this.rootView);
        initRefreshLayout(this.rootView);
        if (this.folderInfo != null)
        {
            if (AppConfig.folderBrowseEnabled)
            {
                this.titleText.setText(SkinStrings.getString("search_Folder"));
            }
            else
            {
                this.titleText.setText(((LocalMusicAlbumInfo)this.folderInfo).folderName);
            }
        }
        initPageView(this.rootView);

        if (this.directoryText != null){
            if (AppConfig.folderBrowseEnabled)
            {
                this.directoryText.setVisibility(View.VISIBLE);

                String[] dirs = ((LocalMusicAlbumInfo)this.folderInfo).currDirArr;
                if (dirs != null){
                    StringBuffer buffer = new StringBuffer();
                    // Joins the directories above the current level, each prefixed by
                    // File.separator. For example, folderLevel 2 with dirs {x, y, z} shows /x/y;
                    // indices past the end of the array are skipped.
                    for (int i = 0; i < this.folderLevel; i++) {
                        if (i < dirs.length) {
                            buffer.append(File.separator + dirs[i]);
                        }
                    }
                    this.directoryText.setText(buffer.toString());
                }else {
                    this.directoryText.setText("");
                }
            }else {
                this.directoryText.setVisibility(View.GONE);
            }
        }

        this.adapter = new AlbumListAdapter(getActivity());
        listView.setAdapter(adapter);
        // Shows the loading text until the first result arrives.
        updateEmptyState(true);
    }

    /**
     * The flag only chooses the text. The empty box is shown whenever the adapter has no rows, so
     * when data is present the text is hidden either way.
     */
    @Override
    public void updateEmptyState(boolean loading){
        if (loading){
            this.emptyText.setText(SkinStrings.getString("mymusic_Loading____"));
        }else {
            this.emptyText.setText(SkinStrings.getString("mymusic_No_song"));
        }
        if (this.adapter.getCount() == 0){
            this.emptyBox.setVisibility(View.VISIBLE);
        }else {
            this.emptyBox.setVisibility(View.GONE);
        }
    }

    /**
     * Wires up back navigation, the directory line, the pull gestures, and the adapter's click and
     * play callbacks.
     */
    @Override
    public void bindListeners(){
        this.backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                FragmentSwitcher.popBackStack(FragLocalMusicFolderDetail.this.getActivity());
            }
        });
        if (this.directoryText != null){
            if (AppConfig.folderBrowseEnabled){
                this.directoryText.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // Only screens at level 2 or deeper pop back; at level 1 the tap does
                        // nothing.
                        if (FragLocalMusicFolderDetail.this.folderLevel > 1){
                            FragmentSwitcher.popBackStack(FragLocalMusicFolderDetail.this.getActivity());
                        }
                    }
                });
            }
        }
        // Both gestures only end their animation on the UI thread; neither one starts a new query.
        this.pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(final PullToRefreshLayout layout){
                if (FragLocalMusicFolderDetail.this.handler == null){
                    return;
                }
                FragLocalMusicFolderDetail.this.handler.post(new Runnable()
                {
                    public void run(){
                        layout.refreshCompleted();
                    }
                });
            }

            @Override
            public void onLoadMore(PullToRefreshLayout layout){
                if (FragLocalMusicFolderDetail.this.handler == null){
                    return;
                }
                FragLocalMusicFolderDetail.this.handler.post(new Runnable() {
                    public void run()
                    {
                        FragLocalMusicFolderDetail.this.pullRefreshLayout.loadmoreCompleted();
                    }
                });
            }
        });
        if (this.adapter != null){
            this.adapter.setOnAlbumClickListener(new AlbumListAdapter.OnAlbumClickListener()
            {
                @Override
                public void onAlbumClick(int position, List<AlbumInfo> list)
                {
                    FragLocalMusicFolderDetail.this.handleItemClick(position, list);
                }
            });
            this.adapter.setOnAlbumPlayListener(new AlbumListAdapter.OnAlbumPlayListener()
            {
                @Override
                public void onAlbumPlay(int position, List<AlbumInfo> list){
                    if (AppConfig.folderBrowseEnabled){
                        AlbumInfo albumInfo = list.get(position);
                        LocalMusicAlbumInfo localInfo = (LocalMusicAlbumInfo)albumInfo;
                        if (localInfo.isFolder){
                            // A folder entry opens a deeper copy of this screen, given the file
                            // ids of the loaded songs that share this folder at the current level.
                            FragLocalMusicFolderDetail detail = new FragLocalMusicFolderDetail();
                            detail.setFolderLevel(FragLocalMusicFolderDetail.this.folderLevel + 1);
                            List fileIds = FragLocalMusicFolderDetail.this.collectFileIdsInDir(localInfo.currDirArr);
                            detail.setFolderInfo(albumInfo, fileIds);

                            FragmentSwitcher.addFragment(FragLocalMusicFolderDetail.this.getActivity(), R.id.vfrag, detail, true);
                        }else{
                            new LoadingDialog2(FragLocalMusicFolderDetail.this.getActivity()).show();

                            // Only file entries are passed to playback, so folders are split out
                            // first.
                            List folders = new ArrayList();
                            List songs = new ArrayList();
                            if (list != null){
                                Iterator iterator = list.iterator();
                                while (iterator.hasNext()){
                                    AlbumInfo entry = (AlbumInfo)iterator.next();
                                    LocalMusicAlbumInfo entryInfo = (LocalMusicAlbumInfo)entry;
                                    if (entryInfo.isFolder){
                                        folders.add(entry);
                                    }else{
                                        songs.add(entry);
                                    }
                                }
                            }
                            // Folders come first in the list, so shift the position into the song list.
                            int songIndex = position - folders.size();
                            // Guards against a negative index. For example, with 3 folders ahead
                            // of the songs, position 5 becomes song index 2.
                            if (songIndex < 0){
                                songIndex = 0;
                            }
                            FragLocalMusicFolderDetail.this.playSongs(songIndex, songs);
                        }
                    }else{
                        new LoadingDialog2(FragLocalMusicFolderDetail.this.getActivity()).show();
                        // Without folder browsing every entry is a song, so the position is used
                        // as it is.
                        FragLocalMusicFolderDetail.this.playSongs(position, list);
                    }
                }
            });
        }
    }

    // Collects the file ids of all loaded songs sharing the given directory at the current folder level.
    private List<String> collectFileIdsInDir(String[] targetDirs){
        List fileIds = new ArrayList();
        // Returns an empty list when no songs are loaded or the target has no directories.
        if ((this.allSongs != null) && (this.allSongs.size() > 0)){
            if ((targetDirs != null) && (targetDirs.length != 0)){
                for (int i = 0; i < this.allSongs.size(); i++){
                    AlbumInfo albumInfo = this.allSongs.get(i);
                    LocalMusicAlbumInfo localInfo = (LocalMusicAlbumInfo)albumInfo;
                    String[] dirs = localInfo.currDirArr;
                    // Both arrays must be long enough to index folderLevel before they are
                    // compared. The match is exact and case-sensitive: a target of {a, b} at level
                    // 1 collects every loaded song whose dirs[1] is b.
                    if ((dirs != null) && (dirs.length != 0) && (dirs.length > this.folderLevel) && (targetDirs.length > this.folderLevel) && (dirs[this.folderLevel].equals(targetDirs[this.folderLevel]))){
                        // Ids are turned into strings for the quoted search key built by
                        // setFolderInfo.
                        fileIds.add("" + localInfo.fileId);
                    }
                }
                return fileIds;
            }
            return fileIds;
        }
        return fileIds;
    }

    /**
     * Builds a local-music source descriptor with an empty search URL, hands the songs and start
     * index to PlaybackService, and then shows the activity's center menu. The host activity must
     * be a MusicContentPagersActivity, or the cast throws.
     */
    protected void playSongs(int position, List<AlbumInfo> songs){
        SourceItemBase source = new SourceItemBase();
        source.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        source.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        source.SearchUrl = "";
        source.isRadio = false;
        PlaybackService.playList(source, songs, position, new Object[0]);

        ((MusicContentPagersActivity)getActivity()).setCenterMenuVisible(true);
    }

    /**
     * Calls showTrackList with the list and position, disables option 0, enables option 6 only for
     * a known artist and option 7 only for a known album, and then opens the options dialog. A
     * value counts as unknown when it is null, blank after trimming, or equal to <UNKNOWN> in any
     * letter case.
     */
    public void handleItemClick(int position, List<AlbumInfo> list){
        showTrackList(list, position);
        setOptionEnabled(0, false);
        refreshAddVisibility();
        AlbumInfo albumInfo = list.get(position);
        if ((albumInfo.artist != null) && (!albumInfo.artist.toUpperCase().equals("<UNKNOWN>")) && (albumInfo.artist.trim().length() != 0)){
            setOptionEnabled(6, true);
        }else{
            setOptionEnabled(6, false);
        }
        if ((albumInfo.album != null) && (!albumInfo.album.toUpperCase().equals("<UNKNOWN>")) && (albumInfo.album.trim().length() != 0)){
            setOptionEnabled(7, true);
        }else{
            setOptionEnabled(7, false);
        }
        showOptionsDialog(this.listView);
    }

    @Override
    public void applyTheme(){
        applyThemeColors();
    }

    /**
     * Each view is null-checked, so this can run before the views are bound.
     */
    private void applyThemeColors(){
        if (this.contentLayout != null){
            this.contentLayout.setBackgroundColor(ThemeColors.colorContentBg);
        }
        if (this.emptyText != null){
            this.emptyText.setTextColor(ThemeColors.colorOverlay);
        }
        if (this.directoryText != null){
            this.directoryText.setTextColor(ThemeColors.colorOverlay);
        }
        if (this.emptyBox != null){
            this.emptyBox.setBackgroundColor(ThemeColors.colorContentBg);
        }
    }

    /**
     * Runs its work on the handler's thread and exits quietly when the handler or adapter is
     * missing. It clears the loading flag, redraws the rows and switches the empty text to the
     * no-song message.
     */
    private void refreshAfterHide(){
        if (this.handler == null){
            return;
        }
        this.handler.post(new Runnable()
        {
            public void run(){
                if (FragLocalMusicFolderDetail.this.adapter == null){
                    return;
                }
                FragLocalMusicFolderDetail.this.adapter.setLoading(false);
                FragLocalMusicFolderDetail.this.adapter.notifyDataSetChanged();
                FragLocalMusicFolderDetail.this.updateEmptyState(false);
            }
        });
    }

    /**
     * Observer callback: only menu messages of type TYPE_FRAGMENT_HIDE are acted on, and all other
     * data is ignored.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if ((data instanceof MessageMenuObject))
        {
            MessageMenuObject menuObject = (MessageMenuObject)data;
            MessageMenuType type = menuObject.getType();
            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE)
            {
                refreshAfterHide();
            }
        }
    }
}
