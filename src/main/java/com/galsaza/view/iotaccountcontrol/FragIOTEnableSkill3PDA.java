/*
 * Shows a verification code fetched from the IoT account service and lets the user copy it,
 * request a new one, or open a companion app (or its store page if the app is missing).
 * onCreateView inflates the layout once, finds the views, wires the listeners, applies theme
 * colours and then calls requestVerifiedCode, which the resend button also triggers. A successful
 * reply posts the code into codeText and starts a one-second countdown that keeps the resend
 * button disabled until secondsLeft reaches zero. All of this UI work is queued on mainHandler,
 * which is tied to the main looper, so clearing that handler's queue cancels any pending tick or
 * post.
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.iotaccountcontrol.model.callback.VerifiedCodeBean;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;

import config.ThemeColors;

/**
 * This fragment displays a verified code for enabling skills
 * and allows users to copy the code, resend the code, or open the Alexa app.
 */
public class FragIOTEnableSkill3PDA extends FragIOTAccountLoginBase {
    private TextView codeText, labelText;
    private Button copyButton, resendButton, openAlexaButton;
    private RelativeLayout headerLayout, contentLayout;
    private Button backButton;
    private TextView titleText;
    private View rootView;
    private Handler mainHandler;
    /**
     * Remaining seconds of the resend lockout. Each tick takes one off, and the counter is set
     * back to 30 when it reaches zero. It is public, so a change made from outside alters the next
     * label the countdown shows.
     */
    public int secondsLeft=30;

