package org.teleal.cling.support.playqueue.callback.browsequeue.total;

/**
 * The Douban queue of the speaker, with its sign-in state.
 */
public class SourceItemDouban extends SourceItemAccount {
}
