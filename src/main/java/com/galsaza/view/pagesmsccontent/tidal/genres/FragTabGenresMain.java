/*
 * Shows a list of genres fetched from the Tidal search API and lets the user open one genre or the
 * search page. onActivityCreated calls loadGenres, which shows a loading indicator, arms a
 * 15-second fallback and posts the fetch. dataCallback then either wraps the genres into one
 * "genres" section for the adapter through showGenres, or shows the empty text. Each of these
 * completion paths removes the fallback and ends the indicator on the handler's thread. The
 * fetched list is kept in items so that a click position can be turned back into its genre.
 */
package com.galsaza.view.pagesmsccontent.tidal.genres;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.adapter.tidal.GenresAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragTabGenresMain extends FragTidalBase implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created when the fragment object is constructed, so it is bound to that thread's Looper;
     * results from the fetch reach the views by being posted through it, and it also carries the
     * fallback timeout.
     */
    private Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Fallback that ends the loading indicator if no callback arrives within 15000 ms; the
     * success, empty and failure paths and onDestroyView all remove it.
     */
    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            // close the progress dialog after a delay
            if (AppConfig.useDefaultProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

        }
    };

    /**
     * Last non-empty genre list from the API; clicks index into it by position, so it must stay in
     * the same order as the adapter's single section. It is null until the first successful fetch.
     */
    private List<TiDalMainBaseItem> items = null;
    private ListView listView = null;
    private GenresAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_genres_main, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here rather than in onCreateView, after initViews has created the
        // adapter that the callbacks fill.
        loadGenres();
    }

    @Override
    public void onDestroyView() {
        // Removing the fallback first keeps it from touching the loading dialog after the view is
        // gone.
        handler.removeCallbacks(loadTimeout);
        super.onDestroyView();
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        titleView.setText(SkinStrings.getString("tidal_Genres").toUpperCase());
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);

        adapter = new GenresAdapter(getActivity());
        listView.setAdapter(adapter);
    }


    @Override
    public void setListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // The position indexes items directly, because the adapter shows the same genres in the
        // same order; the genre is converted with covert2This and handed to a new track fragment,
        // which is added to the back stack while this page is hidden, so back returns here.
        adapter.setOnItemClickListener(new GenresAdapter.OnGenreItemClickListener() {
            @Override
            public void onItemClick(int Position, String name) {
                FragTidalGenresGroupViewTrack frag = new FragTidalGenresGroupViewTrack();
                TiDalMainBaseItem itemgen = new TiDalMainBaseItem();
                itemgen = TiDalMainBaseItem.covert2This(items.get(Position));
                frag.setGenreItem(itemgen);

                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabGenresMain.this);

            }
        });
    }


    @Override
    public void initData() {
        setRefreshModes();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back pops the fragment back stack; More opens search on top and hides this page, as
            // a genre click does.
            if (v == backButton) {
                if (AppConfig.useDefaultProgDialog)
                    showDefaultProgDialog();
                FragmentSwitcher.popBackStack(getActivity());

            } else if (v == moreButton) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabGenresMain.this);
            }
        }
    };

    private void setRefreshModes() {

    }

    private void loadGenres() {
        if (AppConfig.useDefaultProgDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }
        // This is a fallback that ends the loading indicator after 15000 ms. It is removed on a
        // normal dismissal and when the view is destroyed.
        handler.removeCallbacks(loadTimeout);
        handler.postDelayed(loadTimeout, 15000);

        setEmptyVisible(rootView, false);
        // The fetch is posted rather than called inline, so it runs after the current lifecycle
        // callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Results arrive through dataCallback, whose paths post their view work back onto
                // this handler.
                SearchApi.fetchGenres("220x146", dataCallback);
            }
        });
    }

    SearchApi.TidalResultCallback dataCallback = new SearchApi.TidalResultCallback() {

        @Override
        public void onSuccess(List<TiDalMainBaseItem> lstItems) {
            if (handler == null)
                return;
            // Only a non-empty result replaces items; a null or empty list keeps the previous
            // items and shows the empty text.
            if (lstItems != null && lstItems.size() > 0) {
                setEmptyVisible(rootView, false);
                items = lstItems;

                // All genres go into one section with mShowNum -1 and type "genres"; for example,
                // 12 genres become one TidalWhatsNewMainItem whose mFeatureList holds those 12
                // entries.
                List<TidalWhatsNewMainItem> datas = new ArrayList<TidalWhatsNewMainItem>();
                if (items != null) {
                    TidalWhatsNewMainItem itemGenres = new TidalWhatsNewMainItem();
                    itemGenres.mShowNum = -1;
                    itemGenres.mTrackType = "genres";
                    itemGenres.mFeatureList.addAll(items);
                    datas.add(itemGenres);
                }

                showGenres(datas);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(loadTimeout);
                        if (AppConfig.useDefaultProgDialog) {
                            showDefaultProgDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        setEmptyVisible(rootView, true);
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable error) {
            if (handler == null)
                return;
            // The empty text appears only when the adapter holds no earlier data, so a failed
            // reload keeps a list that is already on screen.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    handler.removeCallbacks(loadTimeout);
                    if (AppConfig.useDefaultProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    if (adapter == null)
                        return;

                    if (adapter.getData() != null && adapter.getData().size() > 0) {
                        setEmptyVisible(rootView, false);
                    } else {
                        setEmptyVisible(rootView, true);
                    }
                }
            });
        }
    };

    private void showGenres(final List<TidalWhatsNewMainItem> datas) {
        if (handler == null)
            return;
        // Setting the data, removing the fallback and ending the indicator run together on the
        // handler's thread, so the fallback cannot fire after the list is shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setData(datas);
                adapter.notifyDataSetChanged();
                handler.removeCallbacks(loadTimeout);

                if (AppConfig.useDefaultProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

            }
        });
    }


    /**
     * Observer notifications are passed unchanged to the base class.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

    }


}
