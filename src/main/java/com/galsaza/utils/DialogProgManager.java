package com.galsaza.utils;

import com.galsaza.model.CusDialogProgItem;

/**
 * Keeps the state of the shared progress dialog (the last item shown or updated), so the screens
 * that show it agree on whether it is up and what it says.
 */
public class DialogProgManager {

    private static final DialogProgManager INSTANCE = new DialogProgManager();

    private CusDialogProgItem current;

    public static DialogProgManager getInstance() {
        return INSTANCE;
    }

    public synchronized void show(CusDialogProgItem item) {
        current = item;
    }

    public synchronized void updateDialog(CusDialogProgItem item) {
        current = item;
    }
}
