package org.lanvalia.mediaserver.scanner;

import java.io.File;
import java.util.List;

/**
 * Told the outcome of a {@link MediaScanner#scan} run.
 */
public interface ScanCallback {

    /**
     * The scan has ended; fileList holds the audio files that were handed to the system's media
     * scanner.
     */
    void onResult(List<File> fileList);

    /**
     * The scan could not run.
     */
    void onError();
}
