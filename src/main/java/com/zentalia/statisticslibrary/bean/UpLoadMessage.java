package com.zentalia.statisticslibrary.bean;

import java.util.List;

/**
 * Reply of the log-upload request: where and with which temporary credentials the log zip goes
 * to S3, and the names of the metadata keys that carry an e-mail.
 */
public class UpLoadMessage {
    private ApiBean api;

    public ApiBean getApi() {
        return api;
    }

    public static class ApiBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public static class DataBean {
            private String id;
            private String cert;
            private String token;
            private String bucketName;
            private String bucketRegion;
            private String fileKey;
            private String downloadUrl;
            /**
             * The storage address to upload to; absent, the bucket region's own.
             */
            private String endpoint;
            /**
             * Metadata key names: content, subject, recipients, in that order.
             */
            private List<Object> s3Metadata;

            public String getId() {
                return id;
            }

            public String getCert() {
                return cert;
            }

            public String getToken() {
                return token;
            }

            public String getBucketName() {
                return bucketName;
            }

            public String getBucketRegion() {
                return bucketRegion;
            }

            public String getFileKey() {
                return fileKey;
            }

            public String getDownloadUrl() {
                return downloadUrl;
            }

            public String getEndpoint() {
                return endpoint;
            }

            public List<Object> getS3Metadata() {
                return s3Metadata;
            }
        }
    }
}
