package com.galsaza.action.tuneIn;

import android.content.Context;

import com.galsaza.action.prime.DialogHelper;
import com.galsaza.action.tuneIn.bean.TuneInDlgMsgInfo;

/**
 * Shows a TuneIn message with its one button; the callback, if any, is told when it is pressed.
 */
public class TuneInDialogHelper {
    public static void showDialog(Context context, TuneInDlgMsgInfo info, DialogHelper.DialogCallback callback) {
        DialogHelper.showDialog(context, info.getTitle(), info.getMsg(), null, info.getOption(), callback);
    }
}
