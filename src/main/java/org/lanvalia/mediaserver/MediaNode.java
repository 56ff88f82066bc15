package org.lanvalia.mediaserver;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * One entry of the phone's media server: a DIDL object (a container or a track) under its id, and
 * for a track the path of the file that the server's HTTP part sends.
 */
public class MediaNode {
    private final String id;
    private final DIDLObject object;
    private final String filePath;

    public MediaNode(String id, DIDLObject object, String filePath) {
        this.id = id;
        this.object = object;
        this.filePath = filePath;
    }

    public String getId() {
        return id;
    }

    public DIDLObject getObject() {
        return object;
    }

    /** The object as a container, or null when it is a track. */
    public Container getContainer() {
        return object instanceof Container ? (Container) object : null;
    }

    /** The object as a track, or null when it is a container. */
    public Item getItem() {
        return object instanceof Item ? (Item) object : null;
    }

    public String getFilePath() {
        return filePath;
    }
}
