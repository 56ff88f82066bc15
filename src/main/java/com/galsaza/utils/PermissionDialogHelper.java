/*
 * Shows a two-button dialog saying location permission was refused, offering Cancel or the system
 * location settings. State is static: permissionDialog holds the dialog on screen, and
 * locationDenied, set by Cancel, blocks further dialogs while it stays true. Both buttons also
 * clear the PermissionSession visible flag, which showPermissionDialog checks first, so either
 * choice stops later prompts.
 */
package com.galsaza.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.PermissionSession;
import com.galsaza.view.dlg.MessageDialog;

import config.ThemeColors;

public class PermissionDialogHelper {
    private static Context context;
    private static MessageDialog permissionDialog;
    public static boolean locationDenied = false;

    /**
     * Clears the stored context even when no dialog is showing. The dialog reference is nulled
     * only when the dialog was showing, and any exception is swallowed.
     */
    public static void dismissPermissionDialog() {
        try {
            context = null;
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Any exception during the check counts as not showing.
     */
    public static boolean isPermissionDialogShowing() {
        try {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns silently when the session flag is off, locationDenied is set or ctx is null. The
     * context stored here is set back to null by the dismissPermissionDialog call below, so the
     * buttons use ctx instead.
     */
    public static void showPermissionDialog(Context ctx) {
        try {
            if (!PermissionSession.getPermissionVisible()) {
                return;
            }

            context = ctx;

            if (locationDenied) {
                return;
            }

            if (ctx == null) {
                return;
            }

            // Closes any dialog already showing, so at most one stays on screen.
            dismissPermissionDialog();
            permissionDialog = new MessageDialog(ctx, R.style.CustomDialog);
            // show() runs before the setters, so the title, message and buttons are applied to a
            // dialog that is already visible.
            permissionDialog.show();

            permissionDialog.setTitle("");
            permissionDialog.setCancelable(false);
            permissionDialog.setCanceledOnTouchOutside(false);
            // The app name replaces "ACME Audio" first and then any remaining "ACME"; in the other
            // order, "ACME Audio" would become the app name followed by "Audio".
            permissionDialog.setMessage(SkinStrings.get("adddevice_You_have_refused_to_obtain_your_location_permission_from_MUZO_Player_APP__There_will_be_other_unknow").replaceAll("ACME Audio", ctx.getResources().getString(R.string.app_name)).replaceAll("ACME", ctx.getResources().getString(R.string.app_name)));
            permissionDialog.setCancelTextAndColor(SkinStrings.get("adddevice_Cancel"), ThemeColors.colorSecondary);
            permissionDialog.setOptionTextAndColor(SkinStrings.get("adddevice_Settings"), ThemeColors.colorAccent);
            permissionDialog.setTwoButtonMode(true);
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
                @Override
                public void onCancel() {
                    PermissionSession.savePermissionVisible(false);
                    locationDenied = true;
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }

                @Override
                public void onConfirm() {
                    PermissionSession.savePermissionVisible(false);
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    ctx.startActivity(intent);

                    permissionDialog.dismiss();
                    permissionDialog = null;
                }
            });
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }
}
