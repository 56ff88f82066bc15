package com.galsaza.action.log.printer;

import com.galsaza.action.log.LogHelper;

/**
 * The app logger under the name the sign-in screens use; {@code print}, {@code debug} and
 * {@code error} are those of {@link LogHelper}.
 */
public class LogPrinter extends LogHelper {
}
