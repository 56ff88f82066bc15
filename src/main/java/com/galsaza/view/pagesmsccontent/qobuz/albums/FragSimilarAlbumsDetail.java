/*
 * Shows, in a pull-to-refresh grid, albums in the same genre as a release handed in through
 * setRelease, and opens a release detail page when one is tapped. The view is inflated once; after
 * the switch animation ends, the grid shows the items already held or requests albums by genre
 * from QobuzApi. dataListener merges the results into items, and showLogoutDialog pushes items
 * into the adapter and toggles the empty message. Every UI change is posted through handler.
 */
package com.galsaza.view.pagesmsccontent.qobuz.albums;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.QobuzAlbumsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragSimilarAlbumsDetail extends FragQobuzBase
{
    private Resources resources = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; the listener
     * callbacks use it to touch views.
     */
    private Handler handler = new Handler();
    private String title = "";
    private QobuzAlbumsAdapter adapter = null;
    /**
     * Backing list for the grid; it can be replaced by setItems or by the first fetched batch.
     */
    private List<QobuzBaseItem> items = new ArrayList();
    private QobuzNewReleasesItem newRelease = null;
    /**
     * Start index sent with each genre request; with 0, the first page is requested.
     */
    private int offset = 0;

    com.galsaza.action.qobuz.QobuzApi.QobuzAlbumsListener dataListener = new QobuzApi.QobuzAlbumsListener()
    {
        @Override
        public void onSuccess(final List<QobuzBaseItem> rels)
        {
            // Stops the pull indicator and hides whichever loading dialog AppConfig selects, on
            // the handler thread, whatever the fetched batch holds.
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    if(AppConfig.useCustomLoadingDialog) hideProgressDialog();
                    else WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });

            // Append the fetched albums to the current list, or take them as the list when it is empty
            if((offset!=0||rels!=null)&&rels.size()>0&&(rels!=null||rels.size()>0)){
                if(items!=null&&items.size()>0){
                    items.addAll(rels);
                }else{
                    // The fetched list object itself becomes the backing list, so later appends
                    // change that same list.
                    items = rels;
                }
            }
            // Renders even when nothing was appended, so an empty first result shows the
            // no-results message.
            showLogoutDialog();
        }

        @Override
        public void onFailure(Throwable throwable, final int errCode)
        {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    // On failure, items is left as it was, and the grid or the empty message is
                    // redrawn from it.
                    showLogoutDialog();
                    if(AppConfig.useCustomLoadingDialog) hideProgressDialog();
                    else WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }
    };

    /**
     * Must be called before the switch animation ends, since the fetch reads newRelease.genre_id;
     * stitle becomes the header text.
     */
    public void setRelease(QobuzNewReleasesItem rlitem, String stitle){
        newRelease = rlitem;
        title = stitle;
    }

    public void setItems(List<QobuzBaseItem> items)
    {
        this.items = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating and wiring only once keeps the view and the loaded items when the fragment is
        // shown again, so onSwitchAnimationEnd can skip the fetch.
        if (rootView == null)
        {
            rootView = inflater.inflate(com.galsaza.AudioCast.R.layout.frag_similar_albums_detail, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.setJustScrolling(true);
        // Only pulling at the bottom end of the grid shows the refresh indicator.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));

    }

    @Override
    protected void onSwitchAnimationEnd()
    {
        // Runs 100 ms after the switch animation; a non-empty list, for example one passed to
        // setItems, is shown without a network request.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                try{
                    if(items!=null&&items.size()>0){
                        showLogoutDialog();
                        return;
                    }
                    updateRefreshMode();
                }catch(Exception e){
                }
            }
        },100);
    }


    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();
        titleView = (TextView)rootView.findViewById(com.galsaza.AudioCast.R.id.vtitle);
        backButton = (Button)rootView.findViewById(com.galsaza.AudioCast.R.id.vback);
        moreButton = (Button)rootView.findViewById(com.galsaza.AudioCast.R.id.vmore);
        emptyLayout = (RelativeLayout)rootView.findViewById(com.galsaza.AudioCast.R.id.emtpy_layout);
        emptyTextView = (TextView)rootView.findViewById(com.galsaza.AudioCast.R.id.emtpy_textview);
        this.gridView = ((PTRGridView)rootView.findViewById(com.galsaza.AudioCast.R.id.vgrid));
        // A null title gives an empty header; otherwise it is upper-cased, so "Rock" shows as
        // "ROCK".
        titleView.setText(title==null?"": title.toUpperCase());
        initPageView(rootView);
        // The no-results layout stays hidden until a load finishes.
        setEmptyVisible(false);

        adapter = new QobuzAlbumsAdapter(getActivity(), this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bindListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the custom progress dialog before leaving, so an unfinished load does not
                // leave it on screen.
                if(AppConfig.useCustomLoadingDialog) hideProgressDialog();
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        FragNewReleaseDetail detailFrag = new FragNewReleaseDetail();
                        // Each grid entry is cast to a release item; position is read from items
                        // when the posted task runs, not when the tap happens.
                        detailFrag.setReleaseItem((QobuzNewReleasesItem) items.get(position));
                        FragQobuzBase.switchFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, detailFrag, true);
                    }
                });

            }
        });
    }

    @Override
    public void initData()
    {
    }

    private void updateRefreshMode(){
        // The custom dialog is configured through the shared dialogItem and can be closed by back
        // navigation; otherwise the app-wide loading dialog is shown with a localized message.
        if(AppConfig.useCustomLoadingDialog){
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        }else WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));

        // Asks for up to 500 albums of the release's genre, starting at offset; the outcome
        // arrives in dataListener.
        QobuzApi.getAlbumsByGenre(newRelease.genre_id, offset, 500, dataListener);
    }

    /**
     * Despite its name, this redraws the grid: it gives the adapter the current list and shows the
     * no-results layout when the list is null or empty.
     */
    private void showLogoutDialog(){
        if(handler==null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(items==null||items.size()==0) {
                    setEmptyVisible(true);
                }else {
                    setEmptyVisible(false);
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setEmptyVisible(boolean bvisible){
        if(bvisible){
            emptyLayout.setVisibility(View.VISIBLE);
            // Message text is looked up from skin strings each time the empty layout is shown.
            String noReults = SkinStrings.getString("qobuz_No_Results");
            emptyTextView.setText(noReults);
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        // Only a fragment-hide menu message triggers the posted task; every other message stops at
        // the base class.
        if (((data instanceof MessageMenuObject)) && (((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE))
        {
            if(handler==null){
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }
}
