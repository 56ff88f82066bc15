package com.galsaza.model.capability;

/**
 * The three bit masks a speaker reports in its status: capability, plm_support (its inputs) and
 * streams (its music services).
 */
public class DeviceCapability {
    public int capability;
    public int plmSupport;
    public int streams;

    public DeviceCapability(int capability, int plmSupport, int streams) {
        this.capability = capability;
        this.plmSupport = plmSupport;
        this.streams = streams;
    }
}
