/*
 * Shows a grid of items loaded through IHeartDataLoader.loadPerfectFor. Tapping a cell opens a
 * detail fragment for that item. The first load happens when the fragment's activity is created
 * and no items are held yet. PerfectForCallback keeps the adapter and perfectForItems in step, and
 * openItem reads perfectForItems by grid position. A failure toast appears only while tab 2 is
 * selected.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.adapter.iheartradio.PerfectForAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.newiheartradio.model.IHeartRadioPerfectItem;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragPrivateMainContent;

import java.util.List;

public class IHeartRadioPerfectFor extends IHeartRadioBase {

    private PerfectForAdapter adapter = null;
    private List<IHeartRadioPerfectItem> perfectForItems = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once; later calls reuse rootView together with its
        // adapter and items.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_listview, null);
            initViews();
            setListeners();
            initData();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // resources is assigned here because initData reads it for the grid padding and spacing,
        // and initData runs after initViews.
        resources = WAApplication.instance.getResources();
        gridView = (PTRGridView) this.rootView.findViewById(R.id.vgrid);
        adapter = new PerfectForAdapter(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void setListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openItem(i);
            }
        });
    }

    @Override
    public void initData() {
        // getDimension returns a float, and the int casts truncate it. Padding and both spacings
        // use the same width_20 value.
        gridView.setPadding((int)resources.getDimension(R.dimen.width_20), 0, (int) resources.getDimension(R.dimen.width_20), 0);
        gridView.getRefreshableView().setVerticalSpacing((int)resources.getDimension(R.dimen.width_20));
        gridView.getRefreshableView().setHorizontalSpacing((int)resources.getDimension(R.dimen.width_20));
    }

    /**
     * The grid position indexes perfectForItems, which is the same list handed to the adapter, so
     * it names the tapped cell.
     */
    private void openItem(int position) {
        IHeartRadioActivityDetail pef = new IHeartRadioActivityDetail();
        pef.setDetailInfo(perfectForItems.get(position));
        pef.setItemInfo(itemInfo);
        replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), pef, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading is skipped when items are kept from an earlier view, so coming back to the
        // fragment does not fetch again.
        if (perfectForItems == null || perfectForItems.size() == 0) {
            loadData();
        }
    }

    PerfectForCallback callback = null;
    private void loadData() {
        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true,10000);

        if (callback == null)
            callback = new PerfectForCallback();
        IHeartDataLoader.loadPerfectFor(callback);
    }

    /**
     * On success the adapter and perfectForItems are set together. On an empty result or a failure
     * both are cleared. Every path shows or hides the empty view and closes the loading dialog.
     */
    class PerfectForCallback implements IHeartDataLoader.ListCallback<IHeartRadioPerfectItem> {

        @Override
        public void onSuccess(List<IHeartRadioPerfectItem> items, boolean hasMoreItems) {
            if (items == null || items.size() == 0) {
                adapter.setItems((List<IHeartRadioPerfectItem>) null);
                perfectForItems = null;
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                return;
            }

            adapter.setItems(items);
            perfectForItems = items;
            showEmptyView(rootView, false, null);
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }

        @Override
        public void onFailure(Throwable error) {
            adapter.setItems((List<IHeartRadioPerfectItem>) null);
            perfectForItems = null;
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            showFailureIfNeeded();
        }
    }

    /**
     * The failure toast is shown only when NFragPrivateMainContent.selectedTab is 2. On any other
     * tab a failure shows only the empty view.
     */
    private void showFailureIfNeeded() {
        if (NFragPrivateMainContent.selectedTab == 2) {
            String message = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Fail");
            WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, message);
        }
    }

    /**
     * Turns off the base class blur. getBackgroundColor below supplies a transparent background.
     */
    @Override
    protected boolean isBlurEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

}
