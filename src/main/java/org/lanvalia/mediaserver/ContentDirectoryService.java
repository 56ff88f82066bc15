package org.lanvalia.mediaserver;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ContentDirectory service of the phone's media server: browses the content that
 * {@link MusicRegistry} holds, by object id, a page at a time.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter,
                               long firstResult, long maxResults, SortCriterion[] orderby)
            throws ContentDirectoryException {
        MediaNode node = MusicRegistry.get(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        try {
            DIDLContent didl = new DIDLContent();
            if (browseFlag == BrowseFlag.METADATA) {
                add(didl, node.getObject());
                return new BrowseResult(generate(didl), 1, 1);
            }
            List<DIDLObject> children = children(node.getContainer());
            int from = (int) Math.min(firstResult, children.size());
            int to = maxResults == 0 ? children.size()
                    : (int) Math.min(children.size(), from + maxResults);
            for (DIDLObject child : children.subList(from, to)) {
                add(didl, child);
            }
            return new BrowseResult(generate(didl), to - from, children.size());
        } catch (ContentDirectoryException e) {
            throw e;
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /**
     * The containers, then the tracks of a container, each id once (the song queries may add a
     * track again when they read it again).
     */
    private List<DIDLObject> children(Container container) {
        List<DIDLObject> list = new ArrayList<DIDLObject>();
        if (container == null) {
            return list;
        }
        list.addAll(container.getContainers());
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        for (Item item : container.getItems()) {
            items.put(item.getId(), item);
        }
        list.addAll(items.values());
        return list;
    }

    /**
     * The DIDL text, with the "#IP_Param#" that the tracks' resources hold in place of the host
     * replaced by the phone's address and the HTTP server's port.
     */
    private String generate(DIDLContent didl) throws Exception {
        String host = MediaServerConfig.getLocalAddress() + ":" + MediaServerConfig.port + "/";
        return new DIDLParser().generate(didl).replace("#IP_Param#", host);
    }

    private void add(DIDLContent didl, DIDLObject object) {
        if (object instanceof Container) {
            didl.addContainer((Container) object);
        } else if (object instanceof Item) {
            didl.addItem((Item) object);
        }
    }
}
