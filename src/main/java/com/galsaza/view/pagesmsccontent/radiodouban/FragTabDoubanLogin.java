/*
 * A login form for the radio account service, shown as a fragment that builds its view once and
 * reuses it when the view is created again. Each time the view is created, the fields are filled
 * from the stored credentials. The login button checks that both fields are non-empty, shows a
 * loading dialog with a one-minute timeout posted on the shared handler, then sends the login to
 * the selected or current device. The answer comes back through loginCallback, which closes the
 * dialog, cancels the timeout, shows a toast for the result code and, once logged in, stores the
 * credentials and replaces the content area with the channel list.
 */
package com.galsaza.view.pagesmsccontent.radiodouban;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.douban.DoubanAction;
import com.galsaza.action.douban.DoubanCredentialStore;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.utils.ActivityUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;

import config.ThemeColors;

public class FragTabDoubanLogin extends FragTabDoubanBase
{

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The constructor leaves this null, so the login button only works once onCreate has run.
        doubanLoginAction = new DoubanAction();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ActivityUtils.cleanUp(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The layout is inflated once; on later calls the cached view is detached from its old
        // parent, because a view with a parent cannot be added to a new container. The three calls
        // below still run every time, so listeners are rebound and the fields are refilled from
        // the store, replacing anything typed.
        if (rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.frag_douban_login, null);
        } else
        if (rootView.getParent() != null)
        {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        initViews();
        bindListeners();
        initTheme();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        // Drop focus and the keyboard, and consume touches so they do not reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The view passed in is the one returned from onCreateView, so this listener
                // replaces the one set on rootView in bindListeners (a view keeps one touch
                // listener).
                if (rootView.hasFocus())
                {
                    rootView.clearFocus();
                    hideKeyboard(usernameEdit);
                    hideKeyboard(passwordEdit);
                }
                return true;
            }
        });
        super.onViewCreated(view, bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        loginButton = (Button)rootView.findViewById(R.id.vdouban_login_confirm);
        usernameEdit = (EditText)rootView.findViewById(R.id.vdouban_login_edit_name);
        passwordEdit = (EditText)rootView.findViewById(R.id.vdouban_login_edit_pwd);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        registerView = (TextView)rootView.findViewById(R.id.vdouban_login_register);
        // INVISIBLE keeps the button's space in the title bar, unlike GONE.
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(rootView);
        passwordEdit.setHint(SkinStrings.getString("douban_Please_input_your_password"));
        usernameEdit.setHint(SkinStrings.getString("douban_Login_in_with_Douban_account") + "/" + SkinStrings.getString("douban_Email_Username"));
        loginButton.setText(SkinStrings.getString("douban_Login"));
        titleView.setText(SkinStrings.getString("douban_Douban_FM_login").toUpperCase());
        registerView.setText(SkinStrings.getString("douban_Don_t_have_an_account__Sign_up_now"));
        // The array is read as username at index 0 and password at index 1; a null entry leaves
        // that field empty so its hint shows.
        savedCredentials = DoubanCredentialStore.load();
        if (savedCredentials[0] != null)
        {
            usernameEdit.setText(savedCredentials[0]);
        }
        if (savedCredentials[1] != null)
        {
            passwordEdit.setText(savedCredentials[1]);
        }
    }

    @Override
    public void bindListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                goBack();
            }
        });
        // Returns false so the touch is not consumed, but onViewCreated runs after this method and
        // installs its own listener on this same view in place of this one.
        rootView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent)
            {
                if (rootView.hasFocus())
                {
                    rootView.clearFocus();
                    hideKeyboard(usernameEdit);
                    hideKeyboard(passwordEdit);
                }
                return false;
            }
        });
        registerView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The keyboard is hidden before the browser activity starts so it does not stay up
                // over the returning fragment.
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://accounts.douban.com/register"));
                startActivity(intent);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // The username is checked first, so when both fields are empty only the username
                // message appears; each check returns before any request is sent.
                if (StringUtils.isEmpty(username))
                {
                    MessageDlgItem item = new MessageDlgItem();
                    item.activity = getActivity();
                    item.title = SkinStrings.getString("douban_Hint");
                    item.message = SkinStrings.getString("douban_The_username_can_t_be_empty");
                    item.btnConfimText = SkinStrings.getString("douban_Confirm");
                    item.btnConfimColor = ThemeColors.colorPrimary;
                    MessageDialogManager.showSingleButton(item, new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View view)
                        {
                            // The dialog's only button just closes it, leaving the typed text in
                            // place.
                            MessageDialogManager.dismissDialog();
                        }
                    });
                    return;
                }
                if (StringUtils.isEmpty(password))
                {
                    MessageDlgItem item = new MessageDlgItem();
                    item.activity = getActivity();
                    item.title = SkinStrings.getString("douban_Hint");
                    item.message = SkinStrings.getString("douban_The_password_can_t_be_empty");
                    item.btnConfimText = SkinStrings.getString("douban_Confirm");
                    item.btnConfimColor = ThemeColors.colorPrimary;
                    MessageDialogManager.showSingleButton(item, new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View view)
                        {
                            MessageDialogManager.dismissDialog();
                        }
                    });
                    return;
                }
                // The loading dialog stays up until loginCallback answers or the delayed task
                // below fires.
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("douban_Waiting"));
                // Hide the loading dialog if no answer arrives within a minute
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }, 60000L);
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                // In alarm mode the login goes to the device picked for the alarm, otherwise to
                // the device currently being controlled.
                DeviceItem device = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;
                // The answer arrives asynchronously through loginCallback rather than a return
                // value.
                doubanLoginAction.login(device, username, password, 1, 10, loginCallback);
            }
        });
    }

    private void hideKeyboard(View view)
    {
        // Focus is cleared before the keyboard is hidden, and the view's window token picks which
        // window's keyboard to close; "input_method" is the input method service name.
        view.clearFocus();
        InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService("input_method");
        if (inputManager != null && inputManager.isActive())
        {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void initTheme()
    {
        applyTheme();
    }

    protected void applyTheme()
    {
        // The button background is tinted with active and selected state colours; if the helper
        // returns null the layout's own background stays.
        Drawable background = SkinStrings.tintWithColors(SkinStrings.skinDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.btn_background)), SkinStrings.stateColors(ThemeColors.colorActive, ThemeColors.colorSelected));
        if (background != null)
        {
            loginButton.setBackground(background);
        }
        Drawable userIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_003);
        Drawable tintedUserIcon = SkinStrings.tintDrawable(WAApplication.instance, userIcon, ThemeColors.colorOverlay);
        if (tintedUserIcon != null)
        {
            // setCompoundDrawables uses the drawable's current bounds as they are, unlike the
            // variant that applies intrinsic bounds.
            usernameEdit.setCompoundDrawables(tintedUserIcon, null, null, null);
        }
        usernameEdit.setTextColor(ThemeColors.colorOverlay);
        Drawable passwordIcon = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_iheartlogin_005);
        Drawable tintedPasswordIcon = SkinStrings.tintDrawable(WAApplication.instance, passwordIcon, ThemeColors.colorOverlay);
        if (tintedPasswordIcon != null)
        {
            passwordEdit.setCompoundDrawables(tintedPasswordIcon, null, null, null);
        }
        passwordEdit.setTextColor(ThemeColors.colorOverlay);
        registerView.setTextColor(ThemeColors.colorOverlay);
    }

    protected void goBack()
    {
        FragmentActivity fragmentactivity = getActivity();
        if (fragmentactivity != null)
        {
            // With entries on the fragment back stack the top one is popped; with none the base
            // class's navigateBack handles leaving. A detached fragment (null activity) does
            // nothing.
            if (fragmentactivity.getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                FragmentSwitcher.popBackStack(getActivity());
                return;
            } else
            {
                navigateBack();
                return;
            }
        } else
        {
            return;
        }
    }

    private Button backButton;
    private Button loginButton;
    /**
     * The login answer handler, created in the constructor so it exists before any click.
     */
    DlnaServiceProvider.DoubanQueueListener loginCallback;
    private Button moreButton;
    private TextView registerView;
    private Resources resources;
    /**
     * Credentials loaded in initViews; only used to prefill the two fields.
     */
    private String savedCredentials[];
    private TextView titleView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private DoubanAction doubanLoginAction;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * fragment; it carries both the timeout task and the navigation task, and
     * removeCallbacksAndMessages(null) clears both kinds at once.
     */
    Handler handler;

    public FragTabDoubanLogin()
    {
        backButton = null;
        loginButton = null;
        titleView = null;
        usernameEdit = null;
        passwordEdit = null;
        registerView = null;
        doubanLoginAction = null;
        handler = new Handler();
        resources = null;
        loginCallback = new DlnaServiceProvider.DoubanQueueListener()
        {

            @Override
            public void onSuccess(final SourceItemDouban sourceItem)
            {
                // A detached fragment has no activity for the dialog, toast or fragment switch, so
                // the answer is dropped.
                if (getActivity() == null)
                {
                    return;
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (handler != null)
                {
                    // Removes the pending one-minute timeout so it cannot fire after the answer.
                    handler.removeCallbacksAndMessages(null);
                }
                // The result code is trimmed, so " 3 " maps like "3" to the wrong-credentials
                // message; codes outside 1, 2, 3, 4 and 6 leave the key empty and no toast is
                // shown.
                String code = sourceItem.MarkSearch.trim();
                String messageKey = "";
                if (code.equals("1"))
                {
                    messageKey = "douban_Success";
                } else
                if (code.equals("2"))
                {
                    messageKey = "douban_Fail";
                } else
                if (code.equals("3"))
                {
                    messageKey = "douban_Wrong_email_address_or_password";
                } else
                if (code.equals("4"))
                {
                    messageKey = "douban_Internal_error";
                } else
                if (code.equals("6"))
                {
                    messageKey = "douban_Invalid_Pandora_login";
                }
                if (!StringUtils.isEmpty(messageKey))
                {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(messageKey));
                }
                // Navigation depends on isLoginOK, not on the code above, so the toast and the
                // page change are decided separately.
                if (sourceItem.isLoginOK())
                {
                    // The stored pair comes from the answer item, not from the text fields.
                    DoubanCredentialStore.save(sourceItem.Login_username, sourceItem.Login_password);
                    if (handler != null)
                    {
                        handler.removeCallbacksAndMessages(null);
                    }
                    // Posting defers the fragment switch to a later turn of the handler's loop
                    // instead of doing it inside the callback.
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            FragTabDoubanAppChls chls = new FragTabDoubanAppChls();
                            // The activity is checked again because the fragment may have been
                            // detached between posting and running.
                            if (getActivity() == null)
                            {
                                return;
                            }
                            chls.setSourceItem(sourceItem);
                            // In alarm mode the activity is cast to AlarmMusicSelectActivity and
                            // its fragment stack cleared; otherwise the content views are cleared.
                            // Both then put the channel list in the same container.
                            if (alarmMode)
                            {
                                ((AlarmMusicSelectActivity)getActivity()).clearFragmentStack();
                                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, chls, false);
                            } else
                            {
                                FragMenuContentCT.clearContentViews(getActivity());
                                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, chls, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                if (getActivity() == null)
                {
                    return;
                }
                // Failure runs the same cleanup as success (dialog closed, timeout removed) and
                // shows the generic failure toast.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (handler != null)
                {
                    handler.removeCallbacksAndMessages(null);
                }
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("douban_Fail"));
            }
        };
    }
}
