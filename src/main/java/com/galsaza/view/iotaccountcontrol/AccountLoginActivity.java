/*
 * Hosts the IoT account screens (sign-in, sign-up, verification, password, device binding and
 * Alexa linking fragments) in one content container and switches between them by string tag. The
 * launch intent supplies two origin flags, the current device and the first screen. Fragments then
 * store and read shared values here, such as the account email, password and code, through the
 * getters and setters. A receiver registered in onCreate and removed in onDestroy turns two
 * broadcast actions into wifi callbacks on whichever fragment is shown. The back key is routed to
 * that fragment's onBackAction.
 */
package com.galsaza.view.iotaccountcontrol;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.iotaccountcontrol.autoenable.FragAmazonLogging;
import com.galsaza.view.iotaccountcontrol.autoenable.FragConnectToAlexa;
import com.galsaza.view.iotaccountcontrol.autoenable.FragIOTAccountSetting;
import com.galsaza.view.iotaccountcontrol.autoenable.FragIOTLinkSkill;
import com.galsaza.view.iotaccountcontrol.autoenable.FragIOTLinkSkillsHome;
import com.galsaza.view.iotaccountcontrol.autoenable.FragLinkAlexaSkill;

public class AccountLoginActivity extends FragmentActivity {

    private boolean fromLocalSetting = false; // flag for local setting
    private boolean fromEasylink = false; // flag for easylink setup device
    public DeviceItem currentDevice;

    long lastTime = 0;

    private boolean receiverRegistered = false;

    /**
     * Shared between fragments: one screen can store values with the setters and a later one can
     * read them with the getters. They start as empty strings, not null.
     */
    private String accountEmail = "";
    private String accountPassword = "";
    private String accountCode = "";

    public DeviceItem getCurrentDevice() {
        return currentDevice;
    }

    public boolean isFromLocalSetting() {
        return fromLocalSetting;
    }

    public void setFromLocalSetting(boolean from) {
        fromLocalSetting = from;
    }

    public void setFromEasylink(boolean from) {
        fromEasylink = from;
    }

