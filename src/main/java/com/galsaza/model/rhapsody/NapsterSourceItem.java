package com.galsaza.model.rhapsody;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The source of a Napster queue sent to the speaker: the list's name and address, and the
 * account the speaker plays it with.
 */
public class NapsterSourceItem extends SourceItemBase {
}
