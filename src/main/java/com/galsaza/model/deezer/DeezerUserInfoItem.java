package com.galsaza.model.deezer;

import java.io.Serializable;

/**
 * The Deezer account of a speaker as the speaker reports it: msg is "Auto_Define" when a user is
 * signed in, "not login" when none is and "action timeout" when the speaker did not answer in
 * time; list_url is where the main menu of the signed-in user is fetched.
 */
public class DeezerUserInfoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String msg = "";
    public String user_name = "";
    public String user_password = "";
    public String list_url = "";

    @Override
    public String toString() {
        return "DeezerUserInfoItem{msg=" + msg + ", user_name=" + user_name + ", list_url=" + list_url + "}";
    }
}
