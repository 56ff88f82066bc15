/*
 * Shows the categories that QQFMApi.getCategoryList returns for this page's categoryId, which
 * defaults to "0" from the base class. Creation inflates the shared layout, wires the back button
 * and row clicks, and starts the request. Success fills CategoryListAdapter and hides the loading
 * dialog, while failure only hides the dialog. Tapping a category creates a FragQQFMAlbumList,
 * gives it that category's id and name as its categoryId and title, and pushes it into the vfrag
 * container. This chains the category list to the album list.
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
import com.galsaza.view.pagesmsccontent.qqfm.adapter.CategoryListAdapter;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMApi;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMCallback;
import com.galsaza.view.pagesmsccontent.qqfm.model.CategoryListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import java.util.List;

public class FragQQFMCategoryList extends FragQQFMBase {

    View rootView;
    ListView listView;
    Button backButton;
    Button moreButton;
    CategoryListAdapter adapter;

    TextView titleView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as FragQQFMAlbumList. initViews must run before initListeners and
        // loadCategories because both use the views it assigns.
        rootView = inflater.inflate(R.layout.fragment_frag_qqfm, null);
        initViews();
        initListeners();
        loadCategories();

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
        // title defaults to an empty string in the base class, so the header stays blank unless
        // setTitle ran before the view was created.
        titleView.setText(title.toUpperCase());

        adapter = new CategoryListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void loadCategories() {
        QQFMApi.getCategoryList(categoryId, new QQFMCallback() {
            @Override
            public void onSuccess(List<? extends QQFMBaseItem> items) {
                // The whole result replaces the adapter's items in one step. The loading dialog is
                // hidden on both outcomes.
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

        listView.setOnItemClickListener(this::onCategoryItemClick);

    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onCategoryItemClick(AdapterView<?> adapter, View view, int i, long l) {
        // The adapter's item at position i is cast to a category bean. A null item ends the click
        // without opening a page.
        CategoryListResult.CategoryListBean bean = (CategoryListResult.CategoryListBean) adapter.getAdapter().getItem(i);
        if (bean == null) {
            return;
        }

        FragQQFMAlbumList albumList = new FragQQFMAlbumList();
        // The category id becomes the next page's categoryId for its album request, and the
        // category name becomes its title, both set before the page is added.
        albumList.setCategoryId(bean.getCategory_id());
        albumList.setTitle(bean.getCategory_name());
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, albumList, true);
    }

}
