package com.galsaza.model.qobuz.observable;

/**
 * The Qobuz account's login status as the speaker reports it.
 */
public class QobuzLoginStatus extends LoginStatus {
}
