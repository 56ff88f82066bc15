/*
 * Lets the user pick which music genres filter a list, then hands the choice back to the screen
 * that opened it. sourceType selects where the starting selection comes from: the static favorites
 * list, the static purchases list, or the local store. onResume first shows that selection, then
 * fetches the server's genre list and carries the checked flags over by id. Clicks on the header
 * row and on single genres become handler messages keyed "All_Genres" or "Other_Genre", which
 * update bChecked and the header icon. Confirm writes the selection back and posts a FilterMessage
 * before closing the activity.
 */
package com.galsaza.view.pagesmsccontent.qobuz.genres;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.GenresAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageCenter;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.options.favorites.FragQobuzFavorites;
import com.galsaza.view.pagesmsccontent.qobuz.options.purchases.FragQobuzPurchases;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragMainGenres extends FragQobuzBase {

    private int sourceType = 0; // 0 Main, 1 Favorite, 2 Purchase

    private ListView genresList = null;
    private TextView confirmView = null;
    private Resources resources = null;
    private GenresAdapter genresAdapter = null;

    private RelativeLayout noneLayout = null;
    private RelativeLayout headerLayout = null;
    private View headerView = null;
    private ImageView checkIcon = null;
    private TextView headerText = null;
    private List<QobuzBaseItem> genres = new ArrayList<>();
    private boolean allChecked = false;

    /**
     * Must be called before onResume, because refreshGenres reads sourceType to choose its source
     * list.
     */
    public void setSourceType(int type) {
        sourceType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between calls, so views are inflated, wired and themed only once for
        // each fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_main_genres, null);
            initViews();
            bindListeners();
            applyTheme();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: refreshGenres loads the prior selection into genres, and mergeGenres
        // later copies those checked flags onto the fetched list.
        refreshGenres();
        requestGenres();
    }

    /* Update data */
    private void refreshGenres() {
        // For favorites and purchases, genres becomes the very static list object, so toggling
        // items edits those items in place until mergeGenres swaps in a new list.
        allChecked = false;

        if (sourceType == 1) {
            genres = FragQobuzFavorites.checkedItems;
        } else if (sourceType == 2) {
            genres = FragQobuzPurchases.selectedGenres;
        } else {
            genres = QobuzLocalStore.getInstance().getGenres();
        }

        if (genres != null) {
            // A partial selection hides the header check. All checked, none checked, or an empty
            // list shows it. For example, 5 genres with 2 unchecked hide the check, while 5 with
            // all 5 unchecked show it.
            if (showLogoutDialog()) {
                allChecked = false;
                checkIcon.setVisibility(View.INVISIBLE);
            } else {
                allChecked = true;
                checkIcon.setVisibility(View.VISIBLE);

                /* No partial selection: mark every genre checked */
                if (sourceType == 2 || sourceType == 1) {
                    updateRefreshMode();
                }
            }

            updateGenreList();
        } else {
            // With no source list there is nothing to toggle, so the header is simply shown as
            // checked.
            allChecked = true;
            checkIcon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        genresList = (ListView) rootView.findViewById(R.id.vlist);
        confirmView = (TextView) rootView.findViewById(R.id.vconfirm);
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_genres_header, null);
        noneLayout = (RelativeLayout) headerView.findViewById(R.id.vnonelayout);
        headerLayout = (RelativeLayout) headerView.findViewById(R.id.vheaderlayout);
        headerText = (TextView) headerView.findViewById(R.id.vtxt1);
        headerText.setText(SkinStrings.getString("qobuz_All_Genres").toUpperCase());
        checkIcon = (ImageView) headerView.findViewById(R.id.vicon);

        // The header goes in before setAdapter, as older ListView versions require.
        genresList.addHeaderView(headerView);
        confirmView.setText(SkinStrings.getString("qobuz_Confirm"));

        genresAdapter = new GenresAdapter(getActivity());
        genresList.setAdapter(genresAdapter);
        initPageView(rootView);
    }

    @Override
    public void bindListeners() {
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        noneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving: no FilterMessage is sent and no static list is written.
                getActivity().finish();
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is flipped before the message is sent, so the handler reads the new
                // value when it applies it to every genre.
                allChecked = !allChecked;
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Key", "All_Genres");
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });

        genresAdapter.setOnGenreClickListener(new GenresAdapter.GenreClickListener() {
            @Override
            public void onGenreClick(int position) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("Key", "Other_Genre");
                bundle.putInt("Curr_Index", position);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        confirmView.setBackgroundColor(ThemeColors.colorAccent);
    }

    private void updateRefreshMode() {
        // Marks every genre checked in place. Callers use it so that "no partial selection" or
        // "nothing checked" is stored as "all checked".
        if (genres == null || genres.size() <= 0) {
            return;
        }

        for (int i = 0; i < genres.size(); i++) {
            GenresItem genre = (GenresItem) genres.get(i);
            genre.bChecked = true;
            genres.set(i, genre);
        }
    }

    private void confirmSelection() {
        FilterMessage _filter;
        if (sourceType == 1) {
            _filter = new FilterMessage(MessageType.Type_Favorites_Filter_Genres);
            // Here the static list takes genres as a reference, including a null or empty one.
            // Only the main-page branch checks for emptiness.
            FragQobuzFavorites.checkedItems = genres;
        } else if (sourceType == 2) {
            _filter = new FilterMessage(MessageType.Type_Purchases_Filter_Genres);
            FragQobuzPurchases.selectedGenres = genres;
        } else {
            _filter = new FilterMessage(MessageType.Type_MainPage_Filter_Genres);
            // With no genres on the main page, confirm does nothing: no message is sent and the
            // screen stays open.
            if (genres == null || genres.size() <= 0) {
                return;
            }

            int checked = 0;
            for (int i = 0; i < genres.size(); i++) {
                GenresItem genre = (GenresItem) genres.get(i);
                if (genre.bChecked) {
                    checked++;
                }
            }

            // A selection with nothing checked is saved as all checked. For example, 4 genres with
            // 0 checked are saved with all 4 checked.
            if (checked <= 0) {
                updateRefreshMode();
            }

            QobuzLocalStore.getInstance().saveGenres(genres);

        }

        final FilterMessage message = _filter;
        // The message is posted 100 ms later and the activity is closed right after it, from the
        // handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MessageCenter.getInstance().sendMessage(message);
                getActivity().finish();
            }
        }, 100);
    }

    /**
     * Returns true only for a partial selection. With count 3, unchecked values of 1 or 2 give
     * true, while 0 or 3 give false. A null or empty list gives false.
     */
    private boolean showLogoutDialog() {
        if (genres == null || genres.size() <= 0) {
            return false;
        }

        int unchecked = 0;
        int count = genres.size();
        for (int i = 0; i < count; i++) {
            GenresItem album = (GenresItem) genres.get(i);
            if (!album.bChecked) {
                unchecked++;
            }
        }

        return (unchecked != 0 && unchecked < count);
    }

    /**
     * A no-argument Handler is tied to the looper of the thread that builds the fragment. Every
     * adapter update here runs through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String method = bundle.getString("Key");
            if (method.equals("All_Genres")) {
                // An empty list returns early, and the header icon keeps its state even though
                // allChecked was flipped.
                if (genres == null || genres.size() <= 0) {
                    return;
                }

                for (int i = 0; i < genres.size(); i++) {
                    QobuzBaseItem baseItem = genres.get(i);
                    // Items that are not GenresItem are left untouched by "select all".
                    if (!(baseItem instanceof GenresItem)) {
                        continue;
                    }

                    GenresItem genre = (GenresItem) baseItem;
                    if (allChecked) {
                        checkIcon.setVisibility(View.VISIBLE);
                        genre.bChecked = true;
                    } else {
                        checkIcon.setVisibility(View.INVISIBLE);
                        genre.bChecked = false;
                    }
                    genres.set(i, genre);
                }

                genresAdapter.setGenres(genres);
                genresAdapter.notifyDataSetChanged();
            } else if (method.equals("Other_Genre")) {
                // The position comes straight from the adapter and is used as an index into
                // genres.
                int index = bundle.getInt("Curr_Index");
                if (genres == null || genres.size() <= 0) {
                    return;
                }

                GenresItem item = (GenresItem) genres.get(index);
                item.bChecked = !item.bChecked;
                genres.set(index, item);

                // The header is recomputed after each single toggle, so checking the last
                // unchecked genre turns the header check back on.
                if (showLogoutDialog()) {
                    allChecked = false;
                    checkIcon.setVisibility(View.INVISIBLE);
                } else {
                    allChecked = true;
                    checkIcon.setVisibility(View.VISIBLE);
                }

                genresAdapter.setGenres(genres);
                genresAdapter.notifyDataSetChanged();
            }
        }
    };

    private void requestGenres() {
        // A failed fetch is ignored, so the list keeps what refreshGenres loaded.
        QobuzApi.fetchGenres(new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> results) {
                if (results != null && results.size() > 0) {
                    mergeGenres(results);
                }

                // Runs even for an empty result, redrawing the current genres.
                updateGenreList();
            }

            @Override
            public void onFailure(Throwable error, int statusCode) {

            }
        });
    }

    private void mergeGenres(List<QobuzBaseItem> results) {
        if (results == null || results.size() <= 0) {
            return;
        }

        /* Carry with last checked */
        if (genres != null && genres.size() > 0) {
            // For each fetched genre, the flag comes from the previous genre with the same id. For
            // example, a fetched "7" takes the old "7"'s unchecked state. Fetched genres with no
            // match keep their server flag. Old genres missing from the fetch are dropped.
            for (int i = 0; i < results.size(); i++) {
                GenresItem item = (GenresItem) results.get(i);
                for (int j = 0; j < genres.size(); j++) {
                    GenresItem last = (GenresItem) genres.get(j);
                    if (item.id.equals(last.id)) {
                        item.bChecked = last.bChecked;
                        results.set(i, item);
                        break;
                    }
                }
            }

            // From here on, genres is a new list and no longer the static favorites or purchases
            // list, so only confirmSelection writes the choice back there.
            genres = results;
        } else {
            genres = results;
        }
    }

    private void updateGenreList() {
        // Posted so the adapter is updated on the handler's thread, whatever thread calls it, such
        // as the network callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                genresAdapter.setGenres(genres);
                genresAdapter.notifyDataSetChanged();
            }
        });
    }
}
