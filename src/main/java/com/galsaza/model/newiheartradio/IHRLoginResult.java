package com.galsaza.model.newiheartradio;

import java.io.Serializable;

/**
 * What a speaker answered to an iHeartRadio sign-in, sign-out or account question: the state
 * message and the session it holds. The account details are in {@link NIHeartRadioGetUserInfoItem}
 * and, for a sign-in made from the app, {@link IHRLoginItem}.
 */
public class IHRLoginResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** "Auto_Define" when a user is signed in, "not login" when none is, "action timeout", ... */
    public String msg = "";
    public String sessionId = "";
}
