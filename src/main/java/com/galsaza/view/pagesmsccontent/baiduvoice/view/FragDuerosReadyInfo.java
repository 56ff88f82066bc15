/*
 * Shows one device's voice-account status and offers login, switch account or logout, choosing one
 * of three screens each time the fragment resumes. onResume posts message 0 when setLoggedIn(true)
 * was called and 1 otherwise. messageHandler turns 0 into showLoggedOutState for fromAddr 0 or
 * showLoggedInState for other entries, and 1 into showLoginState. Each screen method writes string
 * tags into the two main buttons, and the click handlers branch on those tags, so a button's
 * action follows the last screen shown. Login fetches account details and forwards them to
 * FragDuerosLogin. Logout asks for confirmation and then calls DuerosAccountAction under a loading
 * dialog with a 20-second timeout.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.dueros.DuerosAccountAction;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosDeviceState;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosAccount;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.DialogHelper;

import config.AppConfig;
import config.ThemeColors;

/**
 * 百度语音账号登录状态页面：登录、切换账号或退出登录
 */
public class FragDuerosReadyInfo extends FragDuerosBase {
    View headerView;
    ImageView logoView;

    TextView headerLabel;
    TextView subLabel;

    TextView titleView;

    // 主按钮
    Button primaryButton;
    // 次按钮
    Button secondaryButton;
    /**
     * Shown only by showLoggedOutState; the other two screens hide it.
     */
    Button backButton;
    Button moreButton;

    TextView tipText1;
    TextView tipText2;
    TextView tipText3;
    TextView tipText4;

