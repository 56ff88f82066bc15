package com.zentalia.amazonmusic_library.view;

import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.utils.NodeType;

import java.util.List;

/**
 * A page that shows the nodes of an Amazon Music page, as its presenter loads them.
 */
public interface NodeView {
    /** The nodes came, of this type; hasMore tells whether a next page (nextPage) exists. */
    void onNodesLoaded(List<NodeInfo> nodes, NodeType type, boolean hasMore, String nextPage);

    /** Loading started. */
    void showEmpty();

    /** Loading ended. */
    void refresh();

    /** The page could not be loaded. */
    void showErrorView();

    /** A message of the service, such as an upsell. */
    void showMessage(String message);

    /** Puts the list back in place of the error view and loads again. */
    void restoreList();

    /** An error report of the service (JSON). */
    void showError(String error);
}
