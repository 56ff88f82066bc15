/*
 * Shows a login form for the radio service and posts the entered username and password, together
 * with the API key, to the partner login endpoint on RadioDataLoader.apiHost. A non-null response
 * saves the credentials and the LOGGED_IN state through RadioNetLoginUtil, broadcasts a message
 * with what 1 through RadioNetHandler and pops this fragment. A failure saves LOGIN_FAILED and
 * shows the error in a toast. The form is filled from the saved account when the stored state is
 * logged out, initial or failed, and also by a what 0 message from RadioNetHandler. The footer is
 * hidden while this page is shown and shown again when it is destroyed.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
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
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.IotResponses.ApiCallbacks.NameValuePair;
import com.galsaza.utils.LocaleUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetHandler;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 电台登录
 */
public class FragRadiodeLogin extends FragTabRadioNetBase implements Observer{
    private Button backButton = null;
    private Button moreButton = null ;
    private TextView titleView= null ;

    private TextView nameLabel = null ;
    private EditText usernameEdit = null ;
    private EditText passwordEdit = null ;

    private TextView continueText = null ;
    private TextView signupText = null ;
    private TextView hintText = null ;
    private Button confirmButton = null ;
    /**
     * Host activity captured in onCreate. The login callback uses it to save credentials and state
     * and to pop the back stack.
     */
    private FragmentActivity activity ;

    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    /**
     * The view is inflated once and reused. On later calls it is first detached from its old
     * parent, since Android will not add a view that already has a parent. Unlike the view, setup
     * runs on every call: views are looked up again, listeners are rebound and the form is
     * refilled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_radiode_login, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        }
        initViews();
        bindListeners();
        initData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shows the footer again when this fragment is destroyed; onResume and onActivityCreated
        // hide it.
        FragMenuContentCT.setFooterHidden(getActivity(),
                false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Hides the footer on every resume, in addition to the first hide in onActivityCreated.
        FragMenuContentCT.setFooterHidden(getActivity(),
                true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragMenuContentCT.setFooterHidden(getActivity(),
                true);
    }

    @Override
    public void initViews() {
        // Finds the form views and sets every label from SkinStrings. hintText is looked up by an
        // id from the platform R class, not from the app's R class.
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        nameLabel = (TextView) rootView.findViewById(R.id.vtxt_name);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.GONE);
        initPageView(rootView);

        continueText = (TextView) rootView.findViewById(R.id.continuewithoutregistration);
        signupText = (TextView) rootView.findViewById(R.id.signup);
        hintText = (TextView) rootView.findViewById(com.jaltalor.platform.R.id.left);
        usernameEdit = (EditText) rootView.findViewById(R.id.veditname);
        passwordEdit = (EditText) rootView.findViewById(R.id.veditpwd);
        confirmButton = (Button) rootView.findViewById(R.id.vconfirm);

        titleView.setText(SkinStrings.getString("radionet_Login"));
        // The base class's empty view gets its text but is hidden at once.
        setEmptyText(rootView,SkinStrings.getString("radionet_No_Result"));
        showEmptyView(false);
        usernameEdit.setHint(SkinStrings.getString("radionet_Username"));
        passwordEdit.setHint(SkinStrings.getString("radionet_Password"));
        confirmButton.setText(SkinStrings.getString("radionet_Login"));
        continueText.setText(SkinStrings.getString("radiode_Continue_without_registration"));
        hintText.setText(SkinStrings.getString("radionet_Don_t_have_an_account_"));
        signupText.setText(SkinStrings.getString("radionet_Sign_up_now"));

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Focus is cleared and the keyboard is hidden for both fields before onBack runs, so
            // the keyboard is not left open while leaving this page.
            if (v == backButton){
                rootView.clearFocus();
                hideKeyboard(usernameEdit);
                hideKeyboard(passwordEdit);
                onBack();
            }
            else if (v == moreButton){
            }
            else if (v == continueText){
                // Broadcasts what 3 to RadioNetHandler observers when the user continues without
                // an account, then pops this page.
                Message ms = new Message();
                ms.what = 3 ;
                RadioNetHandler.getInstance().notifyMessage(ms);
                FragmentSwitcher.popBackStack(activity);
            }
            else if (v == signupText){
                FragRadiodeSignup fragsignup = new FragRadiodeSignup();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag,
                        fragsignup, true);
            }
            else if (v == confirmButton){
                // Both fields are required. An empty username or password shows a toast and
                // returns before the dialog opens; otherwise the loading dialog stays up until a
                // login callback closes it.
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString() ;
                if (StringUtils.isEmpty(username)){
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_The_username_can_t_be_empty"));
                    return ;
                }
                if (StringUtils.isEmpty(password)){
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_The_password_can_t_be_empty"));
                    return ;
                }
                WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("radionet_Loading____"));
                login(username, password);
            }
        }
    };

    @Override
    public void bindListeners() {

        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        continueText.setOnClickListener(clickListener);
        signupText.setOnClickListener(clickListener);

        // A touch on the page clears focus and hides the keyboard while the root has focus.
        // Returning false leaves the touch to be handled normally.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rootView.hasFocus()){
                    rootView.clearFocus();
                    hideKeyboard(usernameEdit);
                    hideKeyboard(passwordEdit);
                }
                return false;
            }
        });

        // Registers for the RadioNetHandler messages and skin events handled in update.
        RadioNetHandler.getInstance().addObserver(this);
    }

    /**
     * Clears the view's focus and hides the soft keyboard for the view's window. The hide call is
     * skipped when the input method service is missing or not active.
     */
    private void hideKeyboard(View view){
        view.clearFocus();
        Context context = view.getContext();
        InputMethodManager in = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (in != null && in.isActive()){
            in.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sends login, password and apikey as POST parameters. Both callbacks close the loading dialog
     * that the confirm click opened.
     */
    private void login(String username ,final String password){

        String api = String.format("https://%s/info/partner_v3/user/login",
                RadioDataLoader.apiHost);
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new NameValuePair( "login",username));
        param.add(new NameValuePair( "password",password));
        param.add(new NameValuePair( "apikey",RadioDataLoader.apiKey));

        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new NameValuePair("Accept-Language", LocaleUtils.getLanguage()));
        HttpClient.getInstance().post(api, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // Any non-null HttpResponse goes on to save the credentials and the LOGGED_IN
                // state below.
                if ( null == result ) return ;
                HttpResponse response = (HttpResponse) result;
                if ( null == response ) return ;
                String content = response.body;

                RadioNetLoginUtil.saveCredentials(activity, username, password);
                RadioNetLoginUtil.saveLoginState(activity,RadioNetLoginState.LOGGED_IN);

                // The what 1 message carries the username, password and LOGGED_IN state under the
                // keys login, pass and state. The what 0 branch in update reads the same login and
                // pass keys.
                Message msg = new Message();
                msg.what = 1 ;
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("login", username);
                extra.put("pass", password);
                extra.put("state", RadioNetLoginState.LOGGED_IN);
                msg.obj = extra ;
                RadioNetHandler.getInstance().notifyMessage(msg);

                FragmentSwitcher.popBackStack(activity);
            }
            @Override
            public void onFailure(Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                e.printStackTrace();
                // A failure stores LOGIN_FAILED, which makes initData fill in the saved account
                // the next time. The toast shows the localized message, or toString when the
                // localized message is null.
                RadioNetLoginUtil.saveLoginState(activity, RadioNetLoginState.LOGIN_FAILED);
                WAApplication.instance.showToast(getActivity(), true, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
            }
        }, param);
    }

    /**
     * Fills the fields from the saved account only when the state is logged out, initial or
     * failed; a logged-in state leaves them unchanged. The account map uses the keys username and
     * password, unlike the login and pass keys used in messages.
     */
    @Override
    public void initData(){
        String state = RadioNetLoginUtil.getLoginState(activity);
        if ( state.equals(RadioNetLoginState.LOGGED_OUT)
                || state.equals(RadioNetLoginState.INITIAL)
                || state.equals(RadioNetLoginState.LOGIN_FAILED)){
            HashMap<String,String> extra = RadioNetLoginUtil.getAccount(activity);
            String username = extra.get("username");
            String password = extra.get("password");
            usernameEdit.setText(username);
            passwordEdit.setText(password);
        }
        applyTheme();
    }

    /**
     * Colors both fields and the name label with the overlay color and the signup link with the
     * accent color. It tints the confirm button background with a pressed-state list of the active
     * and selected colors.
     */
    protected void applyTheme(){
        usernameEdit.setTextColor(ThemeColors.colorOverlay);
        passwordEdit.setTextColor(ThemeColors.colorOverlay);
        nameLabel.setTextColor(ThemeColors.colorOverlay);

        signupText.setTextColor(ThemeColors.colorAccent);

        Drawable bg = WAApplication.instance.getResources()
                .getDrawable(R.drawable.btn_background);
        bg = SkinStrings.wrapDrawable(bg);
        bg = SkinStrings.tintDrawableStates(bg,
                SkinStrings.getPressedColorList(
                        ThemeColors.colorActive,
                        ThemeColors.colorSelected));
        confirmButton.setBackground(bg);
    }

    /**
     * Skin change events call onSkinChanged, which is empty here. A Message with what 0 fills the
     * form from its login and pass entries. Other what values, including the 1 and 3 that this
     * page sends, are ignored here.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable,data);

        if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }

        if (data instanceof Message){
            Message msg = (Message) data ;
            if ( msg.what == 0 ){
                HashMap extra = (HashMap) msg.obj ;
                String login = (String) extra.get("login");
                String pass = (String) extra.get("pass");
                usernameEdit.setText(login);
                passwordEdit.setText(pass);
            }
        }
    }

    @Override
    public void onSkinChanged() {
    }
}
