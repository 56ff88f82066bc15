package com.galsaza.model;

import android.content.Context;

/**
 * What a page asks of the loading overlay: shown or hidden, its message, the context it runs in,
 * whether back navigation may close it and whether the page draws its own dialog.
 */
public class CusDialogProgItem {
    public Context cxt;
    public String message = "";
    public boolean visible = false;
    public boolean bNavigationBackClick = false;
    public boolean bAutoDefineDialog = false;
}
