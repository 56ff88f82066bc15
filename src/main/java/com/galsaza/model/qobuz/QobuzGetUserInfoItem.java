package com.galsaza.model.qobuz;

import java.io.Serializable;

/**
 * The Qobuz account of a speaker: what the speaker reports for the signed-in user, the token
 * the catalogue requests send, and the sign-in name and password kept on the phone.
 */
public class QobuzGetUserInfoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The speaker's message; "not login" when no account is signed in. */
    public String msg = "";
    public String id = "";
    public String login = "";
    public String username = "";
    public String password = "";
    public String auth_token = "";
    /** The UUID of the speaker that holds this account. */
    public String guid = "";
    public CredentialItem credentialItem = new CredentialItem();

    /**
     * The rights of the account's subscription.
     */
    public static class CredentialItem implements Serializable {
        private static final long serialVersionUID = 1L;

        /** True when the subscription streams purchased hi-res files. */
        public boolean parameters_hires_purchases_streaming = false;
    }
}
