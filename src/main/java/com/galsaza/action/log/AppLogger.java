package com.galsaza.action.log;

/**
 * The app logger under its short name; the code is in {@link LogHelper.AppLogger}.
 */
public class AppLogger extends LogHelper.AppLogger {
}
