/*
 * Shows a list of posts handed in through setPosts, in a pull-to-refresh list under a header bar
 * with back and more buttons. onCreateView inflates once and runs initViews, bindListeners and
 * initData. The adapter receives the posts in onActivityCreated, after the views exist. Tapping a
 * row opens a detail fragment for that post, back pops the stack and more opens the search
 * fragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.rhapsody.PostListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

public class FragRhapsodyRelatedPosts extends FragRhapsodyBase {
    private Button backButton = null;
    private TextView title = null;
    private Button moreButton = null;
    View header;

    PostListAdapter adapter;
    private List<RhapsodyPost> posts = null;
    /**
     * Stores the list reference. It must be set before onActivityCreated, because that is the only
     * place the adapter is filled.
     */
    public void setPosts(List<RhapsodyPost> tracks) {
        this.posts = tracks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);

            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);

        backButton = (Button) rootView.findViewById(R.id.vback);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        // Passes the whole inflated view to initPageView before the list view is looked up.
        this.initPageView(rootView);

        title.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Related_Posts").toUpperCase());

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        adapter = new PostListAdapter(this);
        listView.setAdapter(adapter);
        // A transparent divider with zero height removes the visible separators between rows.
        listView.getRefreshableView().setDivider(new ColorDrawable(PostListAdapter.getColor(R.color.transparent)));
        listView.getRefreshableView().setDividerHeight(0);
    }
    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions count the header, so tapping the first post gives position 1,
                // which becomes index 0, and tapping the header gives 0, which becomes -1 and is
                // ignored.
                if (posts == null || posts.size() == 0) return;

                // skip the list header row
                position = position - 1;
                // Also rejects positions past the end, which can happen if the list view shows
                // rows beyond the posts list.
                if (position < 0 || position >= posts.size()) return;

                FragRhapsodyPostDetail postFrag = new FragRhapsodyPostDetail();
                RhapsodyPost post = posts.get(position);
                postFrag.setPost(post);
                // Passes true and targets R.id.vfrag, the same as the more button.
                replaceFragment(getActivity(), R.id.vfrag, postFrag, true);
            }
        });
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }
    /**
     * One listener serves both buttons and tells them apart by comparing view references.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragRhapsodySearch frag = new FragRhapsodySearch();
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        }
    };

    @Override
    public void initData() {
        // The base setup runs first. enablePullToRefresh is empty, so this adds nothing beyond it.
        super.initData();
        enablePullToRefresh();
    }

    private void enablePullToRefresh() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null or empty list leaves the adapter without data. The adapter comes from initViews,
        // so onCreateView must have run before this.
        if (posts != null && posts.size() > 0) {
            adapter.setData(posts);
        }
    }
}
