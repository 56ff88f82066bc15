package org.teleal.cling.support.playqueue.callback.util;

import org.teleal.cling.support.playqueue.callback.model.EQuality;

/**
 * The streaming quality that new play queues are sent with.
 */
public class QualitySettings {
    public static EQuality currentQuality = EQuality.COMPRESS_DEFINITION;
}
