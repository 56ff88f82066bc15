/*
 * Plain data holder for a message dialog's settings: background and style, title, message text and
 * gravity, text and color of the cancel and confirm buttons, optional custom button backgrounds,
 * and an activity reference. Texts default to empty strings, the message is centered, button
 * colors come from ThemeColors, and style and button backgrounds start at -1.
 */
package com.galsaza.view.dlg.msgdlg;

import android.app.Activity;
import android.view.Gravity;

import config.ThemeColors;

import java.io.Serializable;

public class MessageDlgItem implements Serializable {
    // dialog
    public boolean isDlgBGCustom = false;
    public int dlg_bg;

    // style
    public int dlgStyle = -1;

    // title
    public String title = "";

    // message
    public String message = "";
    public int message_gravity = Gravity.CENTER;

    // button
    public String btnCancelText = "";
    public int btnCancelColor = ThemeColors.colorSecondary;
    public String btnConfimText = "";
    public int btnConfimColor = ThemeColors.colorPrimary;

    //btn bg custom
    public boolean isBtnsCustomBG = false;
    public int btnCancelBG = -1;
    public int btnConfirmBG = -1;


    public Activity activity;
}
