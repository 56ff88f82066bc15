package com.zentalia.callback;

/**
 * Handed to the host with a list request (presets, playlists). Callers that do not need the answer
 * pass an anonymous instance with no body.
 */
public interface ListCallback {
}
