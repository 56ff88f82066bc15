/*
 * Runs a sign-up screen for a streaming-radio account inside a device-control app. The screen
 * collects email, password, ZIP code and birth year, and sign-up stays disabled until all four are
 * non-blank and the terms box is ticked. A tap on sign-up validates the input, shows a 20-second
 * loading dialog and calls the remote sign-up. If that succeeds, the new credentials are used to
 * log the selected speaker device into the service. A follow-up user-info query then either saves
 * the session and opens the private content page or shows an error dialog. The callbacks share the
 * fields userEmail, encryptedPassword and the inherited handler, and they run in that fixed order.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.IHRLoginItem;
import com.galsaza.model.newiheartradio.NIHRSignUpItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.IHRLoginResult;
import com.galsaza.ndk.WiimuNDK;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.DialogHelper;

import config.colors.ColorPalette;

import java.util.Calendar;

/**
 * The views are found once in initViews, and every listener, watcher and callback below reads
 * these fields, so initViews must run before bindListeners and applyTheme.
 */
public class NFragTabSignUp extends IHeartRadioBase {
    private Button signUpButton;
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private RadioGroup genderGroup;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private EditText zipCodeEdit;
    private EditText birthYearEdit;
    private CheckBox agreeCheck;
    private TextView agreeView;

    private TextView genderLabel;

