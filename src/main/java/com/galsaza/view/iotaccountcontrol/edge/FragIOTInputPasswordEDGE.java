/*
 * Collects a new password twice for sign-up and, once the server accepts it, moves on to the
 * verification fragment. initViews reads the account code from the hosting AccountLoginActivity
 * and prepares a loading dialog and a reusable error dialog. The sign-up button checks that both
 * fields hold at least 8 characters and are equal, then shows the loading dialog and calls signUp
 * with the shared signUpCallback. A reply code of "0" posts showVerification, which writes values
 * back to the activity and shows the fragment tagged "VERIFICATION". Any other code, or a failure,
 * shows the error dialog, and the two toggles switch each field between masked and plain text.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.LoadingDialog3;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

public class FragIOTInputPasswordEDGE extends FragIOTAccountLoginBase {
	View rootView;

	private LoadingDialog3 loadingDialog;
	/**
	 * Created once in initViews and reused for every error; each use replaces its text through
	 * showMessage.
	 */
	private LoadingDialog3 errorDialog;

	ImageView logoImage;
	EditText passwordField;
	EditText confirmPasswordField;
	ToggleButton hidePasswordToggle;
	ToggleButton hideConfirmToggle;
	Button signUpButton;

	private TextView passwordHintView;

	private Gson gson = new Gson();
	private Handler handler = new Handler();

	/**
	 * These fields are shared between the click handler, which sets password, and signUpCallback,
	 * which reads all three.
	 */
	private String emailAddress = "";
	private String phoneNumber = "";
	private String password = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_iot_input_password, null);
			initViews();
			setupListeners();
			initFocus();
			bindClickListeners(rootView);
		}

		return rootView;
	}

	public void initViews(){
		passwordHintView = rootView.findViewById(R.id.txt_password_hint);
		// The hint starts from ColorUtils HTML with images tinted dark gray, and the translated
		// rule text is appended after it.
		passwordHintView.setText(Html.fromHtml(ColorUtils.getHtmlSource(), ColorUtils.createImageGetter(WAApplication.instance.getApplicationContext(), getResources().getColor(R.color.dark_gray)), null));
		String passwordHint = SkinStrings.translate("iot_______Your_password_needs_to_meet_the_following_conditions__nAt_least_one_number_and_one_letter_are_");
		// \h matches horizontal whitespace only, so "  text \t" becomes "text" while line breaks
		// inside the text are kept.
		passwordHintView.append(passwordHint.replaceAll("(^\\h*)|(\\h*$)",""));
		logoImage = rootView.findViewById(R.id.image_logo);

		passwordField = rootView.findViewById(R.id.edit_password);
		confirmPasswordField = rootView.findViewById(R.id.edit_confirm_password);
		hidePasswordToggle = rootView.findViewById(R.id.hide_pwd);
		hideConfirmToggle = rootView.findViewById(R.id.hide_confirm_pwd);
		signUpButton = rootView.findViewById(R.id.btn_sign_up);


		loadingDialog = new LoadingDialog3(getActivity(), R.style.CustomDialog);
		errorDialog = new LoadingDialog3(getActivity(), false, R.style.CustomDialog_CanClose);
		// The back key cannot dismiss this dialog; showDialog later enables closing it by touching
		// outside.
		errorDialog.setCancelable(false);
		errorDialog.setIcon(R.drawable.deviceaddflow_login_004);
		// Starts with an empty message; the real text is set just before each display.
		errorDialog.showMessage("", ThemeColors.colorSecondary);

		setTitleText(rootView, SkinStrings.translate("Set Password").toUpperCase());
		setBackVisible(rootView, true);
		setButtonVisible(rootView, false);

		emailAddress = ((AccountLoginActivity) getActivity()).getAccountCode();
		phoneNumber = ((AccountLoginActivity) getActivity()).getAccountCode();
		logoImage.setVisibility(View.INVISIBLE);
	}

	public void setupListeners(){
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard(passwordField);
				hideKeyboard(confirmPasswordField);
				// The password is used exactly as typed, with no trimming, so leading and trailing
				// spaces count toward its length.
				password = passwordField.getText().toString();
				String repeatPassword = confirmPasswordField.getText().toString();

				// Each field is checked on its own: a 7-character value such as "abc1234" in
				// either field shows the length toast and stops here.
				if(StringUtils.isEmpty(password) || password.length() < 8 || StringUtils.isEmpty(repeatPassword) || repeatPassword.length() < 8){
					WAApplication.instance.showToast(getActivity(), true,
							SkinStrings.translate("adddevice_Password_length_needs_to_be_at_least_8"));
					return;
				}

					// Reached only when both lengths pass; the comparison is exact and
					// case-sensitive.
					if (!password.equals(repeatPassword)) {
						WAApplication.instance.showToast(getActivity(), true, SkinStrings.translate("Password doesn't match"));
						return;
					}

					// The loading dialog is shown before the request and dismissed first thing in
					// both callback methods.
					loadingDialog.show();
					requestSignUp(emailAddress, phoneNumber, password);

			}
		});

		hidePasswordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				hideKeyboard(passwordField);
				// Unchecked shows the text with VISIBLE_PASSWORD; checked masks it with
				// TYPE_TEXT_VARIATION_PASSWORD.
				if(b==false){
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				passwordField.requestFocus();
				passwordField.setSelection(passwordField.getText().toString().length()); // move cursor to end
			}
		});
		// Checked is the masked state; it is set after the listener is attached, so if this
		// changes the state the listener applies the masked input type.
		hidePasswordToggle.setChecked(true);
		hideConfirmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				hideKeyboard(confirmPasswordField);
				if(b==false){
					confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				confirmPasswordField.requestFocus();
				confirmPasswordField.setSelection(confirmPasswordField.getText().toString().length()); // move cursor to end
			}
		});
		hideConfirmToggle.setChecked(true);
	}

	@Override
	public void onBackAction() {
		super.onBackAction();

		// When the fragment is detached, nothing is done past the base back handling.
		if (getActivity() == null)
			return;

		hideKeyboard(passwordField);
		hideKeyboard(confirmPasswordField);

		AccountLoginActivity currentActivity = (AccountLoginActivity) getActivity();
		// Opened from local settings, only this screen is popped; otherwise the whole login
		// activity closes.
		if(currentActivity.isFromLocalSetting()){
			FragmentSwitcher.popBackStack(currentActivity);
		} else {
			currentActivity.finish();
		}
	}

	public void initFocus() {
		// The theme is applied before focus is requested, so the focused field is drawn with the
		// themed colours.
		applyTheme();
		passwordField.requestFocus();
	}

	private void applyTheme(){
		applyTheme(rootView);

		signUpButton.setTextColor(ThemeColors.colorSurface);
		applyButtonBackground();
	}

	private void applyButtonBackground(){
		int colorUnselected = ThemeColors.colorActive;
		int colorSelected = ThemeColors.colorSelected;
		Drawable background = SkinStrings.getDrawableByName("shape_iot_login_bg");
		ColorStateList tintColors = SkinStrings.createColorStateList(colorUnselected, colorSelected);
		Drawable tintedBackground = SkinStrings.tintDrawable(background, tintColors);
		if(signUpButton != null && tintedBackground != null){
			signUpButton.setBackground(tintedBackground);
		}
	}

	private void requestSignUp(String email, String phone, String password){
		IotAccountService.Companion.getInstance().signUp(email, password, phone, signUpCallback);
	}

	private void showDialog(LoadingDialog3 dialog){
		// Re-enabled on every display so the user can close the dialog by tapping outside it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The callback is built together with the fragment but only touches the dialogs when it is
	 * invoked, and by then initViews has created them.
	 */
	private ApiCallbacks.Callback2 signUpCallback  = new ApiCallbacks.Callback2() {
		@Override
		public void onSuccess(Object result) {
			loadingDialog.dismiss();
			if (result == null) return;

			HttpResponse httpResult = (HttpResponse) result;
			LogHelper.AppLogger.info("IOT_SERVICE", "FragIOTInputPasswordEDGE iotSignUpAccount: " + httpResult.body);
			NormalCallBack callBack;
			// A malformed body is logged and dropped; the loading dialog is already closed and no
			// message is shown.
			try {
				callBack = gson.fromJson(httpResult.body, NormalCallBack.class);
			} catch (JsonParseException e) {
				LogHelper.AppLogger.error("IOT_SERVICE", "FragIOTInputPasswordEDGE sign-up response could not be parsed:" + e);
				return;
			}
			// A null reply or an empty code ends the flow silently.
			if(callBack == null || StringUtils.isEmpty(callBack.getCode()))
				return;
			// Code "0" means the sign-up was accepted; any other code shows the server message in
			// the error dialog.
			if (callBack.getCode().equals("0"))
				handler.post(() -> showVerification());
			else {
				errorDialog.showMessage(callBack.getMessage(), ThemeColors.colorSecondary);
				showDialog(errorDialog);
			}
		}

		private void showVerification() {
			// The posted runnable can run after the fragment has been detached, so it stops when
			// there is no activity.
			if(getActivity() == null)
				return;
			// Each value is written to the activity only when it is non-empty, so an empty field
			// never overwrites what the activity already holds.
			if(!StringUtils.isEmpty(emailAddress))
				((AccountLoginActivity) getActivity()).setAccountPassword(emailAddress);
			if(!StringUtils.isEmpty(password))
				((AccountLoginActivity) getActivity()).setAccountEmail(password);
			if(!StringUtils.isEmpty(phoneNumber))
				((AccountLoginActivity) getActivity()).setAccountCode(phoneNumber);
			((AccountLoginActivity) (getActivity())).showFragmentByTag("VERIFICATION", true);
		}

		@Override
		public void onFailure(Exception error) {
			loadingDialog.dismiss();
			// With a null error the dialog still opens below, showing whichever message it held
			// last.
			if (error != null) {
				LogHelper.AppLogger.error("IOT_SERVICE", "FragIOTInputPasswordEDGE Getting result of sign-up is failed:" + error);
				errorDialog.showMessage(error.getLocalizedMessage(), ThemeColors.colorSecondary);
			}
			showDialog(errorDialog);
		}
	};
}
