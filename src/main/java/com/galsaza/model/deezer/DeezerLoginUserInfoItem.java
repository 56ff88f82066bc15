package com.galsaza.model.deezer;

/**
 * The answer to a sign-in: the account as with any user info, plus the error code and message of
 * a refused sign-in (both empty when it succeeded).
 */
public class DeezerLoginUserInfoItem extends DeezerUserInfoItem {
    private static final long serialVersionUID = 1L;

    public String error = "";
    public String message = "";
}
