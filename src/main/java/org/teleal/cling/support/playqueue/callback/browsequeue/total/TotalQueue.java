package org.teleal.cling.support.playqueue.callback.browsequeue.total;

import java.util.ArrayList;
import java.util.List;

/**
 * All queues the speaker holds (its TotalQueue), in the order it listed them.
 */
public class TotalQueue {
    public List<SourceItemBase> items = new ArrayList<SourceItemBase>();

    /**
     * The queues of one source, e.g. "Pandora"; the name is compared ignoring case.
     */
    public List<SourceItemBase> getItemsBySource(String source) {
        List<SourceItemBase> result = new ArrayList<SourceItemBase>();
        for (SourceItemBase item : items) {
            if (item.Source != null && item.Source.equalsIgnoreCase(source)) {
                result.add(item);
            }
        }
        return result;
    }
}
