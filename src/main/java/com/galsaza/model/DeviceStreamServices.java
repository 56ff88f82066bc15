package com.galsaza.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The speaker's "StreamCapability" answer, read with Gson: a version, and the music services with
 * the version of each.
 */
public class DeviceStreamServices implements Serializable {

    /**
     * One music service and its version.
     */
    public static class StreamService implements Serializable {
        public String name;
        public String version;
    }

    private String version;
    private List<StreamService> streams = new ArrayList<StreamService>();

    public String getVersion() {
        return version;
    }

    /**
     * The version of the named service (compared without case), or null when the speaker does
     * not list it.
     */
    public String getStreamServiceVersion(String name) {
        if (streams == null || name == null) {
            return null;
        }
        for (StreamService s : streams) {
            if (s != null && name.equalsIgnoreCase(s.name)) {
                return s.version;
            }
        }
        return null;
    }
}
