package org.teleal.cling.support.playqueue.callback.browsequeue.total;

/**
 * The Pandora queue of the speaker, with its sign-in state.
 */
public class SourceItemPandora extends SourceItemAccount {
}
