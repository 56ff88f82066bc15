/*
 * Shows the albums of one category as a list. When the view is created it inflates the shared
 * layout, wires the back button and row clicks, and then asks QQFMApi for the albums of the
 * categoryId set earlier through setCategoryId. Results arrive through QQFMCallback and fill
 * AlbumListAdapter. Success and failure both hide the loading dialog, and a failure leaves the
 * list empty. Tapping a row hands that album bean to a new FragQQFMAlbumShowList, which is pushed
 * into the vfrag container.
 */
package com.galsaza.view.pagesmsccontent.qqfm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qqfm.adapter.AlbumListAdapter;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMApi;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMCallback;
import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import java.util.List;

public class FragQQFMAlbumList extends FragQQFMBase {
    View rootView;
    ListView listView;
    Button backButton;
    Button moreButton;
    AlbumListAdapter adapter;

    TextView titleView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the XML root's layout params are not
        // applied. initViews must run before initListeners and loadAlbumList because both use the
        // views it assigns.
        rootView = inflater.inflate(R.layout.fragment_frag_qqfm, null);
        initViews();
        initListeners();
        loadAlbumList();

        return rootView;
    }

    @Override
    public void initViews() {
        backButton = rootView.findViewById(R.id.vback);
        moreButton = rootView.findViewById(R.id.vmore);
        titleView = rootView.findViewById(R.id.vtitle);
        listView = rootView.findViewById(R.id.vlist);
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(rootView);
        // title comes from setTitle and defaults to an empty string in the base class, so the
        // header stays blank unless it was set before the view is created.
        titleView.setText(title.toUpperCase());

        adapter = new AlbumListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void loadAlbumList() {
        QQFMApi.getAlbumList(categoryId, new QQFMCallback() {
            @Override
            public void onSuccess(List<? extends QQFMBaseItem> items) {
                // The adapter is the one built in initViews. The whole result replaces its items
                // in one step, and the list redraws through notifyDataSetChanged.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            }

            @Override
            public void onFailure(Throwable ex) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }


    @Override
    public void initListeners() {
        super.initListeners();

        backButton.setOnClickListener(this::onBackClick);

        listView.setOnItemClickListener(this::onAlbumItemClick);

    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onAlbumItemClick(AdapterView<?> adapter, View view, int i, long l) {
        // The adapter's item at position i is cast to an album bean. A null item ends the click
        // without opening a page.
        AlbumListResult.AlbumListBean bean = (AlbumListResult.AlbumListBean) adapter.getAdapter().getItem(i);
        if (bean == null) {
            return;
        }

        FragQQFMAlbumShowList showList = new FragQQFMAlbumShowList();
        // setAlbumBean also copies the album name and id into the new page's base fields, which it
        // needs before its view is created.
        showList.setAlbumBean(bean);
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, showList, true);
    }


}
