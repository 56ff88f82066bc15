/*
 * Browses the Tidal catalogue as a list of headers. The root page, with no header set, shows six
 * fixed entries, and a page opened with a header fetches its child headers from that header's URL.
 * fetchHeaders runs from the pull-refresh listener, and loadData fills the localized titles that
 * the root entries need before starting a refresh. Both fetch paths end in showHeaders, which
 * posts to the main thread, makes child headers inherit the parent's path and layout, and hands
 * the list to TidalHeaderAdapter behind a WrapperAdapter. The root page and "What's New" use a
 * single column, and other pages use a two-column grid.
 */
package com.zentalia.lpmstidalui.page;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.reflect.TypeToken;
import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmsrecyclerview.LPRecyclerView;
import com.zentalia.lpmsrecyclerview.adapter.WrapperAdapter;
import com.zentalia.lpmsrecyclerview.listener.RefreshListener;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.utils.TidalUrls;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.adapter.TidalHeaderAdapter;
import com.zentalia.playlist.PlaylistContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Tidal首页
 */

public class FragTidalHome extends FragTidalBase {
    private View backButton;
    private TextView titleText;
    private View searchButton;
    private LPRecyclerView listView;
    private TidalHeaderAdapter adapter;
    private WrapperAdapter wrapAdapter;