    public FragIOTEnableSkill3PDA() {
        // Built in the constructor so the handler exists before onCreateView runs. Binding it to
        // the main looper makes every posted runnable run on the UI thread, whichever thread
        // posted it.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating only while rootView is null keeps the same view tree and field references when
        // onCreateView is called again. It also means the first code request fires once per
        // fragment instance, not once per view creation, because onDestroyView leaves rootView
        // set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_iot_enable_skill_3pda, null);

            // Order matters: initViews fills the button fields that initListeners dereferences
            // without null checks, so swapping these two calls would throw.
            initViews();
            initListeners();
            refreshStyles();
            bindClickListeners(rootView);
            requestVerifiedCode();
        }
        return rootView;
    }

    public void initViews() {
        // The title, back arrow and hidden action button are set through base-class helpers on the
        // root view before the individual views are looked up.
        setTitleText(rootView, SkinStrings.text("Enable Skills"));
        setBackVisible(rootView, true);
        setButtonVisible(rootView, false);

        headerLayout = rootView.findViewById(R.id.vheader);
        backButton = rootView.findViewById(R.id.vback);
        titleText = rootView.findViewById(R.id.vtitle);
        contentLayout = rootView.findViewById(R.id.content);
        codeText = rootView.findViewById(R.id.tv_code);
        copyButton = rootView.findViewById(R.id.btn_copy);
        resendButton = rootView.findViewById(R.id.btn_resend);
        openAlexaButton = rootView.findViewById(R.id.btn_open_alexa);
        labelText = rootView.findViewById(R.id.txt_label1);
    }

    public void initListeners() {
        // The copy, resend and open buttons are wired to onBackClicked, onMoreClicked and
        // styleBackButton respectively. The doc comments on those methods describe the copy,
        // resend and open actions.
        copyButton.setOnClickListener(this::onBackClicked);

        resendButton.setOnClickListener(this::onMoreClicked);

        openAlexaButton.setOnClickListener(this::styleBackButton);
    }

    /**
     * Handler for the copy button.
     * Copies the verified code to clipboard and shows a toast.
     *
     * @param view The view that was clicked.
     */
    private void onBackClicked(View view) {
        ClipboardManager manager = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the trimmed text currently in codeText. Before a code has arrived, this is
        // whatever the layout put in that view.
        manager.setText(codeText.getText().toString().trim());
        WAApplication.instance.showToast(getActivity(), true, "Copy successful");
    }

    /**
     * Handler for the resend button.
     * Requests a new verified code.
     *
     * @param view The view that was clicked.
     */
    private void onMoreClicked(View view) {
        requestVerifiedCode();
    }

    /**
     * Handler for the open Alexa button.
     * Attempts to launch the Alexa app or opens Play Store if not installed.
     *
     * @param view The view that was clicked.
     */
    private void styleBackButton(View view) {
        // The call with false only checks whether a launch intent exists, and the call with true
        // starts it. For example, if the package is installed, the first call returns true and the
        // second opens the app. If it is not installed, the first call returns false and the store
        // page opens instead.
        if (launchAmazonApp(false)) {
            launchAmazonApp(true);
        } else {
            openPlayStore();
        }
    }

    /**
     * Starts a countdown timer for the resend button.
     * Disables the button during countdown.
     */
    private void startResendCountdown() {
        // The label always starts at "30s", whatever secondsLeft holds. The first tick one second
        // later takes secondsLeft from 30 to 29 and shows "29s".
        resendButton.setText("30s");
        resendButton.setEnabled(false);
        resendButton.setTextColor(getResources().getColor(R.color.gray));
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Tracing from 30: ticks show 29s down to 1s, and the thirtieth tick, about thirty
                // seconds after the start, reaches zero. That tick re-enables the button, restores
                // its text and white colour, and resets the counter for the next request.
                secondsLeft--;
                if (secondsLeft <= 0) {
                    // Passing null removes every pending callback and message on mainHandler, not
                    // just this runnable.
                    mainHandler.removeCallbacksAndMessages(null);
                    resendButton.setEnabled(true);
                    resendButton.setText("Resend");
                    resendButton.setTextColor(Color.WHITE);
                    secondsLeft = 30;
                } else {
                    resendButton.setText(secondsLeft + "s");
                    // Reposting this same runnable schedules the next one-second tick, so the
                    // chain continues until the counter reaches zero or the queue is cleared.
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Refreshes all UI elements with theme-appropriate styling.
     */
    public void refreshStyles() {
        // Clearing the handler queue here drops any pending countdown tick and any queued dialog
        // or code-display posts before restyling.
        mainHandler.removeCallbacksAndMessages(null);
        applyHeaderStyles();
        applyButtonStyles();
    }

    private void applyHeaderStyles() {
        if (headerLayout != null) {
            headerLayout.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorTitle);
        }
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(ThemeColors.colorSubtitle);
        }


        WAApplication app = WAApplication.instance;
        Resources res = app.getResources();
        // The back icon is wrapped and then tinted with a state list built from the title and
        // secondary colours. It becomes the background only when tinting returns a drawable and
        // the back view was found.
        Drawable icon = SkinStrings.wrapDrawable(
                res.getDrawable(R.drawable.select_icon_menu_back));
        ColorStateList colors = SkinStrings.stateList(
                ThemeColors.colorTitle,
                ThemeColors.colorSecondary);
        icon = SkinStrings.tint(icon, colors);
        if (icon != null && backButton != null) {
            backButton.setBackground(icon);
        }
        if (labelText != null) {
            labelText.setTextColor(ThemeColors.colorBlack);
        }
        if (codeText != null) {
            codeText.setTextColor(ThemeColors.colorBlack);
        }
    }

    private void applyButtonStyles() {
        int activeColor = ThemeColors.colorActive;
        int selectedColor = ThemeColors.colorSelected;

        // The copy and resend backgrounds are built the same way, from the named shape tinted with
        // the active and selected colours. A null drawable leaves that button's existing
        // background in place.
        Drawable copyBg = SkinStrings.drawable("shape_iot_login_bg");
        copyBg = SkinStrings.tint(copyBg,
                SkinStrings.stateList(activeColor, selectedColor));
        if (copyButton != null && copyBg != null) {
            copyButton.setBackground(copyBg);
        }

        Drawable resendBg = SkinStrings.drawable("shape_iot_login_bg");
        resendBg = SkinStrings.tint(resendBg,
                SkinStrings.stateList(activeColor, selectedColor));
        if (resendButton != null && resendBg != null) {
            resendButton.setBackground(resendBg);
        }

        applyResendButtonStyle();
    }

    private void applyResendButtonStyle() {
        ColorStateList colors = SkinStrings.stateList(
                ThemeColors.colorActive,
                ThemeColors.colorSelected);

        // Unlike the two buttons above, this background comes from a resource id and is wrapped
        // before tinting, and tinting is skipped when the state list is null.
        Drawable bg = getResources()
                .getDrawable(R.drawable.btn_background);
        bg = SkinStrings.wrapDrawable(bg);
        if (colors != null) {
            bg = SkinStrings.tint(bg, colors);
        }

        if (bg != null && openAlexaButton != null) {
            bg.setBounds(0, 0, bg.getMinimumWidth(), bg.getMinimumHeight());
            openAlexaButton.setBackground(bg);
            openAlexaButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // After the base class handles the back action, this fragment is popped off the activity's
        // back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Checks if Alexa app is installed and optionally launches it.
     *
     * @param launch If true, attempts to launch the app.
     * @return true if app is installed, false otherwise.
     */
    private boolean launchAmazonApp(boolean launch) {
        PackageManager packageManager = WAApplication.instance
                .getApplicationContext()
                .getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity, and that null check alone decides the return value.
        Intent intent = packageManager.getLaunchIntentForPackage("com.amazon.dee.app");
        if (intent != null) {
            if (launch) {
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the Play Store page for the Alexa app.
     */
    private void openPlayStore() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW with an https store URL is resolved by whichever installed app handles that
        // link.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        startActivity(intent);
    }

    /**
     * Shows a countdown loading dialog.
     *
     * @param timeoutMs Timeout duration in milliseconds.
     */
    private void showLoadingDialog(final int timeoutMs) {
        // Posted to mainHandler so the dialog is shown on the UI thread even when called from a
        // service callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showCountdownDialog(getActivity(), timeoutMs, null);
            }
        });
    }

    /**
     * Hides the loading dialog.
     */
    private void hideLoadingDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    /**
     * Requests a new verified code from the IOT account service.
     * Shows loading dialog during the request.
     */
    private void requestVerifiedCode() {
        // The countdown dialog is shown with a 30000 ms timeout before the request is sent, and
        // both the success and failure paths hide it again.
        showLoadingDialog(30000);
        IotAccountService.Companion.getInstance().getVerifiedCode(new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingDialog();
                // The result is cast to HttpResponse and its JSON body is parsed into
                // VerifiedCodeBean. An exception from parsing or from reading the bean is passed
                // to onFailure, which hides the dialog and shows a "fail" toast.
                HttpResponse response = (HttpResponse) result;
                try {
                    VerifiedCodeBean bean = GsonUtil.fromJson(response.body, VerifiedCodeBean.class);
                    LogHelper.appLogger.info("IOT_SERVICE", "iotEnableVerifiedCode: " + response.body);
                    // Only a code of 0 displays the code and starts the resend lockout. Any other
                    // value leaves the screen unchanged and shows no message.
                    if (bean.getCode() == 0) {
                        // The text update is posted to the main thread, while startResendCountdown
                        // runs on whatever thread delivers this callback and itself only posts to
                        // mainHandler.
                        mainHandler.post(() -> showCode(bean));
                        startResendCountdown();
                    }
                } catch (Exception e) {
                    onFailure(e);
                }
            }

            private void showCode(VerifiedCodeBean bean) {
                codeText.setText(bean.getResult().getCode());
            }

            @Override
            public void onFailure(Exception e) {
                hideLoadingDialog();
                WAApplication.instance.showToast(getActivity(), true, "fail");
            }
        });
    }
}
