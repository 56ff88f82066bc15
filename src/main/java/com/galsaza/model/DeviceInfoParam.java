package com.galsaza.model;

/**
 * Where a speaker's HTTP API is reached: its IP and its security ("http", "https", "https 2.0",
 * "https 3.0"), from which the request prefix is built.
 */
public class DeviceInfoParam {
    public String IP;
    public String security;
}
