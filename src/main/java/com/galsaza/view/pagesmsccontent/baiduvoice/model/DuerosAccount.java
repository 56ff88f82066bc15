package com.galsaza.view.pagesmsccontent.baiduvoice.model;

/**
 * The Baidu (DuerOS) account that a speaker is bound to: the OAuth client that signs it in, its
 * redirect address, and the user and tokens the speaker holds. The field names are those of the
 * speaker's JSON answer.
 */
public class DuerosAccount {
    public String clientId;
    public String redirectUri;
    public String userId;
    public String accessToken;
    public String refreshToken;
}
