package org.teleal.cling.support.playqueue.callback.browsequeue.douban;

import org.jupnp.model.meta.Service;
import org.teleal.cling.support.playqueue.callback.SetSongsRecord;

/**
 * Records a song in a queue of the speaker: SetSongsRecord with the queue name, the song id and
 * the action "add".
 */
public abstract class AddSongsRecord extends SetSongsRecord {

    public AddSongsRecord(Service service, String queueName, String songId) {
        super(service, queueName, songId, "add");
    }
}
