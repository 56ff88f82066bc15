package org.lanvalia.mediaserver;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The content of the phone's media server, by object id. The root container "0" holds one
 * container, "2" ("Audios"), into which the song queries put every track they read
 * ({@link #getInstance()}); each track is registered under its id with its file path.
 */
public class MusicRegistry {
    /** Id of the root container of the content directory. */
    public static final String ROOT_ID = "0";
    /** Id of the container that holds the phone's songs. */
    public static final String AUDIO_ID = "2";

    private static final Map<String, MediaNode> nodes = new ConcurrentHashMap<String, MediaNode>();
    private static MediaNode root;
    private static MediaNode audios;

    static {
        clear();
    }

    /**
     * The container node that the phone's songs are added to.
     */
    public static synchronized MediaNode getInstance() {
        return audios;
    }

    /**
     * The root node of the content directory.
     */
    public static synchronized MediaNode getRoot() {
        return root;
    }

    /**
     * Registers a node under its id, replacing one already there.
     */
    public static void register(String id, MediaNode node) {
        nodes.put(id, node);
    }

    /**
     * The node registered under id, or null.
     */
    public static MediaNode get(String id) {
        if (id == null) {
            return null;
        }
        return nodes.get(id);
    }

    /**
     * Drops every track and starts again from an empty root and audio container.
     */
    public static synchronized void clear() {
        nodes.clear();
        Container rootContainer = new Container(ROOT_ID, "-1", "Root", "Sample Media Host",
                new DIDLObject.Class("object.container"), 1);
        rootContainer.setRestricted(true);
        rootContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        Container audioContainer = new Container(AUDIO_ID, ROOT_ID, "Audios", "Sample Media Host",
                new DIDLObject.Class("object.container"), 0);
        audioContainer.setRestricted(true);
        audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootContainer.addContainer(audioContainer);
        root = new MediaNode(ROOT_ID, rootContainer, null);
        audios = new MediaNode(AUDIO_ID, audioContainer, null);
        nodes.put(ROOT_ID, root);
        nodes.put(AUDIO_ID, audios);
    }
}
