/*
 * Shows a login form for a music service, prefilled from stored credentials, with a sign-up link
 * and a password visibility toggle. attemptLogin checks that both fields are non-empty, encrypts
 * the password with WiimuNDK and calls RhapsodyAction.login with loginCallback. On success the
 * callback either saves the entered credentials and calls fetchUserInfo, which on an "Auto_Define"
 * reply stores the account and replaces the page with the main content, or stores empty
 * credentials and shows the returned name. A loading dialog spans the request and is closed by the
 * callbacks or by a 20-second fallback posted to handler. The footer is hidden from
 * onActivityCreated until onDestroy.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyAction;
import com.galsaza.action.rhapsody.RhapsodyAction.LoginCallback;
import com.galsaza.action.rhapsody.RhapsodyAction.RhapsodyCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyLoginDetail;
import com.galsaza.model.rhapsody.RhapsodyLoginResult;
import com.galsaza.ndk.WiimuNDK;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.rhapsody.dialogs.DialogHelper;
import config.ThemeColors;

public class FragRhapsodyLogin extends FragRhapsodyBase {
    
    // UI components
    private Button backButton = null;
    private Button moreButton;
    private TextView titleView = null;

    private EditText usernameInput = null;
    private EditText passwordInput = null;
    private ImageView passwordToggle;
    private Button confirmButton = null;
    private TextView signUpView = null;
    
    
    /**
     * Set by attemptLogin and read later by loginCallback when saving; password holds the plain
     * text, not the encrypted form sent to login.
     */
    String username;
    String password;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built and set up only once; later calls return the kept rootView without
        // rerunning setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_login, null);

            initViews();
            bindListeners();
            applyTheme();
        }
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Hidden here and shown again in onDestroy, so the footer is hidden while this page is
        // attached.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void initViews() {
        // Initialize UI components
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        usernameInput = (EditText) rootView.findViewById(R.id.et_username);
        passwordInput = (EditText) rootView.findViewById(R.id.et_passwd);
        passwordToggle = (ImageView) rootView.findViewById(R.id.pw_visibility);
        confirmButton = (Button) rootView.findViewById(R.id.vconfirm);
        signUpView = (TextView) rootView.findViewById(R.id.vsignup);
        
        // Set initial text values from skin
        usernameInput.setHint(SkinStrings.getString(WAApplication.instance, 0, "napster_Email_Username"));
        passwordInput.setHint(SkinStrings.getString(WAApplication.instance, 0, "napster_Password"));
        confirmButton.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Login"));
        
        // INVISIBLE keeps the button's space so the title stays in place.
        moreButton.setVisibility(View.INVISIBLE);
        
        initPageView(rootView);
        
        // Setup sign up link
        setupSignUpLink();
        
        // Load saved credentials if available
        RhapsodyGetUserInfoItem savedUserInfo = loadUserInfo(getSourceName());
        // Fields are filled only when both the stored username and password are non-empty; if
        // either is empty, both fields stay blank.
        if (savedUserInfo != null && !StringUtils.isEmpty(savedUserInfo.username) && !StringUtils.isEmpty(savedUserInfo.passwd)) {
            usernameInput.setText(savedUserInfo.username);
            passwordInput.setText(savedUserInfo.passwd);
        }
    }
    
    /**
     * Setup the sign up link with proper coloring and click behavior
     */
    private void setupSignUpLink() {
        String baseText = SkinStrings.getString(WAApplication.instance, 0, "napster_Don_t_have_an_account_");
        String signUpText = SkinStrings.getString(WAApplication.instance, 0, "napster_Sign_up_now");
        
        // Set the base text (first part)
        signUpView.setText(baseText + " ");
        
        // Set the base text color
        signUpView.setTextColor(ThemeColors.colorOverlay);
        
        // Create clickable span for "Sign up now" text
        SpannableString spannableString = new SpannableString(signUpText);
        // The span covers the whole appended string, from 0 to its length; EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either edge out of the link.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Set after super.updateDrawState so the theme color overrides the default link
                // color, and the default underline is removed.
                ds.setColor(ThemeColors.colorPrimary); // Highlight color for link
                ds.setUnderlineText(false);
            }
            
            @Override
            public void onClick(View widget) {
                // Open sign up page
                openSignUpPage();
            }
        }, 0, signUpText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // Append the spannable text "Sign up now"
        signUpView.append(spannableString);
        
        // Make the whole text view clickable for the link part
        signUpView.setHighlightColor(Color.TRANSPARENT); // Remove highlight color on click
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick; without it the link
        // would draw but not respond.
        signUpView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }
    
    private void openSignUpPage() {
        // Any exception, such as no installed app able to handle the view intent, is caught and
        // ignored, so the tap then does nothing.
        try {
            Intent intent = new Intent();
            // The action string is the standard view action; isRhapsody() picks which of the two
            // sign-up pages is opened.
            intent.setAction("android.intent.action.VIEW");
            // Set the URL based on the current service
            Uri content_url = isRhapsody() 
                ? Uri.parse("https://order.rhapsody.com/checkout/rdp")
                : Uri.parse("https://www.aldilife.com/de/aktion");
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void bindListeners() {
        // Bind click listeners to UI components
        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        passwordToggle.setOnClickListener(clickListener);
        
        // Add touch listener to dismiss keyboard when touching the root view
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is cleared and the keyboard hidden only when rootView reports focus;
                // returning false lets the touch continue to normal handling.
                if (rootView.hasFocus()) {
                    rootView.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });
    }

    View.OnClickListener dialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by every hint dialog; its only action is to close the dialog.
            DialogHelper.dismissDialog();
        }
    };
        
        @Override
    public void onDestroy() {
        super.onDestroy();
        // Reverses the footer hiding done in onActivityCreated.
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }
        
        // Click listener for buttons
    View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) {
                    hideKeyboard();
                    goBack();
                } else if (v == confirmButton) {
                    attemptLogin();
                } else if (v == passwordToggle) {
                    // HideReturnsTransformationMethod means the password is currently shown, so it
                    // is masked; any other state turns it visible, and the icon is swapped to
                    // match.
                    if (passwordInput.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passwordToggle.setImageResource(R.mipmap.muzo_icon_password_invisible); // closed eye
                    } else {
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        passwordToggle.setImageResource(R.mipmap.muzo_icon_password_visible); // open eye
                    }
                }
            }
        };
        
    // Login callback
    LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onSuccess(RhapsodyLoginResult item) {
                LogHelper.AppLogger.log("APP-UI", "RHAPSODY getUserLogin Success item: " + ((RhapsodyLoginDetail)item).toString());

                // When id or name is empty, the entered credentials are saved and fetchUserInfo
                // runs, leaving the loading dialog open for it; otherwise empty credentials are
                // stored, the dialog is closed and item.name is shown as a toast.
                if (StringUtils.isEmpty(item.id) || StringUtils.isEmpty(item.name)) {
                    saveUserInfo(username, password, getSourceName());
                    fetchUserInfo();
                } else {
                    saveUserInfo("", "", getSourceName());
                    
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToastWithDuration(getActivity(), true, item.name, Gravity.CENTER);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Dismiss loading indicator
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            
                String failedMsg = SkinStrings.getString(WAApplication.instance, 0, "napster_Login_failed");
                WAApplication.instance.showToastWithDuration(getActivity(), true, failedMsg, Gravity.CENTER);
            }
        };
        
        // Show a custom hint dialog
    private void showHintDialog(String title, String message, String buttonText) {
        // dialogListener is attached to the dialog button, so tapping it closes the dialog.
        DialogHelper.showButtonDialog(getActivity(), title, message, buttonText, dialogListener);
    }
    
    @TargetApi(21)
    @Override
    public void applyTheme() {
        super.applyTheme();
                
        // Apply icon to username field
        Drawable usernameIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_003);
        // Tinted with colorOverlay, the same color as the field text; if tinting returns null, the
        // field is left without a left icon.
        usernameIcon = SkinStrings.tintDrawable(WAApplication.instance, usernameIcon, ThemeColors.colorOverlay);
        if (usernameIcon != null) {
            usernameInput.setCompoundDrawablesWithIntrinsicBounds(usernameIcon, null, null, null);
        }
        
        // Apply the text color
        usernameInput.setTextColor(ThemeColors.colorOverlay);
        
        // Apply icon to password field
        Drawable passwordIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_005);
        passwordIcon = SkinStrings.tintDrawable(WAApplication.instance, passwordIcon, ThemeColors.colorOverlay);
        if (passwordIcon != null) {
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(passwordIcon, null, null, null);
        }
        
        // Apply the text color
        passwordInput.setTextColor(ThemeColors.colorOverlay);
        
        // Apply styling to login button
        Drawable btnDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        // The background is skinned twice: first plainly, then with a tint list built from
        // colorActive and colorSelected, so its color follows the button state.
        btnDrawable = SkinStrings.skinDrawable(btnDrawable);
        ColorStateList btnColors = SkinStrings.createTintList(ThemeColors.colorActive, ThemeColors.colorSelected);
        btnDrawable = SkinStrings.skinDrawable(btnDrawable, btnColors);
        confirmButton.setBackground(btnDrawable);
        confirmButton.setTextColor(ThemeColors.colorSurface);
        
        // Display appropriate title based on service type
        if (isRhapsody()) {
            String loginTitle = SkinStrings.getString(WAApplication.instance, 0, "napster_Napster_Login").toUpperCase();
            titleView.setText(loginTitle);
        } else {
            // The other service gets a fixed title not taken from skin strings; toUpperCase leaves
            // it unchanged since it is already upper case.
            titleView.setText("ALDI LIFE MUSIK LOGIN".toUpperCase());
        }
    }
    
    /**
     * Attempt to login with entered credentials
     */
    private void attemptLogin() {
        username = usernameInput.getText().toString();
        password = passwordInput.getText().toString();

        // The username is checked first, so with both fields empty only the username hint appears;
        // input is not trimmed, so a value of spaces passes.
        if (username == null || username.length() == 0) {
            // Show error for empty username
            String hintTitle = SkinStrings.getString(WAApplication.instance, 0, "napster_Hint");
            String emptyUserMsg = SkinStrings.getString(WAApplication.instance, 0, "napster_The_username_can_t_be_empty");
            String confirmText = SkinStrings.getString(WAApplication.instance, 0, "napster_Confirm");
            showHintDialog(hintTitle, emptyUserMsg, confirmText);
            return;
        }
        
        if (password == null || password.length() == 0) {
            // Show error for empty password
            String hintTitle = SkinStrings.getString(WAApplication.instance, 0, "napster_Hint");
            String emptyPassMsg = SkinStrings.getString(WAApplication.instance, 0, "napster_The_password_can_t_be_empty");
            String confirmText = SkinStrings.getString(WAApplication.instance, 0, "napster_Confirm");
            showHintDialog(hintTitle, emptyPassMsg, confirmText);

            return;
        }
        
        // Encrypt password
        WiimuNDK ndk = new WiimuNDK();
        // Only the encrypted value is sent to login; the plain value stays in password for
        // saveUserInfo.
        String pwd = ndk.encryptPwd(password);
        
        String loggingInMsg = SkinStrings.getString(WAApplication.instance, 0, "napster_Log_in____");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, loggingInMsg);
        
        // The fallback is scheduled only when handler exists; it closes the dialog after 20000 ms
        // whatever the result, and is not cancelled when a reply arrives.
        if(null != handler) {
            
            // Add a delay to dismiss the loading dialog
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 1000 * 20); // timeout
        }
        
        // Attempt login
        RhapsodyAction.getInstance().login(userId, getSourceName(), username, pwd, "", this.loginCallback);
    }


    /**
     * Fetch user info after successful login
     */
    private void fetchUserInfo()
    {
        // onSuccess reposts its work onto handler, so the dialog and fragment changes run on the
        // thread handler is bound to; when handler is null, the result is dropped.
        RhapsodyCallback callback = new RhapsodyCallback() {
            @Override
            public void onSuccess(final RhapsodyGetUserInfoItem item) {
                if(null == handler) {
                    return;
                }
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss loading dialog
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        
                        // getActivity returns null once the fragment is detached; stopping here
                        // avoids navigating or casting with no host.
                        if(null == getActivity()) {
                            return;
                        }
                        
                        // "Auto_Define" means the account is confirmed. It is saved, main content
                        // replaces this page and the host's stack is cleared. The host must be
                        // AlarmMusicSelectActivity when alarmMode is set, and
                        // MusicContentPagersActivity otherwise, or the cast throws.
                        if (item.msg.equals("Auto_Define")) {
                            LogHelper.AppLogger.log("APP-UI", "RHAPSODY 盒子已经有RHAPSODY用户登录！！！      msg: " + item.toString());
                            
                            // Save user info
                            RhapsodyAccountManager.getInstance().saveUserInfo(item, userId, getSourceName());
                            
                            // Navigate to main content
                            FragRhapsodyMainContent mainFrag = new FragRhapsodyMainContent();
                            // The main content goes into R.id.vfrag, replacing this page, before
                            // the host's stack is cleared.
                            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, mainFrag, false);
                            
                            if(alarmMode) {
                                ((AlarmMusicSelectActivity)getActivity()).clearFragmentStack();
                            } else {
                                ((MusicContentPagersActivity)getActivity()).clearBackStack();
                            }
                        } else if (item.msg.equals("action timeout")) {
                            // Timeout and "not login" replies are only logged; the page stays with
                            // the dialog already closed, and any other msg value does nothing.
                            LogHelper.AppLogger.log("APP-UI", "RHAPSODY 用户登录超时！！！");
                        } else if (item.msg.equals("not login")) {
                            LogHelper.AppLogger.log("APP-UI", "RHAPSODY 盒子没有RHAPSODY用户登录！！！");
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // Unlike onSuccess, this handler updates the toast and dialog directly, without
                // posting to handler.
                LogHelper.AppLogger.log("APP-UI", "RHAPSODY 从盒子获取用户信息失败！！！");
                // Show error message
                String failedMsg = SkinStrings.getString(WAApplication.instance, 0, "napster_Login_failed");
                WAApplication.instance.showToast(getActivity(), true, failedMsg);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            }
        };
        
        RhapsodyAction.getInstance().getUserInfo(userId, getSourceName(), callback);
    }



    private void saveUserInfo(String username, String password, String type)
    {
        // The empty strings stored by loginCallback's else branch stop the next initViews from
        // prefilling, since it requires both values to be non-empty.
        RhapsodyAccountManager.getInstance().save(username, password, type);
    }

    private RhapsodyGetUserInfoItem loadUserInfo(String type)
    {
        // May return null; initViews checks for that before reading fields.
        return RhapsodyAccountManager.getInstance().load(type);
    }
    
    protected void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            // The usernameInput is chosen when it is activated, otherwise passwordInput; both sit
            // in the same window, so either window token hides the keyboard.
            EditText editText = usernameInput.isActivated() ? usernameInput : passwordInput;
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
