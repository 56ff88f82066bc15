/*
 * Drives the radio.net account sign-up screen. It builds or reuses a cached layout and fills its
 * labels and hints from skin strings. It keeps the sign-up button enabled only while all four text
 * fields are filled, the email passes StringUtils.isValidEmail, and the terms and privacy boxes
 * are checked. Tapping the button checks the fields again, shows a loading dialog and posts a form
 * to the register endpoint through HttpClient. On success it passes the login and password to
 * RadioNetHandler and pops the back stack; on failure it shows the error as a toast. initViews
 * must run before bindListeners and applyTheme, because both use the views it looks up.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks.NameValuePair;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetHandler;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Fragment for the registration form; rootView and helpers such as initPageView, setEmptyText and
 * showEmptyView come from FragTabRadioNetBase.
 */
public class FragRadiodeSignup extends FragTabRadioNetBase {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private TextView nameView = null;

    /**
     * Captured in onCreate and used to pop the back stack and show the loading dialog, while some
     * other calls fetch getActivity() at the time they run.
     */
    private FragmentActivity activity;


    private TextView continueText;
    private TextView signupText;
    private EditText emailEdit = null;
    private EditText passwordEdit = null;
    /**
     * The newsletter box has no change listener, so it never affects the button state; it is read
     * only when the form is submitted.
     */
    CheckBox newsletterCheckBox;
    CheckBox termsCheckBox;
    CheckBox privacyCheckBox;
    private EditText usernameEdit;
    private EditText confirmPasswordEdit;
    private Button signupButton;
    /**
     * Set in initViews but not read afterwards; applyThemeColors fetches its own Resources.
     */
    private Resources resources = null;
    private TextView newsletterText;
    private TextView termsText;
    private TextView privacyText;


