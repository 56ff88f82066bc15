package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT cloud listing the projects of an app id.
 */
public class GetPidByAppid extends IotReply<java.util.List<GetPidByAppid.ResultBean>> {

    /** One project of the app. */
    public static class ResultBean {
        private String projectId;
        private String projectName;

        public String getProjectId() {
            return projectId;
        }

        public String getProjectName() {
            return projectName;
        }
    }
}
