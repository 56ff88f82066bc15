package com.galsaza.model.amazon;

import java.io.Serializable;

/**
 * What a Login with Amazon sign-in yields: the authorization code, and the tokens it is exchanged
 * for (tokenType is "access_token" once they are held). status is the account status that the
 * speaker reports ("login" or "not login").
 */
public class AlexaAuthCode implements Serializable {
    public String code;
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public String status;
}
