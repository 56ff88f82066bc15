package com.galsaza.model;

import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * One entry of a media server's ContentDirectory listing: a container (folder) or an item
 * (track), with the service it was browsed from.
 */
public class ContentItem {
    private DIDLObject object;
    private Container container;
    private Service service;

    public ContentItem(Container container, Service service) {
        this.object = container;
        this.container = container;
        this.service = service;
    }

    public ContentItem(Item item, Service service) {
        this.object = item;
        this.service = service;
    }

    /**
     * The root entry heading a server's top listing; it is kept like any container entry.
     */
    public ContentItem(Container container, Service service, boolean root) {
        this(container, service);
    }

    public boolean isContainer() {
        return object instanceof Container;
    }

    public boolean isContainerItem() {
        return isContainer();
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    /**
     * The entry's DIDL object, as the type the caller expects (Container or Item).
     */
    @SuppressWarnings("unchecked")
    public <T extends DIDLObject> T getItem() {
        return (T) object;
    }

    /**
     * The track of an item entry; null for a container.
     */
    public Item getItemData() {
        return object instanceof Item ? (Item) object : null;
    }

    public Service getService() {
        return service;
    }

    @Override
    public String toString() {
        return object == null ? "" : object.getTitle();
    }
}
