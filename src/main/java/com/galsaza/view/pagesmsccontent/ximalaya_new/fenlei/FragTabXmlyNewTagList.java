/*
 * Shows the tags of one category as a list. The caller sets a title and a category before the view
 * is created. On each resume, the fragment shows a loading dialog and requests the category's tags
 * through XmlySearchApi. The callback closes the dialog and posts the result to a Handler, which
 * refills the adapter and toggles the empty label. Tapping a tag opens an album list for that
 * category and tag, and the more button opens the search fragment.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlyTagCallback;
import com.galsaza.adapter.xmly.TagListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewCategoriesListItem;
import com.galsaza.model.ximalaya_new.XmlyNewTagListItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewBase;
import com.galsaza.view.pagesmsccontent.ximalaya_new.search.FragTabXmlyNewSearchMain;

import java.util.List;

public class FragTabXmlyNewTagList extends FragTabXmlyNewBase {

	/**
	 * Category item
	 */
	private XmlyNewBaseItem categoryItem = null;

	/**
	 * A label to show, while list is empty
	 */
	private TextView emptyLabel = null;

	/**
	 * A button to go back
	 */
	private Button backButton = null;

	/**
	 * A button to more action
	 */
	private Button moreButton = null;

	/**
	 * A label to show the title
	 */
	private TextView titleView = null;

	/**
	 * The adapter for the list
	 */
	private TagListAdapter adapter = null;

	/**
	 * A handler to update data
	 */
	private Handler handler = new Handler();

	/**
	 * The resources object
	 */
	private Resources resources = null;

	/**
	 * Title
	 */
	private String title = "";

	/**
	 * The title is only applied in initViews, so it must be set before onCreateView to appear.
	 */
	public void setTitle(String t){
		title = t;
	}

	/**
	 * The item is later cast to XmlyNewCategoriesListItem to read its id. If it stays null,
	 * loadTags returns without fetching anything.
	 */
	public void setCategoryItem(XmlyNewBaseItem item){
		categoryItem = item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_xmly_new_fenlei_detail, null);
		initViews();
		bindListeners();
		initData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tags are fetched again on every resume, so returning from an album list or search
		// reloads the list.
		loadTags();
	}

	/**
	 * Initialize views
	 */
	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		emptyLabel = (TextView) rootView.findViewById(R.id.id_emptylable);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		titleView.setText(title);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		initListView(rootView );

		((PullableListViewWithControl) listView).setCanPullDown(false);
		((PullableListViewWithControl) listView).setCanPullUp(false);

		emptyLabel.setText(SkinStrings.getString("ximalaya_No_Results"));
		// Hidden until a load finishes; the callbacks decide whether it is shown.
		emptyLabel.setVisibility(View.GONE);

		adapter = new TagListAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	/**
	 * Add listeners to views
	 */
	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragTabXmlyNewSearchMain searchFrag = new FragTabXmlyNewSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, searchFrag, true);
			}
		});

		// The tapped position is used directly as an index into the adapter's item list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter == null) {
					return;
				}
				XmlyNewTagListItem tagListItem = (XmlyNewTagListItem) adapter.getItems().get(position);
				FragTabXmlyNewAlbumList  albumList = new FragTabXmlyNewAlbumList();
				// Passes the category's numeric id together with the tapped tag's name, so the
				// album list is filtered by both.
				albumList.setCategory(((XmlyNewCategoriesListItem)categoryItem).id, tagListItem.tag_name);
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, albumList, true);
			}
		});
	}

	@Override
	public void initData() {
		super.initData();
	}

	/**
	 * Load the tags of the category
	 */
	private void loadTags() {
		if (categoryItem == null) {
			return;
		}
		// The dialog is closed in both onFailure and onSuccess, so every request that starts ends
		// with it dismissed.
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
		XmlySearchApi.fetchTagList(((XmlyNewCategoriesListItem)categoryItem).id, dataCallback);
	}

	/**
	 * A callback to receive the tag list
	 */
	XmlyTagCallback dataCallback = new XmlyTagCallback() {

		@Override
		public void onFailure(Throwable error) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			// The adapter is not cleared here, so any previously loaded tags remain in the list
			// beneath the label.
			emptyLabel.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSuccess(List<XmlyNewBaseItem> tags) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			// The dialog is closed before the list update is posted, so it disappears before the
			// new rows are drawn.
			showTags(tags);
		}
	};

	/**
	 * Update list
	 */
	private void showTags(final List<XmlyNewBaseItem> tags) {
		if (handler == null) {
			return;
		}

		if (adapter == null) {
			return;
		}

		// The update runs later on the Handler's thread, not inside the callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null or empty result shows the label. For example, an empty list gives size 0,
				// so the else branch runs.
				if (tags != null && tags.size() > 0) {
					emptyLabel.setVisibility(View.GONE);
				} else {
					emptyLabel.setVisibility(View.VISIBLE);
				}
				// The adapter receives the list as given, including null.
				adapter.setItems(tags);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
