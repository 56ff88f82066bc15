package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * Reply of the IoT cloud with the state of a skill for a member ("enable", "disable" or "none").
 */
public class IoTSkillState extends IotReply<IoTSkillState.ResultBean> {

    /** The state of the skill. */
    public static class ResultBean {
        private String state;

        public String getState() {
            return state;
        }
    }
}