    public boolean isFromEasylink() {
        return fromEasylink;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public void setAccountEmail(String email) {
        this.accountEmail = email;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public void setAccountPassword(String password) {
        this.accountPassword = password;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_account_login);

        // Registered here and unregistered in onDestroy, so the broadcasts are received for the
        // whole created lifetime of the activity.
        registerWifiReceiver();

        // read the launch options passed by the caller
        Intent i = getIntent();
        // Each extra is applied only when present, so a missing key keeps the field's default of
        // false.
        if (i.hasExtra("IOT_FROM_LOCAL_SETTING")) {
            boolean fromLocalSetting = i.getBooleanExtra("IOT_FROM_LOCAL_SETTING", false);
            setFromLocalSetting(fromLocalSetting);
        }

        if (i.hasExtra("iot from easylink")) {
            boolean fromEasylink =  i.getBooleanExtra("iot from easylink", false);
            setFromEasylink(fromEasylink);
        }

        // Without FRAGMENT_TAG no fragment is committed and the container stays empty. The first
        // screen is not added to the back stack, so onKeyDown treats it as the root.
        if (i.hasExtra("FRAGMENT_TAG")) {
            String fragString = i.getStringExtra("FRAGMENT_TAG");
            showFragmentByTag(fragString, false);
        }

        // currentDevice stays null when the extra is absent.
        if (i.hasExtra("IOT_CURRENT_DEVICE")) {
            currentDevice = (DeviceItem) i.getSerializableExtra("IOT_CURRENT_DEVICE");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate.
        unregisterWifiReceiver();
        super.onDestroy();
    }

    /**
     * Back handling depends on depth. With back-stack entries, a FragIOTAccountLoginBase fragment
     * gets onBackAction and the key is consumed, while any other fragment returns false without
     * calling super. At the root, sign-in, sign-up, before-login and switch-account handle back
     * themselves, and any other fragment or an empty container finishes the activity. For example,
     * FragIOTBeforeLogin launched as the first screen is the root, and its onBackAction finishes
     * the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode){

            case KeyEvent.KEYCODE_BACK:

                Fragment fragment_current = getSupportFragmentManager().findFragmentById(R.id.activity_content);

                if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // not root, fragment appears in the back stack.
                    if (fragment_current instanceof FragIOTAccountLoginBase) {
                        ((FragIOTAccountLoginBase) fragment_current).onBackAction();
                        return true;
                    }
                    return false;
                } else {
                    if (fragment_current instanceof FragIOTSignIn || fragment_current instanceof FragIOTSignUp || fragment_current instanceof FragIOTBeforeLogin || fragment_current instanceof FragIOTSwitchAccount) {
                        ((FragIOTAccountLoginBase) fragment_current).onBackAction();

                        return true;
                    } else {
                        finish();
                        return true;
                    }
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * An unknown tag makes createFragment return null, which commitFragment ignores, so the
     * current screen stays.
     */
    public void showFragmentByTag(final String tag, final boolean includeInBack) {
        Fragment fragment = createFragment(tag);

        showFragment(fragment, includeInBack);
    }

    public void showFragment(final Fragment fragment, final boolean includeInBack) {

        // runOnUiThread lets callers on other threads switch screens. When the caller is already
        // on the UI thread, it runs commitFragment immediately.
        runOnUiThread(() -> commitFragment(fragment, includeInBack));
    }

    private void commitFragment(final Fragment fragment, final boolean includeInBack) {

        if (fragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (transaction == null) {
            return;
        }
        // replace removes whatever fragment is in activity_content, so only one screen is shown at
        // a time.
        transaction
                .replace(R.id.activity_content, fragment);


        // Entries added here make getBackStackEntryCount positive, which onKeyDown uses to choose
        // between delegating to the fragment and finishing the activity.
        if (includeInBack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when called after the activity's state has been
        // saved. The change may be lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    private Fragment createFragment(final String tag) {

        // Tags must match exactly, including case and spacing.
        switch (tag) {
            case "SIGN IN":
                return new FragIOTSignIn();

            case "SIGN UP":
                return new FragIOTSignUp();

            case "VERIFICATION":
                return new FragIOTVerification();

            case "FORGET PASSWORD":
                return new FragIOTForgetPassword();

            case "RESET PASSWORD":
                return new FragIOTResetPassword();

            case "SWITCH ACCOUNT":
                return new FragIOTSwitchAccount();

            case "BEFORE LOGIN":
                return new FragIOTBeforeLogin();

            case "to add device for IOT":
                return new FragIOTBindDevice();

            case "added device successfully":
                return new FragIOTBindSuccess();

            case "added device failed":
                return new FragIOTBindFailed();

            case "iot instruction helper":
                return new FragIOTInstructionH5();

            case "INPUT PASSWORD":
                return new FragIOTInputPassword();

            case "IOT SETTING":
                return new FragIOTAccountSetting();

            case "LINK SKILLS HOME":
                return new FragIOTLinkSkillsHome();

            case "LINK SKILLS":
                return new FragIOTLinkSkill();

            case "CONNECT TO ALEXA":
                return new FragConnectToAlexa();

            case "LINK ALEXA SKILL":
                return new FragLinkAlexaSkill();

            case "AMAZON LOGGING":
                return new FragAmazonLogging();


        }

        // Reached for any tag not listed above.
        return null;
    }

    public void showAddDeviceFragment() {
        showFragmentByTag("to add device for IOT", true);
    }

    @SuppressLint("CheckResult")
    public void exitActivity() {
        finish();
    }

    /**
     * The two action strings must match the comparisons in onReceive character for character, or
     * the callbacks never fire.
     */
    private void registerWifiReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("wifi  connected");
            filter.addAction("wifi disconnected");
            registerReceiver(wifiReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(wifiReceiver);
        }
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two filtered actions arrive here, and any other action falls through both
            // branches.
            String action = intent.getAction();

            if (action.equals("wifi  connected")) {
                onWifiConnected();
            } else if (action.equals("wifi disconnected")) {
                onWifiDisconnected();
            }
        }
    };

    /**
     * Only the visible fragment is told. Fragments on the back stack get no callback.
     */
    public void onWifiConnected() {
        Fragment fragment_current = getSupportFragmentManager().findFragmentById(R.id.activity_content);
        if (fragment_current == null)
            return;

        if (fragment_current instanceof FragIOTAccountLoginBase) {
            ((FragIOTAccountLoginBase) fragment_current).onWifiConnected();
        }
    }

    public void onWifiDisconnected() {
        Fragment fragment_current = getSupportFragmentManager().findFragmentById(R.id.activity_content);
        if (fragment_current == null)
            return;

        if (fragment_current instanceof FragIOTAccountLoginBase) {
            ((FragIOTAccountLoginBase) fragment_current).onWifiDisconnected();
        }
    }
}
