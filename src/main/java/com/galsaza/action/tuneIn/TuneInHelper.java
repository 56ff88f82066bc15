package com.galsaza.action.tuneIn;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.action.tuneIn.bean.DeviceTokenInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioTuneMain;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.zentalia.tuneIn.utils.TuneInUpdateCenter;

/**
 * The TuneIn account of the app: binding TuneIn to a speaker, its tokens, signing out, and
 * opening the TuneIn pages in the host's content frame.
 */
public class TuneInHelper {

    /** Loads the stored TuneIn values for the host. */
    public static void init(FragmentActivity activity) {
        TuneInTextUtil.apply(activity);
    }

    /** Stores the tokens of the speaker uuid and makes the token the one in use. */
    public static void saveToken(Context context, String uuid, String token, String refreshToken, String expiresIn) {
        int expires;
        try {
            expires = Integer.parseInt(expiresIn);
        } catch (NumberFormatException e) {
            expires = 0;
        }
        TuneInTokenStore.saveToken(context, uuid, token, refreshToken, expires);
        TuneInTextUtil.resetToken(context, token);
    }

    /** Stores the tokens a speaker reported. */
    public static void saveDeviceToken(Context context, DeviceItem device, DeviceTokenInfo info) {
        if (device == null || info == null) {
            return;
        }
        TuneInTokenStore.saveToken(context, device.devStatus.uuid, info.getToken(), info.getRefresh_token(),
                info.getExpires_in());
        TuneInTextUtil.resetToken(context, info.getToken());
    }

    /**
     * Opens the TuneIn pages for the speaker uuid in the host's content frame; with addToBackStack
     * back returns to the page before. from tells where it was opened from ("login", "other").
     */
    public static void openTuneIn(FragmentActivity activity, boolean addToBackStack, String uuid, String from) {
        if (activity == null) {
            return;
        }
        TuneInTextUtil.saveUuid(activity, uuid);
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, new FragTabRadioTuneMain(), addToBackStack);
    }

    /** Signs in for the speaker uuid: binds TuneIn to it and opens the TuneIn pages. */
    public static void openLogin(FragmentActivity activity, boolean addToBackStack, String uuid, String from) {
        openTuneIn(activity, addToBackStack, uuid, from);
    }

    /**
     * Forgets the token in use and the bound speaker's tokens, then runs done (if any); notify
     * also tells the TuneIn pages that the account is gone.
     */
    public static void clearLogin(FragmentActivity activity, boolean notify, Runnable done) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device != null && device.devStatus != null) {
            TuneInTokenStore.clearToken(activity, device.devStatus.uuid);
        }
        TuneInTextUtil.resetToken(activity, "");
        if (notify) {
            TuneInUpdateCenter.getInstance().post("TuneIn_Account_Logout");
        }
        if (done != null) {
            done.run();
        }
    }

    /** Signs out of TuneIn: forgets the tokens and the bound speaker, then runs done (if any). */
    public static void logout(FragmentActivity activity, boolean notify, Runnable done) {
        clearLogin(activity, notify, null);
        TuneInTextUtil.clear(activity);
        if (done != null) {
            done.run();
        }
    }

    public static void showLoading(FragmentActivity activity, boolean show) {
        WAApplication.instance.toggleLoadingDialog(activity, show, null);
    }

    /** Shows msg as a toast over activity (the current one when null); pos is the page it came from. */
    public static void showMessage(String msg, int pos, Activity activity) {
        WAApplication.instance.showToast(activity, true, msg);
    }
}
