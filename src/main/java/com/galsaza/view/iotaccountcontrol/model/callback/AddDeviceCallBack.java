package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT cloud to adding a device, with the credentials of the new device.
 */
public class AddDeviceCallBack extends IotReply<AddDeviceCallBack.ResultBean> {

    /** Credentials of an added device. */
    public static class ResultBean {
        private String deviceUid;
        private String clientRestEndpoint;
        private String certificatePem;
        private String privateKey;

        public String getDeviceUid() {
            return deviceUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getPrivateKey() {
            return privateKey;
        }
    }
}