    /**
     * Starts as true, which matches the radio group's default branch, so an unchecked or unknown
     * selection counts as male.
     */
    private boolean male = true;
    /**
     * Set in the sign-up click handler just before the remote call and read later by the sign-up
     * success callback to log the device in; they stay empty until the first valid sign-up
     * attempt.
     */
    String userEmail = "";
    String encryptedPassword = "";


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so a fragment whose view is recreated reuses
        // the same tree and does not wire listeners twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_sign_up, null);
            initViews();
            bindListeners();
            applyTheme();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the views exist so the sign-up button starts disabled when the fields are
        // empty. The footer is hidden while this page is shown.
        updateSignUpButton();
        FragMenuContentCT.setFooterHidden(getActivity(), true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initViews() {
        // Clears the shared header background and hides the unused "more" button; every visible
        // label and hint comes from SkinStrings keys so the skin can localise them.
        rootView.findViewById(R.id.vheader).setBackground(null);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Sign_Up"));
        backButton = (Button) rootView.findViewById(R.id.vback);

        signUpButton = (Button) rootView.findViewById(R.id.btn_sign_in);
        accountEdit = (EditText) rootView.findViewById(R.id.iheart_accont_edit);
        passwordEdit = (EditText) rootView.findViewById(R.id.iheart_password_edit);

        genderLabel = (TextView) rootView.findViewById(R.id.tv_label);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        maleRadio = (RadioButton) rootView.findViewById(R.id.radio_male);
        femaleRadio = (RadioButton) rootView.findViewById(R.id.radio_female);

        zipCodeEdit = (EditText) rootView.findViewById(R.id.et_zip_code);
        birthYearEdit = (EditText) rootView.findViewById(R.id.et_birth_year);
        agreeCheck = (CheckBox) rootView.findViewById(R.id.cb_agree);
        agreeView = (TextView) rootView.findViewById(R.id.tv_agree);

        signUpButton.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Sign_Up"));
        accountEdit.setHint(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Email_Address"));
        passwordEdit.setHint(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Password"));
        zipCodeEdit.setHint(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_ZIP_Code"));
        birthYearEdit.setHint(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Birth_Year"));
        genderLabel.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Gender__optional_"));
        maleRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Male"));
        femaleRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Female"));
    }

    /**
     * Clearing focus first and then hiding the soft keyboard through the window token;
     * hideSoftInputFromWindow is only called when an input method is present and active.
     */
    private void hideKeyboard(View v) {
        v.clearFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each of the four text fields is unfocused so the keyboard does not stay open
                // over the index page.
                hideKeyboard(accountEdit);
                hideKeyboard(passwordEdit);
                hideKeyboard(zipCodeEdit);
                hideKeyboard(birthYearEdit);
                NFragTabIndexPage pageKeyWord = new NFragTabIndexPage();
                // With no itemInfo or no hosting activity there is nowhere to switch to, so the
                // click does nothing beyond hiding the keyboard.
                if (itemInfo == null) {
                    return;
                }
                if (itemInfo.getFragmentActivity() == null) {
                    return;
                }

                pageKeyWord.setItemInfo(itemInfo);
                FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), pageKeyWord, false);
            }
        });
        // One shared watcher on all four fields re-checks the enable rule on every keystroke.
        accountEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        zipCodeEdit.addTextChangedListener(textWatcher);
        birthYearEdit.addTextChangedListener(textWatcher);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read as typed, untrimmed, whereas the enable check trims them.
                String email = accountEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String zipcode = zipCodeEdit.getText().toString();
                String birthYear = birthYearEdit.getText().toString();

                // Without a handler the later callbacks could not post their results, so the whole
                // attempt is abandoned silently.
                if (handler == null) {
                    return;
                }

                // matches() tests the whole string, so it needs at least one character, an @, and
                // at least one more character: "a@b" passes, while "@b" and "a@" fail and show a
                // toast.
                if (!email.matches(".+[@].+")) {
                    WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Invalid_Email_"));
                    return;
                }

                if (!isValidPassword(password)) {
                    WAApplication
                            .instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Password_must_be_4_32_characters_"));
                    return;
                }

                // Checks run in order email, password, birth year, and the first failure shows its
                // toast and stops; the ZIP code is only checked for being non-blank by the button
                // state.
                if (!isValidBirthYear(birthYear)) {
                    WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Please_enter_a_valid_birth_year_"));
                    return;
                }

                // The countdown dialog stays up for up to 20 seconds and is dismissed by whichever
                // later callback ends the flow.
                WAApplication.instance.showCountdownDialog(itemInfo.getFragmentActivity(), 20 * 1000L, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"));
                WiimuNDK wiimuNDK = new WiimuNDK();
                // The encrypted form is kept for the device login, while the remote sign-up call
                // below receives the plain password re-read from the field.
                String ndkPassword = wiimuNDK.encryptPwd(password);

                userEmail = email;
                encryptedPassword = ndkPassword;


                IHeartDataLoader.signUp(email, passwordEdit.getText().toString(), zipcode, birthYear, new IHeartDataLoader.SignUpCallback() {
                    @Override
                    public void onSuccess(final NIHRSignUpItem adIHeartSignUpItem) {
                        // Device choice follows alarmMode. The same rule is repeated in
                        // setPullToRefreshMode, and the two must stay in step.
                        DeviceItem deviceItem = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;
                        if (adIHeartSignUpItem != null && adIHeartSignUpItem.success) {
                            // On success the loading dialog is left open; it is closed later by
                            // deviceLoginCallback's failure path or by userInfoCallback.
                            IHeartRadioAction.getInstance().login(deviceItem, "iHeartRadio", userEmail, encryptedPassword, "", deviceLoginCallback);
                        } else {
                            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                            MessageDlgItem item = new MessageDlgItem();
                            item.activity = itemInfo.getFragmentActivity();
                            item.title = "";
                            // A failed sign-up shows the server's error description, or an empty
                            // message when no item came back at all.
                            item.message = adIHeartSignUpItem == null ? "" : adIHeartSignUpItem.errors_description;
                            item.btnConfimText = SkinStrings.getSkinString("iheartradio_OK");
                            item.btnConfimColor = ColorPalette.colorRed;
                            MessageDialogManager.showSingleButton(item, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MessageDialogManager.dismissDialog();
                                }
                            });
                        }
                    }


                    @Override
                    public void onFailure(String errorMessage) {
                        // A transport-level failure closes the loading dialog and shows the error
                        // text, with null turned into an empty message, in a dialog from
                        // DialogHelper instead of MessageDialogManager.
                        WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                        showMessageDialog(
                                "",
                                errorMessage == null ? "" : errorMessage,
                                SkinStrings.getSkinString("iheartradio_OK"),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                    }
                                }
                        );
                    }
                });
            }
        });

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the two radio buttons falls back to male, matching the field's
                // initial value.
                switch (checkedId) {
                    case R.id.radio_male:
                        male = true;
                        break;
                    case R.id.radio_female:
                        male = false;
                        break;
                    default:
                        male = true;
                        break;
                }
            }
        });

        // Ticking or unticking the terms box is one of the enable conditions, so it re-runs the
        // same check as the text watcher.
        agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSignUpButton();
            }
        });

        // Touching empty space clears focus and hides the keyboard; returning false leaves the
        // touch unconsumed so child views and scrolling still get it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rootView.hasFocus()) {
                    rootView.clearFocus();
                    hideKeyboard(accountEdit);
                    hideKeyboard(passwordEdit);
                    hideKeyboard(zipCodeEdit);
                    hideKeyboard(birthYearEdit);
                }
                return false;
            }
        });

    }

    /**
     * Shows a dialog through DialogHelper on the current fragment activity; the onFailure path
     * uses this helper.
     */
    private void showMessageDialog(String title, String message, String btnConfirmText, OnClickListener clickListener) {
        DialogHelper.showDialog(itemInfo.getFragmentActivity(), title, message, btnConfirmText, clickListener);
    }

    /**
     * Second step of the flow: the result of logging the device in with the newly created account.
     */
    private IHeartRadioAction.DeviceLoginCallback deviceLoginCallback = new IHeartRadioAction.DeviceLoginCallback() {
        @Override
        public void onSuccess(final IHRLoginResult result) {
            if (handler == null) {
                return;
            }

            // Posting to the handler means the EditTexts are read on the handler's thread rather
            // than the callback's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The stored login record gets the plain email and password from the fields,
                    // not the encrypted copy sent to the device.
                    String email = accountEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    ((IHRLoginItem) result).account = email;
                    ((IHRLoginItem) result).password = password;

                    // User info is saved under currentDevice's UUID whatever alarmMode
                    // says. If devInfoExt is null, nothing is saved, but the user-info fetch still
                    // runs.
                    DeviceInfoExt deviceInfoExt = WAApplication.instance.currentDevice.devInfoExt;
                    if (deviceInfoExt != null) {
                        IHeartRadioUserManager.getInstance().saveUserInfo(result, deviceInfoExt.getDeviceUUID());
                    }
                    // Starts the third step, the user-info query, whether or not the login record
                    // was saved.
                    setPullToRefreshMode();
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A device login failure only logs and closes the loading dialog; no message is shown
            // to the user.
            LogHelper.print("MUZO-UI", "从盒子登录失败！！！");
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }
    };

    /**
     * Despite its name, this only asks the chosen device for its current user info, and the answer
     * arrives in userInfoCallback.
     */
    private void setPullToRefreshMode() {
        DeviceItem deviceItem = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;
        IHeartRadioAction.getInstance().getUserInfo(deviceItem, "iHeartRadio", userInfoCallback);
    }

    private IHeartRadioAction.IHeartRadioCallback userInfoCallback = new IHeartRadioAction.IHeartRadioCallback() {
        @Override
        public void onSuccess(final NIHeartRadioGetUserInfoItem info) {
            LogHelper.print("MUZO-UI", "从盒子获取用户信息成功！！！");
            // The loading dialog is closed before the reply is inspected, so every branch below
            // starts with it already gone.
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);

            if (handler == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The reply's msg selects the outcome: "Auto_Define" means a user is logged
                    // in, "not login" and "action timeout" show two different failure messages,
                    // and any other value does nothing.
                    if (info.msg.equals("Auto_Define")) {
                        LogHelper.print("MUZO-UI", "盒子已经有iHeartRadio用户登录！！！      msg: " + info.msg + ", name: " + info.name
                                + ", sessionId: " + info.sessionId + ", profileId: " + info.profileId);
                        // This save uses the inherited deviceUuid, whereas the login callback
                        // saved under currentDevice's UUID.
                        IHeartRadioUserManager.getInstance().saveUserInfo(info, deviceUuid);
                        NFragPrivateMainContent fragTabPrivateSections = new NFragPrivateMainContent();
                        if (itemInfo.getFragmentActivity() == null) {
                            return;
                        }
                        fragTabPrivateSections.setItemInfo(itemInfo);
                        // Replacing this fragment with the private content page ends the sign-up
                        // flow.
                        FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), fragTabPrivateSections, false);

                    } else if (info.msg.equals("not login")) {
                        LogHelper.print("MUZO-UI", "盒子没有iHeartRadio用户登录！！！");

                        if (handler == null) {
                            return;
                        }

                        // This branch already runs on the handler, and the dialog is posted once
                        // more so it appears on a later pass of the queue.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                                MessageDlgItem item = new MessageDlgItem();
                                item.activity = itemInfo.getFragmentActivity();
                                item.title = "";
                                item.message = SkinStrings.getSkinString("iheartradio_Login_failure");
                                item.btnConfimText = SkinStrings.getSkinString("iheartradio_OK");
                                item.btnConfimColor = ColorPalette.colorRed;
                                MessageDialogManager.showSingleButton(item, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MessageDialogManager.dismissDialog();
                                    }
                                });
                            }
                        });
                    } else if (info.msg.equals("action timeout")) {
                        LogHelper.print("MUZO-UI", "用户登录超时！！！");
                        if (handler == null) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                                MessageDlgItem item = new MessageDlgItem();
                                item.activity = itemInfo.getFragmentActivity();
                                item.title = "";
                                item.message = SkinStrings.getSkinString("iheartradio_Login_failed");
                                item.btnConfimText = SkinStrings.getSkinString("iheartradio_OK");
                                item.btnConfimColor = ColorPalette.colorRed;
                                MessageDialogManager.showSingleButton(item, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MessageDialogManager.dismissDialog();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed query, like a failed login, only logs and closes the loading dialog.
            LogHelper.print("MUZO-UI", "从盒子获取用户信息失败！！！");
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }
    };

    @Override
    public void applyTheme() {
        super.applyTheme();
        // The agreement text is rebuilt here because its link colours and spans are part of the
        // theme.
        setupAgreeText();

        signUpButton.setBackgroundResource(R.drawable.iheart_button_4_select);

        Drawable backIcon = resources.getDrawable(R.drawable.select_icon_menu_back);
        backIcon = SkinStrings.wrapDrawable(backIcon);
        // The back icon is tinted from a colour state list built from white and gray, so it
        // changes colour by view state instead of using fixed artwork.
        ColorStateList colorStateList = SkinStrings.createColorStateList(resources.getColor(R.color.white), resources.getColor(R.color.gray));
        backIcon = SkinStrings.tintDrawable(backIcon, colorStateList);
        if (backButton != null && backIcon != null) {
            backButton.setBackground(backIcon);
        }
    }

    private void setupAgreeText() {
        String preText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_I_agree_to_the_");
        final String firstText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Terms_of_Service");
        String midText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio__and_");
        // The trailing period is part of the second segment, so it is inside that span and is
        // clickable too.
        final String secondText = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Privacy_Policy") + ".";
        // setText resets the view before the appends, so calling this again replaces the sentence
        // rather than doubling it.
        agreeView.setText(preText);

        SpannableString spannableStringFirst = new SpannableString(firstText);
        // Each span covers its whole segment (0 to length), so the entire link word is clickable
        // and drawn white and underlined.
        spannableStringFirst.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openTermsOfService();
            }
        }, 0, firstText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeView.append(spannableStringFirst);

        agreeView.append(midText);
        SpannableString spannableStringSecond = new SpannableString(secondText);
        spannableStringSecond.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openPrivacyPolicy();
            }
        }, 0, secondText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeView.append(spannableStringSecond);
        // A transparent highlight hides the flash when a link is tapped, and LinkMovementMethod is
        // what lets ClickableSpan receive clicks at all.
        agreeView.setHighlightColor(Color.TRANSPARENT);
        agreeView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the privacy page in whatever app handles a web ACTION_VIEW intent.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("http://www.iheart.com/news/iheartradiocom-privacy-and-cookie-notice-12516929/");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Same as openPrivacyPolicy, but for the terms-of-service page.
     */
    private void openTermsOfService() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("http://www.iheart.com/news/terms-of-use-11584658/");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Enabled only when all four trimmed fields are non-empty and the box is ticked; for example,
     * a ZIP of "  " trims to "" and keeps the button disabled.
     */
    private void updateSignUpButton() {
        String email = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String zipcode = zipCodeEdit.getText().toString().trim();
        String birthYear = birthYearEdit.getText().toString().trim();
        boolean isAgree = agreeCheck.isChecked();

        if (!email.equals("") && !password.equals("") && !zipcode.equals("") && !birthYear.equals("") && isAgree) {
            setSignUpEnabled(true);
        } else {
            setSignUpEnabled(false);
        }
    }

    /**
     * The enabled state and the background drawable always change together, so the button's look
     * matches whether it can be tapped.
     */
    private void setSignUpEnabled(boolean enable) {
        if (enable) {
            signUpButton.setEnabled(true);
            signUpButton.setBackgroundResource(R.drawable.iheart_button_4_select);
        } else {
            signUpButton.setEnabled(false);
            signUpButton.setBackgroundResource(R.drawable.iheart_button_3_default);
        }
    }

    /**
     * Bounds are inclusive and count untrimmed characters: "abcd" (4) and a 32-character string
     * pass, while "abc" or 33 characters fail.
     */
    public boolean isValidPassword(String password) {
        boolean isValidPassword = true;
        if (password.length() < 4 || password.length() > 32) {
            isValidPassword = false;
        }
        return isValidPassword;
    }

    /**
     * Only ages from 1 to 100 years before the current year C pass: C-1 and C-100 pass, while C,
     * C-101 and any later year fail. Empty, non-numeric or space-padded input makes parseInt
     * throw, which returns false.
     */
    public boolean isValidBirthYear(String birthYearStr) {
        boolean isValidBirthYear = true;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int birthYear = 0;
        try {
            birthYear = Integer.parseInt(birthYearStr);
        } catch (Exception e) {
            return false;
        }

        if (currentYear - birthYear < 1 || currentYear - birthYear > 100) {
            isValidBirthYear = false;
        }

        return isValidBirthYear;
    }

    /**
     * Only onTextChanged does work; every edit to any of the four fields re-evaluates the button
     * state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSignUpButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected boolean isBlurEnabled() {
        return false;
    }

    @Override
    protected void updateBackground() {
    }
}
