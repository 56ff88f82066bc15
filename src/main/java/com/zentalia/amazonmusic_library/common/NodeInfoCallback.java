/*
 * Receives a loaded NodeInfo; PrimeMusicRepository.loadPlayUrl passes null on every failure.
 */
package com.zentalia.amazonmusic_library.common;

import com.zentalia.amazonmusic_library.bean.NodeInfo;

public interface NodeInfoCallback {
    void onNodeLoaded(NodeInfo nodeInfo);
}
