package com.calvato;

/**
 * What a device search looks for: the SSDP search target, and the name of the speaker whose
 * answer ends the search.
 */
public class SearchParams {

    private final String searchTarget;
    private final String device;

    public SearchParams(String searchTarget, String device) {
        this.searchTarget = searchTarget;
        this.device = device;
    }

    public String getSearchTarget() {
        return searchTarget;
    }

    public String getDevice() {
        return device;
    }
}
