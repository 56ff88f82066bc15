package com.galsaza.view.pagesmsccontent.baiduvoice.model;

/**
 * The state of a DuerOS sign-in: the speaker's login status (msg: "login" or "not login"), the
 * code of the Baidu sign-in page, and the tokens it is exchanged for (requestType is
 * "access_token" once they are held).
 */
public class DuerosLoginInfo {
    public String msg;
    public String code;
    public String requestType;
    public String access_token;
    public String refresh_token;
}
