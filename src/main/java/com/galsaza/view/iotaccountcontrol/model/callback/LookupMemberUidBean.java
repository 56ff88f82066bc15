package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT cloud with the member uid of the signed-in user.
 */
public class LookupMemberUidBean extends IotReply<LookupMemberUidBean.ResultBean> {

    /** The member found. */
    public static class ResultBean {
        private String memberUid;

        public String getMemberUid() {
            return memberUid;
        }
    }
}
