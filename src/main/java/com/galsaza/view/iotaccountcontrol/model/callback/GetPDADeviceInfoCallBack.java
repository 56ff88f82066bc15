/*
 * Holds the endpoints read from the speaker, each with an id, a friendly name and a description;
 * of these fields only the friendly name can be changed once the object is filled.
 */
package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Device information read from the speaker (PDA): its endpoints.
 */
public class GetPDADeviceInfoCallBack {
    private java.util.List<EndpointsBean> endpoints;

    public java.util.List<EndpointsBean> getEndpoints() {
        // Null when the reply set no endpoints.
        return endpoints;
    }

    /** One endpoint of the device. */
    public static class EndpointsBean {
        private String endpointId;
        private String friendlyName;
        private String description;

        public String getEndpointId() {
            return endpointId;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public void setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        public String getDescription() {
            return description;
        }
    }
}
