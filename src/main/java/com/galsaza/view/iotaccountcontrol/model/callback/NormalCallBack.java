package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Plain reply of the IoT account cloud, with an optional content.
 */
public class NormalCallBack extends IotReply<NormalCallBack.ResultBean> {

    /** Result of a plain reply. */
    public static class ResultBean {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
