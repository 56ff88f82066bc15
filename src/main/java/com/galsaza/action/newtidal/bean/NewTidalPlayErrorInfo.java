package com.galsaza.action.newtidal.bean;

/**
 * Why the speaker could not play a TIDAL track, as it reports it: TIDAL's sub-status (e.g. 4006
 * when the account plays on another device) and the message for the user.
 */
public class NewTidalPlayErrorInfo {
    private PlayLoad playLoad;

    public PlayLoad getPlayLoad() {
        return playLoad;
    }

    /** The error TIDAL answered the speaker with. */
    public static class PlayLoad {
        private int status;
        private int subStatus;
        private String userMessage;

        public int getStatus() {
            return status;
        }

        public int getSubStatus() {
            return subStatus;
        }

        public String getUserMessage() {
            return userMessage;
        }
    }
}
