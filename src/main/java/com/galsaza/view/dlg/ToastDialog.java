package com.galsaza.view.dlg;

import com.galsaza.app.WAApplication;

/**
 * Shows a short message as a toast through the application, from any thread.
 */
public class ToastDialog {

    public static void show(String message) {
        WAApplication.instance.showToast(null, true, message);
    }
}
