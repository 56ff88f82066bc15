package com.zentalia.statisticslibrary.bean;

/**
 * Reply of the device-info request: a message ("success" when it worked) and the configuration
 * for sending events (the AWS stream, its credentials, the collect flag and the allowed levels).
 */
public class DeviceBackData {
    private String message;
    private ApiBean api;

    public String getMessage() {
        return message;
    }

    public ApiBean getApi() {
        return api;
    }

    public static class ApiBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        /**
         * The event stream configuration. expiration is the time, in seconds since 1970, after
         * which it must be fetched again.
         */
        public static class DataBean {
            private String endpoint;
            private String content_type;
            private String amz_target;
            private String id;
            private String cert;
            private String token;
            private String service;
            private String region;
            private String streamname;
            private int xZentaliaCollect;
            private String appLevel;
            private long expiration;

            public String getEndpoint() {
                return endpoint;
            }

            public String getContent_type() {
                return content_type;
            }

            public String getAmz_target() {
                return amz_target;
            }

            public String getId() {
                return id;
            }

            public String getCert() {
                return cert;
            }

            public String getToken() {
                return token;
            }

            public String getService() {
                return service;
            }

            public String getRegion() {
                return region;
            }

            public String getStreamname() {
                return streamname;
            }

            public int getXZentaliaCollect() {
                return xZentaliaCollect;
            }

            /**
             * The allowed levels as a JSON array text, e.g. ["INFO","ERROR"].
             */
            public String getAppLevel() {
                return appLevel;
            }

            public long getExpiration() {
                return expiration;
            }
        }
    }
}
