package com.galsaza.model.vtuner;

/**
 * The vTuner session token that station streams carry (their "ex45v=" parameter); the API client
 * stores it when it signs in.
 */
public class VTunerTokerItem {
    private static final VTunerTokerItem instance = new VTunerTokerItem();
    private String token = "";

    public static VTunerTokerItem getInstance() {
        return instance;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    /** The current token (empty before the first sign-in). */
    public String vTuner_initialize() {
        return token;
    }
}
