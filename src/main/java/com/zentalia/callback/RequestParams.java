package com.zentalia.callback;

/**
 * Parameters of a request handed to the host. Callers that need nothing beyond the request itself
 * pass an anonymous instance with no body.
 */
public interface RequestParams {
}
