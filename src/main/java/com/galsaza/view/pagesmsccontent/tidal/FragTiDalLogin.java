/*
 * A login form for a Tidal account on the device held in deviceItem. Saved credentials for that
 * device are pre-filled from TidalAccountManager. On submit, the username and password are checked
 * in turn for emptiness, the password is encrypted by WiimuNDK, and TiDalLoginManager.login runs
 * behind a progress dialog that a 20-second timer on handler40 will also close. A successful login
 * saves the item and then fetches user info; an "Auto_Define" reply replaces this page with
 * FragTiDalMain and clears the host's stack. The footer is hidden while the page is shown and
 * restored on destroy.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TiDalLoginManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalLoginBaseItem;
import com.galsaza.model.tidal.TiDalLoginItem;
import com.galsaza.ndk.WiimuNDK;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.Observable;

public class FragTiDalLogin extends FragTidalBase {
    private Button backButton = null;

    private Button moreButton = null;

    private TextView titleView = null;

    private EditText usernameEdit = null;

    private EditText passwordEdit = null;

    private Button loginButton;

    /**
     * These are the stored credentials for deviceItem; only a TiDalLoginItem carries a name and
     * password to pre-fill.
     */
    TiDalLoginBaseItem savedLoginItem = null;

    private Resources resources = null;

    ImageView logoView;

    /**
     * The handler is bound to the looper of the thread that constructs the fragment. Every
     * callback result and the progress timeout run through it.
     */
    private Handler handler40 = new Handler();

    /**
     * This closes the progress UI in the same way the login callbacks do: showDefaultProgDialog in
     * custom-dialog mode, otherwise toggleLoadingDialog with false.
     */
    private final Runnable progTimeout = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.useCustomProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(),
                        false, null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window when the soft keyboard opens instead of resizing the layout,
        // which keeps the focused field in view.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is reused across calls; it must be detached from its old parent first,
        // because a View can have only one parent and re-adding it would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_login, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // These three steps run on every onCreateView, so the fields are re-filled from the saved
        // login each time the view is recreated.
        initView();
        bindListeners();
        refreshSkin();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout keeps it from running after the fragment is destroyed, when
        // getActivity() can return null.
        handler40.removeCallbacks(progTimeout);
        // The footer is hidden in onActivityCreated and shown again here, so it stays hidden for
        // the fragment's whole lifetime.
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void initView() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE hides the button but keeps its space, so the title stays centred between back
        // and more.
        moreButton.setVisibility(View.INVISIBLE);
        usernameEdit = (EditText) rootView.findViewById(R.id.veditname);
        passwordEdit = (EditText) rootView.findViewById(R.id.veditpwd);
        loginButton = (Button) rootView.findViewById(R.id.vconfirm);

        logoView = (ImageView) rootView.findViewById(R.id.iv_tidal_icon);

        titleView.setText(SkinStrings.getString("tidal_Please_login_tidal_")
                .toUpperCase());

        initPageView(rootView);
        if (null != usernameEdit) {
            usernameEdit.setHint(SkinStrings.getString("tidal_Email_Username"));
        }
        if (null != passwordEdit) {
            passwordEdit.setHint(SkinStrings.getString("tidal_Password"));
        }
        if (null != loginButton) {
            loginButton.setText(SkinStrings.getString("tidal_Login"));
        }

        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));

        setEmptyVisible(rootView, false);

        savedLoginItem = TidalAccountManager.getInstance().getLoginItem(deviceItem);
        // The instanceof test also rejects null. Any other TiDalLoginBaseItem subtype clears both
        // fields instead of filling them.
        if (savedLoginItem != null && savedLoginItem instanceof TiDalLoginItem) {
            usernameEdit.setText(((TiDalLoginItem) savedLoginItem).userName);
            passwordEdit.setText(((TiDalLoginItem) savedLoginItem).userpwd);
        } else {
            usernameEdit.setText("");
            passwordEdit.setText("");
        }

    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);

        // Touching the page background drops focus and hides the keyboard. Returning false leaves
        // the touch unconsumed, so other handlers still receive it.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (FragTiDalLogin.this.rootView.hasFocus()) {
                    FragTiDalLogin.this.rootView.clearFocus();
                    hideKeyboard(usernameEdit);
                    hideKeyboard(passwordEdit);
                }
                return false;
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Focus and the keyboard are dropped before leaving, so the keyboard does not stay
                // open over the previous page.
                FragTiDalLogin.this.rootView.clearFocus();
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                if (AppConfig.useCustomProgDialog) {
                    showDefaultProgDialog();
                }
                goBack();
            } else if (v == moreButton) {

            } else if (v == loginButton) {
                String userName = usernameEdit.getText().toString();
                String userPaw = passwordEdit.getText().toString();
                FragTiDalLogin.this.rootView.clearFocus();
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);

                // The username is checked before the password. Either empty value shows a
                // single-button hint dialog and returns before any network call.
                if (StringUtils.isEmpty(userName)) {
                    MessageDlgItem item = new MessageDlgItem();
                    item.activity = FragTiDalLogin.this.getActivity();
                    item.title = SkinStrings.getString("tidal_Hint");
                    item.message = SkinStrings.getString("tidal_The_username_can_t_be_empty");
                    item.btnConfimText = SkinStrings.getString("tidal_Confirm");
                    item.btnConfimColor = ThemeColors.colorPrimary;
                    MessageDialogManager.showSingleButton(item, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialogManager.dismissDialog();
                        }
                    });
                    return;
                }
                if (StringUtils.isEmpty(userPaw)) {
                    MessageDlgItem item = new MessageDlgItem();
                    item.activity = FragTiDalLogin.this.getActivity();
                    item.title = SkinStrings.getString("tidal_Hint");
                    item.message = SkinStrings.getString("tidal_The_password_can_t_be_empty");
                    item.btnConfimText = SkinStrings.getString("tidal_Confirm");
                    item.btnConfimColor = ThemeColors.colorPrimary;
                    MessageDialogManager.showSingleButton(item, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialogManager.dismissDialog();
                        }
                    });
                    return;
                }
                // Only the copy sent to the server is encrypted; the edit field still holds the
                // text as typed.
                WiimuNDK wAaudio = new WiimuNDK();
                userPaw = wAaudio.encryptPwd(userPaw);
                startLogin(userName, userPaw);
            }
        }
    };

    /**
     * Focus is cleared first, then the keyboard is hidden using the view's window token, and only
     * when the input method manager is active.
     */
    private void hideKeyboard(View v) {
        v.clearFocus();
        InputMethodManager isp = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isp != null && isp.isActive()) {
            isp.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void startLogin(String un, String pwd) {
        if (AppConfig.useCustomProgDialog) {
            // dialogProgItem comes from the base class. Back navigation is allowed while the
            // dialog is shown.
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true,
                    SkinStrings.getString("tidal_Log_in____"));
        }

        // hide the progress after 20 seconds
        handler40.removeCallbacks(progTimeout);
        // Cancelling any queued timeout before posting means repeated login taps keep a single
        // 20000 ms timer that restarts each time.
        handler40.postDelayed(progTimeout, 20000);

        setEmptyVisible(rootView, false);

        TiDalLoginManager tiDalLoginManager = new TiDalLoginManager();
        // A new TiDalLoginManager is created per attempt, and the result arrives through
        // loginCallback.
        tiDalLoginManager.login(deviceItem, "Tidal", un, pwd, "", loginCallback);

    }

    TiDalLoginManager.LoginCallback loginCallback = new TiDalLoginManager.LoginCallback() {
        @Override
        public void onSuccess(TiDalLoginBaseItem item) {
            LogHelper.log("MUZO-UI", "tidal: login onSuccess");
            // The progress dialog is closed here directly, while the failure path below closes it
            // inside a posted Runnable.
            if (AppConfig.useCustomProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false,
                        null);
            }

            // The cast assumes that a successful login always returns a TiDalLoginItem.
            TiDalLoginItem loginItem = (TiDalLoginItem) item;
            // A subStatus of "3001" or "1002" is treated as a rejected login: the server's
            // userMessage is shown as a toast, and nothing is saved.
            if (loginItem.subStatus.equals("3001")
                    || loginItem.subStatus.equals("1002")) {
                WAApplication.instance.showToast(getActivity(), true,
                        loginItem.userMessage);
                return;
            }

            // The item is saved with the fields' current text, so the stored password is the typed
            // value rather than the encrypted one sent to the server.
            loginItem.userName = usernameEdit.getText().toString();
            loginItem.userpwd = passwordEdit.getText().toString();
            TidalAccountManager.getInstance().saveLoginItem(deviceItem, item);

            if (handler40 == null) {
                return;
            }
            // Fetching user info is posted to the handler, so it starts after the current callback
            // returns.
            handler40.post(new Runnable() {
                public void run() {
                    LogHelper.log("MUZO-UI", "tidal: clickTidal");
                    setRefreshModes();
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            LogHelper.log("MUZO-UI", "tidal: login onFailure");

            if (handler40 == null) {
                return;
            }
            handler40.post(new Runnable() {
                public void run() {
                    WAApplication.instance.showToast(getActivity(), true,
                            SkinStrings.getString("tidal_Login_failed"));
                    if (AppConfig.useCustomProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(
                                getActivity(), false, null);
                    }
                }
            });

        }
    };

    /**
     * Unlike login, this call uses the shared TiDalLoginManager instance. Only an info.msg of
     * "Auto_Define" changes anything; "not login", "action timeout" and any other message leave
     * the page as it is.
     */
    private void setRefreshModes() {
        TiDalLoginManager.getInstance().getUserInfo(deviceItem, "Tidal",
                new TiDalLoginManager.UserInfoCallback() {

                    @Override
                    public void onSuccess(final TiDalGetUserInfoItem info) {
                        if (handler40 == null) {
                            return;
                        }
                        handler40.post(new Runnable() {
                            @Override
                            public void run() {
                                if (info.msg.equals("Auto_Define")) {
                                    // The user info is saved for the device before the page
                                    // switch, so it is kept even if the activity is already gone.
                                    TidalAccountManager.getInstance().saveUserInfo(deviceItem, info);
                                    if (info == null)
                                        return;
                                    if (getActivity() == null)
                                        return;
                                    // The new main page receives the fetched info directly and
                                    // takes this page's place in the R.id.vfrag container.
                                    FragTiDalMain fragment = new FragTiDalMain();
                                    fragment.setUserInfo(info);
                                    FragmentSwitcher.replaceFragment(
                                            getActivity(), R.id.vfrag, fragment,
                                            false);
                                    // alarmMode, from the base class, decides which host this page
                                    // is in: AlarmMusicSelectActivity clears its fragment stack,
                                    // and otherwise MusicContentPagersActivity clears its back
                                    // stack.
                                    if (alarmMode) {
                                        ((AlarmMusicSelectActivity) getActivity()).clearFragmentStack();
                                    } else {
                                        ((MusicContentPagersActivity) getActivity()).clearBackStack();
                                    }
                                    // This login page is hidden after the switch so that it no
                                    // longer shows over the main page.
                                    FragmentSwitcher.hideFragment(
                                            getActivity(),
                                            FragTiDalLogin.this);
                                } else if (info.msg.equals("not login")) {
                                    ;
                                } else if (info.msg.equals("action timeout")) {
                                    ;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (handler40 == null) {
                            return;
                        }
                        // The toast is posted and skipped if the fragment has lost its activity in
                        // the meantime.
                        handler40.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null)
                                    return;
                                WAApplication.instance.showToast(getActivity(), true,
                                        SkinStrings.getString("tidal_Login_failed"));
                            }
                        });
                    }

                });
    }

    /**
     * For now a skin refresh only re-applies the tinted drawables and colours below.
     */
    public void refreshSkin() {
        applySkinDrawables();
    }

    private void applySkinDrawables() {
        android.graphics.drawable.Drawable mDrawableBtnBg = WAApplication.instance
                .getResources().getDrawable(R.drawable.btn_background);
        // The button background is wrapped and tinted with a state list, so it shows colorActive
        // or colorSelected depending on the button's state.
        Drawable mDrawableState = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(mDrawableBtnBg),
                SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        loginButton.setBackground(mDrawableState);
        loginButton.setTextColor(ThemeColors.colorSurface);

        Drawable mDrawable = WAApplication.instance.getResources().getDrawable(
                R.drawable.sourcemanage_iheartlogin_003);
        Drawable mDrawable111 = SkinStrings.createTintedDrawable(WAApplication.instance, mDrawable,
                ThemeColors.colorOverlay);
        // Each field icon is set only if tinting produced a drawable, but the field's text colour
        // is set to colorOverlay either way.
        if (mDrawable111 != null) {
            usernameEdit.setCompoundDrawables(mDrawable111, null, null, null);
        }
        usernameEdit.setTextColor(ThemeColors.colorOverlay);

        Drawable mDrawable2 = WAApplication.instance.getResources().getDrawable(
                R.drawable.sourcemanage_iheartlogin_005);
        Drawable mDrawable112 = SkinStrings.createTintedDrawable(WAApplication.instance,
                mDrawable2, ThemeColors.colorOverlay);
        if (mDrawable112 != null) {
            passwordEdit.setCompoundDrawables(mDrawable112, null, null, null);
        }
        passwordEdit.setTextColor(ThemeColors.colorOverlay);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // This is an Observer callback; after the base handling, only a
        // SkinInstaller.SkinChangedEvent payload leads to onSkinChanged.
        if (data instanceof SkinInstaller.SkinChangedEvent)
            onSkinChanged();
    }

    @Override
    public void onSkinChanged() {
    }
}