    /**
     * Holds the four tip texts. It is hidden in initViews and by the login and logged-in screens,
     * and shown only by showLoggedOutState when a device is known.
     */
    private LinearLayout dialogueLayout;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so every
     * screen change it runs happens on that thread. performLogout also uses it for the timeout and
     * the refresh after logout.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // A null dataInfo or any fromAddr other than 0 takes the switch-account/skip
                    // screen. Only fromAddr 0 gets the logout screen with tips.
                    if (dataInfo != null && dataInfo.fromAddr == 0) {
                        showLoggedOutState();
                    } else {
                        showLoggedInState();
                    }
                    break;
                case 1:
                    showLoginState();
                    break;
            }
        }
    };

    /**
     * Set by the caller before the fragment resumes and cleared after a successful logout.
     * onResume reads it to pick the screen.
     */
    private boolean loggedIn = false;

    public void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                onBackClicked();
            } else if (v == primaryButton) {
                onPrimaryClicked();
            } else if (v == secondaryButton) {
                onSecondaryClicked();
            } else if (v == moreButton) {
                openExtensionPage();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_ready_info, container, false);

        initViews();
        bindListeners();
        initTheme();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The message is queued rather than handled directly, so the screen is applied after
        // onResume returns. Because this runs on every resume, coming back from another page
        // re-applies the screen from the current loggedIn.
        Message message = Message.obtain();
        if (loggedIn) {
            message.what = 0;
        } else {
            message.what = 1;
        }
        messageHandler.sendMessage(message);
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        logoView = rootView.findViewById(R.id.iv_logo);
        backButton = rootView.findViewById(R.id.vback);
        titleView = rootView.findViewById(R.id.vtitle);
        primaryButton = rootView.findViewById(R.id.vbtn1);
        secondaryButton = rootView.findViewById(R.id.vbtn2);
        headerLabel = rootView.findViewById(R.id.tv_label0);
        subLabel = rootView.findViewById(R.id.tv_label1);
        dialogueLayout = rootView.findViewById(R.id.dialogue);
        tipText1 = rootView.findViewById(R.id.vtxt1);
        tipText2 = rootView.findViewById(R.id.vtxt2);
        tipText3 = rootView.findViewById(R.id.vtxt3);
        tipText4 = rootView.findViewById(R.id.vtxt4);

        if (dialogueLayout != null) {
            // The tips block starts hidden; showLoggedOutState is what reveals it.
            dialogueLayout.setVisibility(View.GONE);
        }
        initPageView(rootView);

        moreButton = rootView.findViewById(R.id.vmore);

        // Without a deviceItem the title keeps its layout text. Otherwise it shows Name, or
        // ssidName when Name is empty.
        if (dataInfo.deviceItem == null) return;
        if (dataInfo.deviceItem == null) return;
        String name = dataInfo.deviceItem.Name;
        if (StringUtils.isEmpty(name)) {
            name = dataInfo.deviceItem.ssidName;
        }
        if (titleView != null) {
            SkinViews.applyText(titleView, name, Typeface.NORMAL);
        }
    }

    @Override
    public void bindListeners() {
        // All four buttons share clickListener, which tells them apart by identity.
        primaryButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    /**
     * Back with fromAddr 0 inside MusicContentPagersActivity returns to the home page and keeps
     * the activity. Every other case, including fromAddr 0 under another host, finishes the
     * activity.
     */
    private void onBackClicked() {
        FragmentActivity activity = getActivity();
        if (activity == null || dataInfo == null) return;
        if (dataInfo.fromAddr == 0) {
            if (activity instanceof MusicContentPagersActivity) {
                MusicContentPagersActivity parent = (MusicContentPagersActivity) activity;
                parent.showHome(true);
                return;
            }
        }

        activity.finish();
    }

    private void startLogin() {
        // Each callback checks getActivity first because the fragment may have been detached while
        // the request ran. A failure and an incomplete account show the same retry toast.
        DuerosAccountApi.fetchAccount(dataInfo.deviceItem, new DuerosAccountApi.DuerosAccountCallback() {
            @Override
            public void onSuccess(DuerosAccount account) {
                if (getActivity() == null) return;
                // All four fields are required. If any one is empty, no login page opens, so a
                // half-filled account is treated like a timeout.
                if (TextUtils.isEmpty(account.accessToken) ||
                        TextUtils.isEmpty(account.clientId) ||
                        TextUtils.isEmpty(account.userId) ||
                        TextUtils.isEmpty(account.refreshToken)) {
                    Toast.makeText(getActivity(), SkinStrings.getString("time_out_please_retry"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // fromAddr 1 casts the host to LinkDeviceAddActivity and uses its replaceFragment
                // with true. Every other entry goes through FragmentSwitcher into dataInfo.frameId
                // with false.
                if (dataInfo.fromAddr == 1) {
                    FragDuerosLogin fcmp = new FragDuerosLogin();
                    fcmp.setBindInfo(account);
                    fcmp.setDataInfo(dataInfo);
                    LinkDeviceAddActivity linkDeviceAddAct = (LinkDeviceAddActivity) getActivity();
                    linkDeviceAddAct.replaceFragment(fcmp, true);
                } else {
                    FragDuerosLogin fcmp = new FragDuerosLogin();
                    fcmp.setBindInfo(account);
                    fcmp.setDataInfo(dataInfo);
                    FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, fcmp, false);
                }
            }

            @Override
            public void onFailure(int code, Exception error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), SkinStrings.getString("time_out_please_retry"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onPrimaryClicked() {
        if (getActivity() == null)
            return;

        // The tag comes from the last show*State call. login and switch_account both start the
        // same account fetch, and logout only opens the confirmation dialog.
        String tag = (String) primaryButton.getTag();
        if (tag.equals("login")) {
            startLogin();
        } else if (tag.equals("logout")) {
            confirmLogout();
        } else if (tag.equals("switch_account")) {
            startLogin();
        }
    }

    private void onSecondaryClicked() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // close and skip lead to the same steps. fromAddr 0 returns to the device list inside
        // MusicContentPagersActivity. fromAddr 1 opens the direct network-switch page when it is
        // enabled, Wi-Fi is up and the host is LinkDeviceAddActivity, and otherwise finishes. Any
        // other fromAddr does nothing here.
        String tag = (String) secondaryButton.getTag();
        if (tag.equals("close")) {
            if (dataInfo.fromAddr == 0) {
                if (activity instanceof MusicContentPagersActivity) {
                    MusicContentPagersActivity parent = (MusicContentPagersActivity) activity;
                    parent.showDevices(true);
                }
            } else if (dataInfo.fromAddr == 1) {
                if (AppConfig.directSwitchEnabled && NetworkUtils2.isWifiConnected() && activity instanceof LinkDeviceAddActivity) {
                    FragDirectSwitchNetwork_Android_O frag = new FragDirectSwitchNetwork_Android_O();
                    LinkDeviceAddActivity linkDeviceAddAct = (LinkDeviceAddActivity) activity;
                    linkDeviceAddAct.replaceFragment(frag, false);
                } else {
                    activity.finish();
                }
            }
        } else if (tag.equals("skip")) {
            if (dataInfo.fromAddr == 0) {
                if (activity instanceof MusicContentPagersActivity) {
                    MusicContentPagersActivity parent = (MusicContentPagersActivity) activity;
                    parent.showDevices(true);
                }
            } else if (dataInfo.fromAddr == 1) {
                if (AppConfig.directSwitchEnabled && NetworkUtils2.isWifiConnected() && activity instanceof LinkDeviceAddActivity) {
                    FragDirectSwitchNetwork_Android_O frag = new FragDirectSwitchNetwork_Android_O();
                    LinkDeviceAddActivity linkDeviceAddAct = (LinkDeviceAddActivity) activity;
                    linkDeviceAddAct.replaceFragment(frag, false);
                } else {
                    activity.finish();
                }
            }
        }
    }

    public void initTheme() {
        applyButtonTheme();
    }

    private void applyButtonTheme() {
        // Label colors are set without null checks, so the layout must contain both label views.
        headerLabel.setTextColor(ThemeColors.colorTitle);
        subLabel.setTextColor(ThemeColors.colorSubText);

        // Each button gets its own drawable tinted by the same accent/tint color-state list.
        // Primary text uses colorPrimary, while the secondary and more buttons use colorAccent. A
        // null drawable leaves that button as laid out.
        Drawable common_btn_bg = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        common_btn_bg = SkinStrings.tintDrawable(common_btn_bg, SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorTint));
        if (primaryButton != null && common_btn_bg != null) {
            primaryButton.setBackground(common_btn_bg);
            primaryButton.setTextColor(ThemeColors.colorPrimary);
        }

        Drawable btn2_bg = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2));
        btn2_bg = SkinStrings.tintDrawable(btn2_bg, SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorTint));
        if (secondaryButton != null && btn2_bg != null) {
            secondaryButton.setBackground(btn2_bg);
            secondaryButton.setTextColor(ThemeColors.colorAccent);
        }

        Drawable pic = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_dev_setting));
        pic = SkinStrings.tintDrawable(pic, SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorTint));
        if (moreButton != null && pic != null) {
            moreButton.setBackground(pic);
            moreButton.setTextColor(ThemeColors.colorAccent);
        }
    }

    /**
     * 需要登录场景下的文字
     */
    private void showLoginState() {
        String voice = SkinStrings.getString("dueros_voice");
        // Both localized templates are filled with the same voice label through String.format.
        String title0Text = String.format(SkinStrings.getString("dueros_your_device_support"), voice);
        headerLabel.setText(title0Text);
        String title1Text = String.format(SkinStrings.getString("dueros_get_information"), voice);
        subLabel.setText(title1Text);

        primaryButton.setText(SkinStrings.getString("dueros_login"));
        secondaryButton.setText(SkinStrings.getString("dueros_close"));
        // These tags are what onPrimaryClicked and onSecondaryClicked read.
        primaryButton.setTag("login");
        secondaryButton.setTag("close");

        backButton.setVisibility(View.GONE);
        subLabel.setVisibility(View.VISIBLE);
        dialogueLayout.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.VISIBLE);

        // On this screen the settings icon stays hidden whatever AppConfig says.
        moreButton.setVisibility(View.INVISIBLE);
    }

    private void showLoggedInState() {
        String title0Text = String.format(SkinStrings.getString("dueros_you_have_login"), SkinStrings.getString("dueros_voice"));
        headerLabel.setText(title0Text);
        primaryButton.setText(SkinStrings.getString("dueros_check_account"));
        secondaryButton.setText(SkinStrings.getString("dueros_skip"));
        // Here the primary button re-runs the login fetch to change accounts, and the secondary
        // button leaves the flow through the skip branch.
        primaryButton.setTag("switch_account");
        secondaryButton.setTag("skip");

        backButton.setVisibility(View.GONE);
        subLabel.setVisibility(View.INVISIBLE);
        dialogueLayout.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.VISIBLE);


        moreButton.setVisibility(AppConfig.showSettingButton ? View.VISIBLE : View.INVISIBLE);
    }

    private void showLoggedOutState() {
        headerLabel.setText(SkinStrings.getString("dueros_login_title"));
        primaryButton.setText(SkinStrings.getString("dueros_logout"));
        primaryButton.setTag("logout");
        // The secondary button is hidden on this screen, but it still gets a tag so that its tag
        // matches the current screen.
        secondaryButton.setTag("close");

        backButton.setVisibility(View.VISIBLE);
        subLabel.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);


        moreButton.setVisibility(AppConfig.showSettingButton ? View.VISIBLE : View.INVISIBLE);
        // With no device known, the tips block keeps its prior visibility and texts. Otherwise it
        // is shown with one set of four tips when DuerosDeviceState reports 4, and another set for
        // any other state.
        if (dialogueLayout != null) {
            if (dataInfo == null || dataInfo.deviceItem == null) {
                return;
            }
            dialogueLayout.setVisibility(View.VISIBLE);
            if (DuerosDeviceState.getState(dataInfo.deviceItem) == 4) {
                tipText1.setText(SkinStrings.getString("dueros_far_tips1_tips1"));
                tipText2.setText(SkinStrings.getString("dueros_far_tips1_tips2"));
                tipText3.setText(SkinStrings.getString("dueros_far_tips1_tips3"));
                tipText4.setText(SkinStrings.getString("dueros_far_tips1_tips4"));
            } else {
                tipText1.setText(SkinStrings.getString("dueros_near_tips1"));
                tipText2.setText(SkinStrings.getString("dueros_near_tips2"));
                tipText3.setText(SkinStrings.getString("dueros_near_tips3"));
                tipText4.setText(SkinStrings.getString("dueros_near_tips4"));
            }
        }
    }

    private void confirmLogout() {
        // Logout starts only from the dialog's confirm button; cancel just dismisses the dialog.
        DialogHelper.showDialogWithListener(getActivity(), "",
                SkinStrings.getString("dueros_Would_you_like_to_Sign_Out_"), SkinStrings.getString("dueros_Cancel"),
                SkinStrings.getString("dueros_Sign_Out"), new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                    }

                    @Override
                    public void onConfirm() {
                        performLogout();
                        DialogHelper.dismissDialog();
                    }
                });
    }

    private void performLogout() {
        String msg = SkinStrings.getString("dueros_Logging_out___");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, msg);

        if (messageHandler == null)
            return;
        // The delayed hide is never removed, so after a reply it still runs once and calls
        // toggleLoadingDialog(false) again.
        messageHandler.postDelayed(() -> {
            onLogoutTimeout();
        }, 20000);

        DuerosAccountAction.logout(dataInfo.deviceItem, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                AppLogger.log("MUZO-UI", "DuerosLogOut success");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // Clearing the flag makes the next onResume choose the login screen as well.
                loggedIn = false;
                if (messageHandler == null)
                    return;
                // The screen change is posted through messageHandler so it runs on that handler's
                // thread rather than in the callback.
                messageHandler.post(() -> refreshLoginState());
            }

            private void refreshLoginState() {
                showLoginState();
            }

            @Override
            public void onFailure(Exception error) {
                AppLogger.log("MUZO-UI", "alexaLogOut onFailure ");
                // On failure the screen and loggedIn stay unchanged, so the logout button remains
                // available for another try.
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Log_out_failed") + " Code = -1003");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    /**
     * Only hides the loading dialog and leaves the screen as it is, so a logout with no reply
     * keeps the current buttons.
     */
    private void onLogoutTimeout() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }
}
