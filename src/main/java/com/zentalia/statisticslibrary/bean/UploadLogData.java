package com.zentalia.statisticslibrary.bean;

/**
 * A pending log upload: the upload parameters as JSON and the path of the zip to send.
 */
public class UploadLogData {
    private String upload_params;
    private String upload_file_path;

    public String getUpload_params() {
        return upload_params;
    }

    public void setUpload_params(String upload_params) {
        this.upload_params = upload_params;
    }

    public String getUpload_file_path() {
        return upload_file_path;
    }

    public void setUpload_file_path(String upload_file_path) {
        this.upload_file_path = upload_file_path;
    }
}
