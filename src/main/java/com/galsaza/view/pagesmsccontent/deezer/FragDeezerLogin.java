/*
 * Login screen for the service account, with username and password fields, a show/hide password
 * toggle and a clickable sign-up link. initViews fills the fields from the account saved in
 * AccountManager when both name and password are present. login checks that neither field is
 * empty, encrypts the password with WiimuNDK and shows a 20-second loading dialog. It then calls
 * DeezerLogoutService.login with a reused LoginCallback. On a reply with no error and no message,
 * the callback saves the typed credentials and user info, then replaces the content with
 * FragDeezerMainContent. Any other outcome clears the saved account and shows a toast.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerLogoutService;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerLoginUserInfoItem;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.ndk.WiimuNDK;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import config.ThemeColors;

public class FragDeezerLogin extends FragDeezerBase {

    private Button backButton = null;
    private Button moreButton;
    private TextView titleView = null;
    private EditText usernameInput = null;
    private EditText passwordInput = null;
    private ImageView passwordToggle;
    private Button loginButton = null;
    private TextView signupView = null;
    private View headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated and set up only once and is reused when the view is created again.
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

        // The footer is hidden while the login page is shown.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        usernameInput = (EditText) rootView.findViewById(R.id.et_username);
        usernameInput.setHint(SkinStrings.getString(WAApplication.instance, 0, "deezer_Email_Username"));
        passwordInput = (EditText) rootView.findViewById(R.id.et_passwd);
        passwordToggle = (ImageView)rootView.findViewById(R.id.pw_visibility);
        passwordInput.setHint(SkinStrings.getString(WAApplication.instance, 0, "deezer_Password"));
        loginButton = (Button) rootView.findViewById(R.id.vconfirm);
        loginButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Login"));
        signupView = (TextView) rootView.findViewById(R.id.vsignup);

        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Deezer_Login").toUpperCase());
        // INVISIBLE keeps the button's layout space, so the header keeps its layout while the
        // button cannot be seen.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);

        setupSignupText();

        DeezerUserInfoItem savedInfo = getSavedUserInfo();
        // Fields are filled only when both values are non-empty; an account cleared by
        // saveAccount("", "") after a failed login leaves them blank.
        if (savedInfo != null && !StringUtils.isEmpty(savedInfo.user_name)
                && !StringUtils.isEmpty(savedInfo.user_password)) {
            usernameInput.setText(savedInfo.user_name);
            passwordInput.setText(savedInfo.user_password);
        }
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        passwordToggle.setOnClickListener(clickListener);
    }
    
    @Override
    public void applyTheme() {
        // The base theme is applied first; only the login button is restyled here.
        super.applyTheme();

        Drawable normalDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        // The button background is tinted from a color list built from colorActive and
        // colorSelected.
        Drawable pressedDrawable = SkinStrings.tintDrawable(normalDrawable, SkinStrings.createColorList(ThemeColors.colorActive, ThemeColors.colorSelected));
        loginButton.setBackground(pressedDrawable);
        loginButton.setTextColor(ThemeColors.colorSurface);
    }

    String username;
    String password;
    LoginCallback loginCallback;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                hideKeyboard();
                goBack();
            } else if (v == loginButton) {
                login();
            } else if (v == passwordToggle) {
                // HideReturnsTransformationMethod means the password is shown, so the tap masks it
                // again. Any other method, including the mask, switches to plain text with the
                // visible icon.
                if (passwordInput.getTransformationMethod() instanceof HideReturnsTransformationMethod) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.muzo_icon_password_invisible);
                } else {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.muzo_icon_password_visible);
                }
            }
        }
    };

    private void login() {
        // Kept in fields so LoginCallback can later save exactly what was typed when login was
        // pressed.
        username = usernameInput.getText().toString();
        password = passwordInput.getText().toString();

        // Username is checked before password, so at most one hint dialog appears per tap.
        if (StringUtils.isEmpty(username)) {
            showDialog(SkinStrings.getString(WAApplication.instance, 0, "deezer_Hint"),
                    SkinStrings.getString(WAApplication.instance, 0, "deezer_The_username_can_t_be_empty"),
                    SkinStrings.getString(WAApplication.instance, 0, "deezer_Confirm"));
            return;
        }

        if (StringUtils.isEmpty(password)) {
            showDialog(SkinStrings.getString(WAApplication.instance, 0, "deezer_Hint"),
                    SkinStrings.getString(WAApplication.instance, 0, "deezer_The_password_can_t_be_empty"),
                    SkinStrings.getString(WAApplication.instance, 0, "deezer_Confirm"));
            return;
        }

        // Only the encrypted form goes to the login service; saveAccount later receives the plain
        // value from the field.
        String encodedPassword = new WiimuNDK().encryptPwd(password);

        // The loading dialog closes by itself after 20000 ms if no callback closes it sooner.
        showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Log_in____"), true, 20000);
        // One LoginCallback is created lazily and reused for every later attempt.
        if (loginCallback == null) {
            loginCallback = new LoginCallback();
        }
        DeezerLogoutService.getInstance().login("Deezer", username, encodedPassword, "", loginCallback);
    }

    private void showDialog(String title, String hint, String confirm) {
        // The dialog is shown before its texts are set. It has one button and cannot be cancelled
        // by touch or back, so only confirm dismisses it.
        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(hint);
        dialog.setConfirmText(confirm);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void saveAccount(String userIdToSave, String pswToSave) {
        AccountManager.getInstance().saveAccount(userIdToSave, pswToSave);
    }

    private DeezerUserInfoItem getSavedUserInfo() {
        return AccountManager.getInstance().getUserInfo();
    }

    class LoginCallback implements DeezerLogoutService.DeezerLogoutCallback {
        @Override
        public void onSuccess(DeezerUserInfoItem infoItem) {
            // The cast expects the login service to deliver a DeezerLoginUserInfoItem; its error
            // and message fields decide the outcome.
            DeezerLoginUserInfoItem item = (DeezerLoginUserInfoItem) infoItem;
            // Login counts as successful only when both error and message are empty.
            if (StringUtils.isEmpty(item.error) && StringUtils.isEmpty(item.message)) {
                saveAccount(username, password);
                AccountManager.getInstance().saveUserInfo(infoItem);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // The fragment may be detached by the time the reply arrives; navigation is then
                // skipped, though the account is already saved.
                if (getActivity() == null) {
                    return;
                }

                // The fragment switch is posted to the UI thread, where fragment transactions and
                // view changes must run.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragDeezerMainContent frag = new FragDeezerMainContent();
                        // The login page is replaced rather than stacked, and the activity's back
                        // stack is then cleared so back cannot return to it.
                        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                        if (getActivity() instanceof MusicContentPagersActivity) {
                            ( (MusicContentPagersActivity) getActivity()).clearBackStack();
                        }
                    }
                });
            } else {
                // Clearing the saved account means the next visit to this page starts with empty
                // fields.
                saveAccount("", "");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // The server's message is shown as the toast text, with 17 passed through as the
                // duration.
                WAApplication.instance.showToastWithDuration(getActivity(), true, item.message, 17);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // A failed request also clears the saved account and closes the loading dialog before
            // the toast.
            saveAccount("", "");
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            
            String notifText = SkinStrings.getString(WAApplication.instance, 0, "deezer_Login_failed");
            WAApplication.instance.showToastWithDuration(getActivity(), true, notifText, 17);
        }
    }

    private void setupSignupText() {
        String beforeText = SkinStrings.getString(WAApplication.instance, 0, "deezer_Don_t_have_an_account_");
        String linkText = SkinStrings.getString(WAApplication.instance, 0, "deezer_Sign_up_now");

        // The plain prefix is set first with a trailing space; the clickable link text is appended
        // after it.
        signupView.setText(beforeText + " ");
        signupView.setTextColor(ThemeColors.colorOverlay);

        SpannableString linkSpan = new SpannableString(linkText);
        // The span covers the whole link text, from 0 to its length.
        linkSpan.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                // The link is drawn in the primary theme color without an underline, unlike the
                // overlay-colored prefix.
                ds.setColor(ThemeColors.colorPrimary);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                openSignupPage();
            }
        }, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signupView.append(linkSpan);

        // LinkMovementMethod is needed for taps to reach the ClickableSpan. A transparent
        // highlight stops a colored box from showing on tap.
        signupView.setHighlightColor(Color.TRANSPARENT);
        signupView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 打开注册页面
     */
    private void openSignupPage() {
        // Exceptions from starting the view intent, such as ActivityNotFoundException when no app
        // can open it, are ignored.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri url = Uri.parse("http://dzr.fm/airable");
            intent.setData(url);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * 退出键盘
     */
    protected void hideKeyboard() {
        // Called before going back so the soft keyboard does not stay on screen over the previous
        // page.
        InputMethodManager inputMethodmanager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (inputMethodmanager != null & inputMethodmanager.isActive()) {
            View currentFocus = usernameInput.isActivated() ? usernameInput : passwordInput;
            inputMethodmanager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
