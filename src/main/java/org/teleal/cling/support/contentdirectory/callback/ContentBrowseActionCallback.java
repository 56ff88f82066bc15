package org.teleal.cling.support.contentdirectory.callback;

import com.galsaza.model.ContentItem;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Browses the direct children of one container of a media server's ContentDirectory and hands
 * them on as a list of ContentItem: the sub-containers first, then the items, each in the order
 * the server sent them. A failed browse is only logged.
 */
public abstract class ContentBrowseActionCallback extends Browse {

    private static final Logger logger = Logger.getLogger(ContentBrowseActionCallback.class.getName());

    private final Service service;

    public ContentBrowseActionCallback(Service service, Container container) {
        super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN, "*", 0, null);
        this.service = service;
    }

    /**
     * Browses one page: at most maxResults children, starting at firstResult.
     */
    public ContentBrowseActionCallback(Service service, long firstResult, long maxResults, Container container) {
        super(service, container.getId(), BrowseFlag.DIRECT_CHILDREN, "*", firstResult, maxResults);
        this.service = service;
    }

    @Override
    public void received(ActionInvocation actionInvocation, DIDLContent didl) {
        ArrayList<ContentItem> list = new ArrayList<ContentItem>();
        for (Container childContainer : didl.getContainers()) {
            list.add(new ContentItem(childContainer, service));
        }
        for (Item childItem : didl.getItems()) {
            list.add(new ContentItem(childItem, service));
        }
        receivedItems(list);
    }

    @Override
    public void updateStatus(Status status) {
        logger.fine("Browse status: " + status);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        logger.warning("Browse failed: " + defaultMsg);
    }

    /**
     * Receives the children of the browsed container.
     */
    public abstract void receivedItems(ArrayList<ContentItem> list);
}
