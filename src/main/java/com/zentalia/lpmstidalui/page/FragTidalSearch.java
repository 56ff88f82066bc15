/*
 * Typing a word, pressing search, picking a history row, switching tabs or pulling to refresh all
 * lead into search, which records the word, swaps the history list for the result list and asks
 * TidalManager for the first PAGE_SIZE items of the chosen type. The request callbacks post back
 * to the main thread to fill the result adapter, end the refresh and show the no-result hint when
 * nothing came back. keyword and searchType are the state these paths share: a tab change or a
 * refresh repeats the last keyword with the current type. History is kept in the prefs as JSON,
 * loaded in loadData and rewritten on every change.
 */
package com.zentalia.lpmstidalui.page;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmsrecyclerview.LPRecyclerView;
import com.zentalia.lpmsrecyclerview.adapter.WrapperAdapter;
import com.zentalia.lpmsrecyclerview.listener.RefreshListener;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.callback.PlaylistCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidal.utils.TidalPrefs;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.adapter.SearchHistoryAdapter;
import com.zentalia.lpmstidalui.adapter.TidalCommonAdapter;
import com.zentalia.lpmstidalui.factory.DefaultViewTypeFactory;
import com.zentalia.playlist.PlaylistContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches TIDAL for playlists, artists, albums or tracks (one tab each) and lists the first page
 * of what matches. Searched words are kept, newest first, and shown while nothing is searched.
 */
public class FragTidalSearch extends FragTidalBase {
    /**
     * Prefs key under which the whole history list is stored as one JSON text.
     */
    private static final String HISTORY_KEY = "tidal_search_history";
    /**
     * addToHistory trims the list to this size by dropping the oldest entries, e.g. an eleventh
     * word pushes out the tenth.
     */
    private static final int MAX_HISTORY = 10;
    /**
     * Each search asks for offset 0 and this many items; load-more is off, so no later page is
     * ever requested.
     */
    private static final int PAGE_SIZE = 50;

