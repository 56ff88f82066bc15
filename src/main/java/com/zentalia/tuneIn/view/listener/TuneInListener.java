/*
 * An interface only: the TuneIn pages reach the app through it, and every method returns void, so
 * a result reaches a page only through a callback such as the TokenCallback passed to
 * syncTokenFromDevice. Most methods take the calling page's FragmentActivity; showLoading,
 * togglePlayback, showMessage and the two dismiss methods take none.
 */
package com.zentalia.tuneIn.view.listener;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.tuneIn.bean.upload.TuneInAlarmUpload;
import com.zentalia.tuneIn.bean.upload.TuneInPresetUpload;

/**
 * What the TuneIn pages ask of the app: playing, signing in and out, the speaker's token,
 * messages and dialogs, presets and alarms.
 */
public interface TuneInListener {
    void playRadio(FragmentActivity activity, String playUrl, String playName, String thumbUrl);

    void logout(FragmentActivity activity, int mPos);

    void login(FragmentActivity activity, int mPos);

    void exitPage(FragmentActivity activity);

    void syncTokenFromDevice(FragmentActivity activity, TokenCallback callback);

    void sendPageMessage(FragmentActivity activity, int state);

    void showLoading(boolean isShowing);

    void showAccountChanged(FragmentActivity activity);

    void showAccountLogout(FragmentActivity activity);

    void togglePlayback();

    void showMessage(String msg, int mPos);

    void onPageShown(FragmentActivity activity, boolean isBrowser);

    void dismissAccountChanged();

    void dismissLogout();

    void addPreset(FragmentActivity activity, View anchor, TuneInPresetUpload presetUpload);

    void addAlarm(FragmentActivity activity, TuneInAlarmUpload alarmUpload);

    void showCustomRadio(FragmentActivity activity);
}
