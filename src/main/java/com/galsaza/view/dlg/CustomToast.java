package com.galsaza.view.dlg;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The app's toast: the message centred on screen. A non-zero gravity replaces the centring.
 */
public class CustomToast {

    public static Toast makeText(Context context, int gravity, String message) {
        return makeTextWithDuration(context, gravity, message, Toast.LENGTH_SHORT);
    }

    public static Toast makeTextWithDuration(Context context, int gravity, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(gravity != 0 ? gravity : Gravity.CENTER, 0, 0);
        return toast;
    }
}
