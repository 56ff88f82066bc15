package com.galsaza.model.qobuz;

import java.io.Serializable;

/**
 * Common type of every Qobuz list entry that the API client returns and the Qobuz adapters show.
 * Serializable, so an entry can travel in an Intent extra.
 */
public class QobuzBaseItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
