package com.zentalia.amazonmusic_library.view.index;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;


import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.base.BaseFragment;
import com.zentalia.amazonmusic_library.bean.ErrorReportData;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.utils.JsonUtils;

import java.util.Observable;

/**
 * The last page of a branch of Amazon Music: a title, and the one node it holds shown as text
 * (such as the explanation of an error).
 */
public class LastNode extends BaseFragment {
    private int containerId;
    private String title;
    private NodeInfo nodeInfo;

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNodeInfo(NodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_prime_last_node;
    }

    @Override
    protected void initViews() {
        ((TextView) rootView.findViewById(R.id.prime_last_node_title)).setText(title);
    }

    @Override
    protected void loadData() {
        if (nodeInfo != null) {
            // A node that carries an explanation (an error report) shows it; any other its title.
            String text = TextUtils.isEmpty(nodeInfo.getExplanation()) ? nodeInfo.getTitle()
                    : JsonUtils.fromJson(nodeInfo.getExplanation(), ErrorReportData.class).getExplanation();
            ((TextView) rootView.findViewById(R.id.prime_last_node_tv)).setText(text);
        }
    }

    @Override
    protected void initListeners() {
        ((ImageView) rootView.findViewById(R.id.prime_last_node_back)).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
