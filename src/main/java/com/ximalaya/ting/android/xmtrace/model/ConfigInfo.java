package com.ximalaya.ting.android.xmtrace.model;

import java.util.List;

/**
 * The messages of the config version check: which configs the library asks about, the server's
 * answer, and the version of one config file.
 */
public class ConfigInfo {

    /** The app's own trace config. */
    public static final int TYPE_MAIN = 1;
    /** The config of one React Native app. */
    public static final int TYPE_RN = 2;
    /** An extra config named by the server. */
    public static final int TYPE_EXTRA = 3;

    /** One config the check asks about. */
    public static class Request {
        public int type;
        public String appName;
        public String version;
    }

    /** A check for the configs of a type, made for this device. */
    public static class RequestInfo extends Request {
        public String deviceId;

        public RequestInfo(int type, String deviceId, String version) {
            this.type = type;
            this.deviceId = deviceId;
            this.version = version;
        }
    }

    /** The server's answer to a check. */
    public static class Response {
        public int ret;
        public String msg;
        public ResultInfo data;
    }

    /** The current versions of the configs asked about. */
    public static class ResultInfo {
        public List<VersionInfo> versionInfos;
    }

    /** The version of one config file and where it is. */
    public static class VersionInfo {
        public int type;
        public String configVersion;
        public String version;
        public String path;
        public int cid;
        private String name;
        private String appName;

        public VersionInfo(String path, String configVersion, int cid) {
            this.path = path;
            this.configVersion = configVersion;
            this.cid = cid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAppName() {
            return appName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof VersionInfo)) {
                return false;
            }
            VersionInfo other = (VersionInfo) o;
            return type == other.type && cid == other.cid
                    && java.util.Objects.equals(configVersion, other.configVersion)
                    && java.util.Objects.equals(version, other.version)
                    && java.util.Objects.equals(path, other.path);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(type, cid, configVersion, version, path);
        }

        @Override
        public String toString() {
            return "type=" + type + " configVersion=" + configVersion + " version=" + version + " path=" + path;
        }
    }
}
