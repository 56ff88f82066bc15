package com.galsaza.model.amazon;

import java.io.Serializable;

/**
 * The Alexa profile of a speaker: the product name, its serial number (dsn) and the Login with
 * Amazon client that signs it in, with the redirect url of the code. The field names are those of
 * the speaker's JSON answer.
 */
public class AlexaProfileInfo implements Serializable {
    public String name;
    public String dsn;
    public String client_id;
    public String client_secert;
    public String url;
}