    /**
     * Root entries are added here. Pull refresh is switched off once they are built, so they are
     * added once per page.
     */
    private List<TidalHeader> headers = new ArrayList<>();
    private TidalHeader currentHeader;
    private String[] headerTitles;
    /**
     * Parallel arrays: index i in headerTitles, headerPaths, layoutTypeNames and headerImages
     * describes one root entry, so all four need six items in the same order. The Account entry
     * has an empty path.
     */
    private String[] headerPaths = new String[]{"featured", "rising",
            "moods", "genres", "users", ""};
    private String[] layoutTypeNames = new String[]{"What's New", "TIDAL Rising", "Playlists",
            "Genres", "My Music", "Account"};
    private int[] headerImages = new int[]{R.drawable.sourcemanage_tidalhome_002, R.drawable.sourcemanage_tidalhome_003,
            R.drawable.sourcemanage_tidalhome_005, R.drawable.sourcemanage_tidalhome_006,
            R.drawable.sourcemanage_tidalhome_007, R.drawable.sourcemanage_tidalhome_001};
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.frag_new_tidal_home;
    }

    public void setHeader(TidalHeader header) {
        // Stores a clone rather than the caller's instance.
        this.currentHeader = header.clone();
    }

    @Override
    protected void initViews() {
        backButton = rootView.findViewById(R.id.tidal_header_back);
        titleText = rootView.findViewById(R.id.tidal_header_title);
        searchButton = rootView.findViewById(R.id.tidal_header_search);
        listView = rootView.findViewById(R.id.tidal_home_list);
        setEmptyView((TextView) rootView.findViewById(R.id.empty_dec));
        adapter = new TidalHeaderAdapter(parentFragment);
        wrapAdapter = new WrapperAdapter(adapter);
        setEmptyView((TextView) rootView.findViewById(R.id.empty_dec));
        // No header (the root page) or a "What's New" header gives a single-column list. Any other
        // header gives a two-column grid.
        if (currentHeader == null || "What's New".equalsIgnoreCase(currentHeader.getLayoutType())) {
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            listView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        }
        listView.setAdapter(wrapAdapter);
        if (currentHeader == null) {
            titleText.setText("TIDAL");
        } else {
            titleText.setText(currentHeader.getHeadTitle());
        }
        // Only one page of children is fetched, so load-more stays off.
        listView.setLoadMoreEnabled(false);
        // Shows the empty view with blank text until a result arrives.
        showEmptyState(true, "");
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the root page the host switches tabs. A child page, or a root page with no
                // host callback, pops back instead.
                if (currentHeader == null && PlaylistContext.callback != null) {
                    PlaylistContext.callback.switchToTab(parentFragment);
                } else {
                    FragmentNavigator.goBack(parentFragment);
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragTidalSearch searchFragment = new FragTidalSearch();
                FragmentNavigator.addChildFragment(parentFragment, searchFragment, true);
            }
        });
        listView.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                fetchHeaders();
            }
        });
    }

    @Override
    protected void loadData() {
        // Must be filled before fetchHeaders, because the root branch loops over headerTitles.
        // getString needs the fragment to be attached, so this is not done in a field initializer.
        headerTitles = new String[]{getString(R.string.new_tidal_What_s_New),
                getString(R.string.new_tidal_TIDAL_Rising),
                getString(R.string.new_tidal_Playlists),
                getString(R.string.new_tidal_Genres),
                getString(R.string.new_tidal_My_Music),
                getString(R.string.new_tidal_Account)
        };
        listView.refresh();
    }

    private void fetchHeaders() {
        if (currentHeader == null) {
            // The root list is not fetched. The six entries are built when TidalManager reports a
            // premium result, and the data and type arguments are ignored.
            TidalManager.getInstance().setListener(new PremiumCallback() {
                @Override
                public void onPremiumResult(String data, String type) {
                    listView.setPullRefreshEnabled(false);
                    for (int i = 0; i < headerTitles.length; i++) {
                        TidalHeader header = new TidalHeader();
                        header.setPath(headerPaths[i]);
                        header.name = headerTitles[i];
                        header.image = headerImages[i];
                        header.setLayoutType(layoutTypeNames[i]);
                        header.setHeadTitle(headerTitles[i]);
                        headers.add(header);
                    }
                    showHeaders(headers);
                }

                @Override
                public void refreshAndRetry(TokenCallback callback) {
                    // For a token refresh, the host requests a new token and its result goes to
                    // the retry callback. Without a host callback, the retry is never answered.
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
                public void onError(Exception error) {
                    // Errors are only printed. The list keeps its empty state.
                    error.printStackTrace();
                }
            });
        } else {
            // Fetches a single page from the header's URL, with 0 and 50 as the paging arguments.
            // This matches load-more being disabled.
            TidalManager.getInstance().fetchData(TidalUrls.getPagedUrl(currentHeader.getCurrentUrl(), 0, 50, false), new PremiumCallback() {
                @Override
                public void onPremiumResult(String response, String type) {
                    showHeaders(GsonUtils.fromModelJson(response, new TypeToken<List<TidalHeader>>() {
                    }));
                }

                @Override
                public void refreshAndRetry(TokenCallback callback) {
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
                public void onError(Exception error) {
                    error.printStackTrace();
                    // Passing null still runs showHeaders, so the refresh finishes and the empty
                    // message can appear.
                    showHeaders(null);
                }
            });
        }
    }

    private void showHeaders(final List<TidalHeader> headers) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only child pages rewrite headers. Root entries already carry their own layout
                // and path.
                if (headers != null && currentHeader != null) {
                    for (TidalHeader header : headers) {
                        header.setLayoutType(currentHeader.name);
                        // Child paths are joined under the parent's: a parent path "genres" and a
                        // child path "pop" give "genres/pop".
                        header.setPath(currentHeader.getPath() + "/" + header.getPath());
                        header.setHeadTitle(header.name);
                        // Children of the moods page always become "Tracks" layouts with head type
                        // 1, overriding the layout set just above.
                        if ("moods".equalsIgnoreCase(currentHeader.getPath())) {
                            header.setHeadType(1);
                            header.setLayoutType("Tracks");
                        }
                    }
                }
                CipherUtils.logLong("FragTidalHome", "onCompete data = " + GsonUtils.toJson3(headers));
                // The root page passes "Home" as its layout type, and child pages pass their
                // header's layout type.
                adapter.updateData(headers, currentHeader == null? "Home":currentHeader.getLayoutType());
                listView.refreshComplete(adapter.getItemCount());
                wrapAdapter.notifyDataSetChanged();
                // The NO_Result message is set only when the adapter reports zero items.
                if (adapter.getItemCount() == 0) {
                    showEmptyState(true, PlaylistContext.getStringById(R.string.new_tidal_NO_Result));
                }
            }
        });
    }
}