    public FragRadiodeSignup() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView, so a later onCreateView reuses it and only
        // detaches it from its old parent before returning it.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.frag_radiode_signup, null);
        } else {
            // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Runs on every onCreateView, including with a reused rootView, so listeners and texts are
        // set again each time.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        nameView = (TextView) rootView.findViewById(R.id.vtxt_name);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button is hidden, and clickListener ignores clicks on it.
        moreButton.setVisibility(View.GONE);

        initPageView(rootView);

        continueText = rootView.findViewById(R.id.continuewithoutregistration);
        signupText = rootView.findViewById(R.id.signup);
        newsletterText = rootView.findViewById(R.id.vName1);
        termsText = rootView.findViewById(R.id.vName2);
        privacyText = rootView.findViewById(R.id.vName3);

        emailEdit = rootView.findViewById(R.id.email);
        usernameEdit = rootView.findViewById(R.id.username);
        passwordEdit = rootView.findViewById(R.id.veditpwd);
        confirmPasswordEdit = rootView.findViewById(R.id.comfirmpass);
        // All four fields share one watcher, so any edit recomputes the button state.
        emailEdit.addTextChangedListener(textWatcher);
        usernameEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);

        newsletterCheckBox = rootView.findViewById(R.id.onOff1);
        termsCheckBox = rootView.findViewById(R.id.onOff2);
        privacyCheckBox = rootView.findViewById(R.id.onOff3);
        signupButton = rootView.findViewById(R.id.btn_signup);


        continueText.setText(SkinStrings.getString("radiode_Continue_without_registration"));
        signupButton.setText(SkinStrings.getString("radionet_Sign_Up"));
        // The title is built as "radio.net" followed by a space and the localized word.
        titleView.setText("radio.net" + " " + SkinStrings.getString("radionet_register"));
        newsletterText.setText(SkinStrings.getString("radionet_I_would_like_to_get_the_newsletter_"));
        termsText.setText(SkinStrings.getString("radionet_By_creating_an_account_you_agree_to_the_following_Terms_and_conditions_"));
        privacyText.setText(SkinStrings.getString("radionet_I_agree_to_the_processing_of_my_personal_data_for_the_purposes_set_out_in_the_Privacy_Policy_"));


        // The base class's empty-result view is set up but hidden; this form never shows results.
        setEmptyText(rootView, SkinStrings.getString("radionet_No_Result"));
        showEmptyView(false);

        // Only the email and password fields are cleared on each view creation; username and
        // confirmation keep any text a reused view still holds. Setting text runs the watcher, so
        // the button state is computed here before any user input.
        emailEdit.setText("");
        passwordEdit.setText("");

        emailEdit.setHint(SkinStrings.getString("radionet_Email"));
        usernameEdit.setHint(SkinStrings.getString("radionet_Username"));
        passwordEdit.setHint(SkinStrings.getString("radionet_Password"));
        confirmPasswordEdit.setHint(SkinStrings.getString("radionet_Confirm_your_password"));

    }

    /**
     * Only afterTextChanged acts, once the edit has been applied to the field, so
     * updateSignupButton reads the new text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSignupButton();
        }
    };
    /**
     * Registered only on the terms and privacy boxes, the two boxes that gate the button.
     */
    CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSignupButton();
        }
    };
    private void updateSignupButton() {
        boolean isCheckedTerms = termsCheckBox.isChecked();
        boolean isCheckedPrivacy = privacyCheckBox.isChecked();
        boolean empty1 = emailEdit.getText().length()==0;
        boolean empty2 = usernameEdit.getText().length()==0;
        boolean empty3 = passwordEdit.getText().length()==0;
        boolean empty4 = confirmPasswordEdit.getText().length()==0;
        // The email must be non-empty and also pass the format check; a text like "abc" leaves the
        // button disabled even when every other field is filled.
        boolean validEmail = StringUtils.isValidEmail(emailEdit.getText().toString());
        if(! empty1 && !empty2 && ! empty3&& ! empty4&& validEmail && isCheckedTerms &&isCheckedPrivacy) {
            // you can signup
            signupButton.setEnabled(true);
            signupButton.setBackgroundResource(R.drawable.btn_background);
        }else{
            // not allow to signup now;
            signupButton.setEnabled(false);
            signupButton.setBackgroundResource(R.drawable.global_button_001_highlighted_an);
        }

    }

    /**
     * One click listener serves all clickable views and tells them apart by comparing the view
     * reference.
     */
    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        signupButton.setOnClickListener(clickListener);

        continueText.setOnClickListener(clickListener);
        signupText.setOnClickListener(clickListener);
        termsCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        privacyCheckBox.setOnCheckedChangeListener(checkedChangeListener);


    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Before leaving, focus is cleared and the keyboard is hidden. Only the email and
            // password fields are passed to hideKeyboard.
            if (v == backButton) {
                rootView.clearFocus();
                hideKeyboard(emailEdit);
                hideKeyboard(passwordEdit);
                FragmentSwitcher.popBackStack(activity);
                return;
            }
            if (v == moreButton) {
                return;
            }

            // Continuing without registration simply returns to the previous fragment.
            if (v == continueText) {
                FragmentSwitcher.popBackStack(activity);
                return;
            }

            if (v == signupText) {
                // Opens a new instance of this same sign-up fragment in the R.id.vfrag container.
                FragRadiodeSignup frag = new FragRadiodeSignup();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                return;
            }
            // 注册
            if(v == signupButton){
                // The email field's text is sent as the email parameter of the request.
                String name  = emailEdit.getText().toString();
                String username  = usernameEdit.getText().toString();
                String password  = passwordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                if(StringUtils.isEmpty(name)){
                    WAApplication.instance.showToast(getActivity(),true,SkinStrings.getString("radionet_The_username_can_t_be_empty") );
                    return;
                }
                if(StringUtils.isEmpty(username)){
                    WAApplication.instance.showToast(getActivity(),true,SkinStrings.getString("radionet_The_username_can_t_be_empty") );
                    return;
                }
                if(StringUtils.isEmpty(password)){
                    WAApplication.instance.showToast(getActivity(),true,SkinStrings.getString("radionet_The_password_can_t_be_empty"));
                    return;
                }
                if(StringUtils.isEmpty(confirmPassword)){
                    WAApplication.instance.showToast(getActivity(),true,SkinStrings.getString("radionet_The_password_can_t_be_empty"));
                    return;
                }
                // The comparison is exact and case-sensitive, so "Pass" and "pass " are both
                // rejected against "pass".
                if(!confirmPassword.equals(password)){
                    WAApplication.instance.showToast(getActivity(),true,SkinStrings.getString("radionet_The_passwords_don_t_match__Please_enter_same_password_in_both_fields_and_try_again_"));
                    return;
                }
                boolean newsLetter = newsletterCheckBox.isChecked();
                boolean termsChecked = termsCheckBox.isChecked();
                // An unchecked terms or privacy box ends the click without a toast. The disabled
                // button normally keeps this path from being reached.
                if(!termsChecked){
                    return;
                }
                boolean privacyChecked = privacyCheckBox.isChecked();
                if(!privacyChecked){
                    return;
                }

                // The loading dialog stays up until the request reports back; both callbacks
                // dismiss it first.
                WAApplication.instance.toggleLoadingDialog(activity,true, SkinStrings.getString("radionet_Registering____"));

                // newsletterhtml is sent as false. dataprotect and termsofuse are sent as true,
                // because both boxes were confirmed checked above.
                registerUser(name, password, username, newsLetter, false, true, true, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(),false,null);
                        // A null result only dismisses the dialog and leaves the user on this
                        // screen.
                        if(result == null){
                            return;
                        }
                        HttpResponse res = (HttpResponse)result;
                        if(res == null){
                            return;
                        }
                        String json = res.body;


                        // 注册成功登录
                        Message msg = new Message();
                        msg.what = 0;
                        Map<String, String> map = new HashMap<>();
                        map.put("login",username);
                        map.put("pass",password);
                        map.put("state","logout");
                        msg.obj = map;

                        RadioNetHandler.getInstance().notifyMessage(msg);
                        // Returns to the previous fragment after the message has been handed to
                        // the handler.
                        FragmentSwitcher.popBackStack(activity);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(),false,null);
                        // Uses the exception's message when it is non-empty. Otherwise it falls
                        // back to String.valueOf, which gives the exception's toString, or "null"
                        // when error is null.
                        String message = (error != null && !StringUtils.isEmpty(error.getMessage())) ? error.getMessage() : String.valueOf(error);
                        WAApplication.instance.showToast(activity,true,message);
                    }
                });



                return;
            }

        }
    };

    /**
     * Clears focus from the field and asks the input method to hide the soft keyboard for that
     * field's window.
     */
    private void hideKeyboard(EditText et) {
        et.clearFocus();
        // 隐藏键盘
        Context context = et.getContext();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null for this service, in which case nothing is hidden.
        if (imm == null) {
            return;
        }
        // hideSoftInputFromWindow is called only when isActive reports the input method as active.
        boolean isOpen = imm.isActive();
        if (isOpen)
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Builds the register URL from RadioDataLoader.apiHost and sends a form of eight name-value
     * pairs, the API key included. The result or error goes to cb.
     */
    private void registerUser(String email, String password, String uesrNmae, boolean newsLetter, boolean newsletterhtml, boolean dataprotect, boolean termsofuse, ResultCallback cb) {
        String url = String.format("https://%s/info/partner_v3/user/register",
                RadioDataLoader.apiHost);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new NameValuePair("email", email));
        nvps.add(new NameValuePair("password", password));
        nvps.add(new NameValuePair("login", uesrNmae));
        // Each boolean is sent as the literal string "true" or "false".
        String newsletterValue = newsLetter ? "true" : "false";
        nvps.add(new NameValuePair("newsletter", newsletterValue));
        String newsletterhtmlValue = newsletterhtml ? "true" : "false";
        nvps.add(new NameValuePair("newsletterhtml", newsletterhtmlValue));
        String dataProtectValue = dataprotect ? "true" : "false";
        nvps.add(new NameValuePair("dataprotect", dataProtectValue));
        String trmsofuseValue = termsofuse ? "true" : "false";
        nvps.add(new NameValuePair("termsofuse", trmsofuseValue));
        nvps.add(new NameValuePair("apikey", RadioDataLoader.apiKey));

        // The response reaches the caller only through cb's onSuccess or onFailure; this method
        // returns nothing.
        HttpClient.getInstance().post(url, cb, nvps);
    }

    /**
     * Delegates to applyThemeColors, called last in onCreateView so that every view it touches
     * already exists.
     */
    @Override
    public void applyTheme() {
        applyThemeColors();

    }

    /**
     * Colors only the email field, the password field and nameView. It then replaces the sign-up
     * button background with btn_background tinted by the active and selected colors. Because this
     * runs after initViews, the tint overwrites the background set by the first updateSignupButton
     * call. The next call of that method swaps it back to a plain drawable resource.
     */
    private void applyThemeColors() {
        emailEdit.setTextColor(ThemeColors.colorOverlay);
        passwordEdit.setTextColor(ThemeColors.colorOverlay);
        nameView.setTextColor(ThemeColors.colorOverlay);
        Resources resource = WAApplication.instance.getResources();
        Drawable buttonDrawable = resource.getDrawable(R.drawable.btn_background);
        // Tint the button background with the skin's normal and pressed colors
        Drawable drawable = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(buttonDrawable), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
        signupButton.setBackground(drawable);

    }

    /**
     * The base class handles the notification first. A SkinChangedEvent then triggers
     * onSkinChanged, which does nothing in this fragment.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if(data instanceof SkinInstaller.SkinChangedEvent){
            onSkinChanged();
        }
    }

    @Override
    public void onSkinChanged(){
    }
}