    private View backButton;
    private EditText searchInput;
    private View searchButton;
    private RadioGroup typeGroup;
    private RecyclerView historyList;
    private LPRecyclerView resultList;
    private SearchHistoryAdapter historyAdapter;
    private TidalCommonAdapter resultAdapter;
    private WrapperAdapter resultWrapper;
    private List<String> history = new ArrayList<>();
    /**
     * Starts as the type that the else branch of the tab listener also picks, so it matches the
     * first tab.
     */
    private String searchType = "playlists";
    /**
     * Last non-empty word searched; empty means nothing was searched yet, which makes tab changes
     * and refreshes skip the request.
     */
    private String keyword = "";
    /**
     * Request callbacks are posted to the main looper before they touch the adapter or views,
     * whatever thread TidalManager calls them on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.frag_new_tidal_search;
    }

    @Override
    protected void initViews() {
        backButton = rootView.findViewById(R.id.tidal_header_back);
        searchInput = rootView.findViewById(R.id.tidal_search_input);
        searchButton = rootView.findViewById(R.id.tidal_search_go);
        typeGroup = rootView.findViewById(R.id.tidal_radio_group);
        ((TextView) rootView.findViewById(R.id.tidal_radio_one)).setText(PlaylistContext.getStringById(R.string.new_tidal_Playlists));
        ((TextView) rootView.findViewById(R.id.tidal_radio_two)).setText(PlaylistContext.getStringById(R.string.new_tidal_Artists));
        ((TextView) rootView.findViewById(R.id.tidal_radio_three)).setText(PlaylistContext.getStringById(R.string.new_tidal_Albums));
        ((TextView) rootView.findViewById(R.id.tidal_radio_four)).setText(PlaylistContext.getStringById(R.string.new_tidal_Tracks));
        historyList = rootView.findViewById(R.id.tidal_search_history_rv);
        resultList = rootView.findViewById(R.id.frag_tidal_search_rv);
        setEmptyView((TextView) rootView.findViewById(R.id.empty_dec));

        historyAdapter = new SearchHistoryAdapter(this);
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));
        historyList.setAdapter(historyAdapter);

        // The result adapter is wrapped, and the RecyclerView shows the wrapper, so changes are
        // announced on resultWrapper rather than on resultAdapter.
        resultAdapter = new TidalCommonAdapter(new DefaultViewTypeFactory(parentFragment, null), true);
        resultWrapper = new WrapperAdapter(resultAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(resultWrapper);
        // Only one page is fetched per search, so there is nothing more to load.
        resultList.setLoadMoreEnabled(false);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.goBack(parentFragment);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so blanks alone count as empty and bring back the history.
                search(searchInput.getText().toString().trim());
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search and done both start a search and consume the action; any other action
                // returns false and keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.tidal_radio_two) {
                    searchType = "artists";
                } else if (checkedId == R.id.tidal_radio_three) {
                    searchType = "albums";
                } else if (checkedId == R.id.tidal_radio_four) {
                    searchType = "tracks";
                } else {
                    searchType = "playlists";
                }
                // Switching tabs before any search only changes the type; after one, the same word
                // is searched again under the new type.
                if (!TextUtils.isEmpty(keyword)) {
                    search(keyword);
                }
            }
        });
        historyAdapter.setListener(new SearchHistoryAdapter.Listener() {
            @Override
            public void onClearAll() {
                history.clear();
                saveHistory();
            }

            @Override
            public void onRemoveAt(int position) {
                // Positions at or past the list's end are ignored instead of throwing.
                if (position < history.size()) {
                    history.remove(position);
                    saveHistory();
                }
            }

            @Override
            public void onSearchSelected(String word) {
                // The word is put into the input so the box matches what is shown; search then
                // moves it to the front of the history.
                searchInput.setText(word);
                search(word);
            }
        });
        resultList.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // With no keyword there is nothing to reload, so the refresh is ended at once with
                // the current item count.
                if (TextUtils.isEmpty(keyword)) {
                    resultList.refreshComplete(resultAdapter.getItemCount());
                } else {
                    search(keyword);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        List<String> stored = GsonUtils.fromModelJson(TidalPrefs.getString3(HISTORY_KEY), new TypeToken<List<String>>() {
        });
        // When the stored text yields null, the page starts with an empty history.
        history = stored == null ? new ArrayList<String>() : stored;
        showHistory(true);
    }

    /**
     * The history list and the result list are never visible together: one is shown and the other
     * gone.
     */
    private void showHistory(boolean show) {
        historyAdapter.setHistory(history);
        historyAdapter.notifyDataSetChanged();
        historyList.setVisibility(show ? View.VISIBLE : View.GONE);
        resultList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void saveHistory() {
        // The full list is rewritten on each change, so removals and clears persist as well as
        // additions.
        TidalPrefs.putString(HISTORY_KEY, GsonUtils.toJson3(history));
        historyAdapter.notifyDataSetChanged();
    }

    private void addToHistory(String word) {
        // Removing the word first keeps entries unique; e.g. [a, b, c] searched for b becomes [b,
        // a, c].
        history.remove(word);
        history.add(0, word);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        saveHistory();
    }

    private void search(String word) {
        // An empty word sends no request and leaves keyword unchanged, it only shows the history
        // again.
        if (TextUtils.isEmpty(word)) {
            showHistory(true);
            return;
        }
        // keyword is set before the request so a tab change or refresh during the wait repeats
        // this word.
        keyword = word;
        addToHistory(word);
        showHistory(false);
        showEmptyState(false, "");
        TidalManager.getInstance().search(word, searchType, 0, PAGE_SIZE, new PlaylistCallback() {
            @Override
            public void onPlaylistsLoaded(final List<LPPlayMusicList> playlists) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the list is replaced, not appended, and the hint shows only
                        // when the new list is empty.
                        resultAdapter.setPlaylists(playlists);
                        resultWrapper.notifyDataSetChanged();
                        resultList.refreshComplete(resultAdapter.getItemCount());
                        showEmptyState(resultAdapter.getItemCount() == 0,
                                PlaylistContext.getStringById(R.string.new_tidal_NO_Result));
                    }
                });
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                // Asks the host for a TIDAL token and passes its error text to the retry callback;
                // with no host callback set, that callback is never called.
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                        @Override
                        public void onResult(String error) {
                            if (callback != null) {
                                callback.onTokenReceived(error);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Earlier results stay in the adapter; only the refresh is ended and the
                        // no-result hint shown.
                        resultList.refreshComplete(resultAdapter.getItemCount());
                        showEmptyState(true, PlaylistContext.getStringById(R.string.new_tidal_NO_Result));
                    }
                });
            }
        });
    }
}
