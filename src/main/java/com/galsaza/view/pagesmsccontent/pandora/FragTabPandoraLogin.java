/*
 * Shows the Pandora login form: email, password and a collapsible proxy host and port section,
 * prefilled from PandoraLoginSessions. onCreateView keeps one inflated root and then runs
 * initViews, bindListeners and applyTheme in that order, because the listeners and colors need the
 * views that initViews looks up. The login button checks the input, shows a loading dialog with a
 * 60-second fallback posted on handler, and calls PandoraAction.login with loginCallback. The
 * callback hides the dialog, clears the handler's pending work and shows a message for the result
 * code. On success it saves the session and switches to FragTabPandoraContent.
 */
package com.galsaza.view.pagesmsccontent.pandora;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.pandora.PandoraLoginSessions;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;

import config.ThemeColors;

public class FragTabPandoraLogin extends FragTabPandoraBase {
	EditText nameInput, pwdInput, proxyInput, portInput;
	TextView proxyToggle, countryHint;
	TextView registerView = null;
	TextView labelView = null;
	Button loginButton;
	LinearLayout proxyLayout;
	com.galsaza.action.pandora.PandoraAction pandoraAction;
	PTRScrollView scroller;
	final int iconDown = R.drawable.icon_pandora_down;
	final int iconRight = R.drawable.icon_pandora_right;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		pandoraAction = new com.galsaza.action.pandora.PandoraAction();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The root view is inflated once and reused; a reused view is detached from its old parent
		// first, since Android refuses to add a view that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_pandora_login, null);

		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		initViews();
		bindListeners();
		applyTheme();
		return rootView;
	}

	private Resources resources = null;

	@Override
	public void initViews() {
		resources = (WAApplication.instance).getResources();
		scroller = (PTRScrollView) rootView.findViewById(R.id.vscroller);

		nameInput = (EditText) rootView.findViewById(R.id.vpandora_name);
		pwdInput = (EditText) rootView.findViewById(R.id.vpandora_pwd);
		labelView = (TextView) rootView.findViewById(R.id.vpandora_label);
		proxyToggle = (TextView) rootView.findViewById(R.id.vpandora_open);
		countryHint = (TextView) rootView
				.findViewById(R.id.vpandora_country_hint_agent);
		registerView = (TextView) rootView.findViewById(R.id.vpandora_reg_account);

		proxyInput = (EditText) rootView.findViewById(R.id.vpandora_agent);
		portInput = (EditText) rootView.findViewById(R.id.vpandora_port);

		proxyLayout = (LinearLayout) rootView
				.findViewById(R.id.vpandora_agent_hide);

		loginButton = (Button) rootView.findViewById(R.id.vpandora_login);

		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(rootView);
		nameInput.setHint(SkinStrings.getString("pandora_Your_email"));
		pwdInput.setHint(SkinStrings.getString("pandora_Password"));
		proxyToggle.setText(SkinStrings.getString("pandora_Proxy"));
		proxyInput.setHint(SkinStrings.getString("pandora_Proxy"));

		portInput.setHint(SkinStrings.getString("pandora_Port"));

		countryHint
				.setText(SkinStrings
						.getString("pandora_If_you_aren_t_in_the_US_or_New_Zealand__please_use_proxy_link"));
		labelView
				.setText(SkinStrings
						.getString("pandora_Please_login_with_your_Pandora_credentials"));

		registerView
				.setText(SkinStrings.getString("pandora_Create_an_account_for_free__Register"));
		loginButton.setText(SkinStrings.getString("pandora_Login"));

		titleView.setText(SkinStrings.getString("Pandora").toUpperCase());

		portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		scroller.setMode(PullToRefreshBase.Mode.BOTH);
		scroller.setJustScrolling(true);
		scroller.getRefreshableView().setFillViewport(true);

		setProxyIcon(iconRight);

		// With a live session the form is filled from the session fields; otherwise it uses the
		// stored login info, if there is any.
		if (PandoraLoginSessions.isLoginOK()) {
			pwdInput.setText(PandoraLoginSessions.Pwd);
			nameInput.setText(PandoraLoginSessions.Name);
			// Element 0 of the proxy info goes to the host field and element 1 to the port field.
			String[] login = PandoraLoginSessions.getLoginProxyInfo();
			proxyInput.setText(login[0]);
			portInput.setText(login[1]);
		} else {
			// Starts empty so that the check below skips the proxy fields when the stored info has
			// no third element.
			String[] login = new String[] {};
			String[] loginfo = PandoraLoginSessions.getLoginInfo();
			// Stored info holds the name at 0 and the password at 1, plus an optional proxy string
			// at 2. That string is split into host and port by getLoginProxyInfo.
			if (loginfo.length >= 2) {
				nameInput.setText(loginfo[0]);
				pwdInput.setText(loginfo[1]);
				if (loginfo.length > 2) {
					login = PandoraLoginSessions
							.getLoginProxyInfo(loginfo[2]);
				}
			}
			if (login != null && login.length >= 2) {
				proxyInput.setText(login[0]);
				portInput.setText(login[1]);
			}
		}

		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(242);
		}
	}

	/**
	 * setCompoundDrawables draws using the drawable's own bounds, so they must be set to its
	 * minimum size first, or nothing appears.
	 */
	private void setProxyIcon(int id) {
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight()); // 设置边界
		proxyToggle.setCompoundDrawables(drawable, null, null, null); // 画在左边
	}

	private String lastEmail = "", lastPassword = "";

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back goes to the login-prompt page when no session is active and to the content
				// page when one is. The null check covers a fragment that is no longer attached.
				if (PandoraLoginSessions.isLoginOK() == false) {
					FragTabPandoraLoginQuery frag = new FragTabPandoraLoginQuery();
					if (getActivity() == null)
						return;
					FragmentSwitcher.replaceFragment(getActivity(),
							R.id.vfrag, frag, false);
				} else {
					FragTabPandoraContent frag = new FragTabPandoraContent();
					if (getActivity() == null)
						return;
					FragmentSwitcher.replaceFragment(getActivity(),
							R.id.vfrag, frag, false);
				}
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameInput.getText().toString();
				String pwd = pwdInput.getText().toString();
				String proxy = proxyInput.getText().toString();
				String port = portInput.getText().toString();

				// An empty email or password shows a toast and stops before any dialog or request.
				if (StringUtils.isEmpty(name)) {
					String msg = SkinStrings
							.getString("pandora_Please_enter_your_Pandora_email_address");
					(WAApplication.instance).showToast(getActivity(), true,
							msg);
					return;
				} else if (StringUtils.isEmpty(pwd)) {
					String msg = SkinStrings
							.getString("pandora_Please_enter_your_Pandora_password");
					(WAApplication.instance).showToast(getActivity(), true,
							msg);
					return;
				}

				String url = proxy + ":" + port;
				if (url.trim().equals(":")) {
					url = "";
				}

				// If whitespace-only input gets past the checks above, it stops here silently,
				// without a toast.
				if (name.trim().length() == 0) {
					return;
				}

				if (pwd.trim().length() == 0) {
					return;
				}

				(WAApplication.instance).toggleLoadingDialog(getActivity(),
						true, SkinStrings.getString("content_Please_wait"));
				// Hide the loading dialog if no reply arrives within a minute
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						(WAApplication.instance).toggleLoadingDialog(
								getActivity(), false, null);
					}
				}, 60000);

				// Sent after the dialog and the timeout are in place; both callbacks clear the
				// timeout through handler.removeCallbacksAndMessages.
				pandoraAction.login(name, pwd, url, loginCallback);

				lastEmail = name;
				lastPassword = pwd;
			}
		});

		proxyToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the proxy section between GONE and VISIBLE, with a right arrow for
				// collapsed and a down arrow for expanded.
				if (proxyLayout.getVisibility() == View.VISIBLE) {
					proxyLayout.setVisibility(View.GONE);
					setProxyIcon(iconRight);
				} else {
					proxyLayout.setVisibility(View.VISIBLE);
					setProxyIcon(iconDown);
				}
				rootView.postInvalidate();
			}
		});
	}

	TextView titleView;
	Button backButton, moreButton;

	@Override
	public void applyTheme() {
		applyTextColors();
	}

	private void applyTextColors() {
		nameInput.setTextColor(ThemeColors.colorOverlay);
		pwdInput.setTextColor(ThemeColors.colorOverlay);
		proxyInput.setTextColor(ThemeColors.colorOverlay);
		portInput.setTextColor(ThemeColors.colorOverlay);

		labelView.setTextColor(ThemeColors.colorOverlay);
		proxyToggle.setTextColor(ThemeColors.colorOverlay);
		countryHint.setTextColor(ThemeColors.colorOverlay);
		registerView.setTextColor(ThemeColors.colorOverlay);
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. It carries both the
	 * 60-second dialog timeout and the page switch after a successful login.
	 */
	Handler handler = new Handler();

	/**
	 * Both outcomes hide the loading dialog and remove everything queued on handler, which cancels
	 * the pending 60-second hide.
	 */
	com.galsaza.action.pandora.PandoraAction.LoginCallback loginCallback = new com.galsaza.action.pandora.PandoraAction.LoginCallback() {

		@Override
		public void onFailure(Throwable t) {

			(WAApplication.instance).toggleLoadingDialog(getActivity(), false,
					null);

			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				WAApplication.instance.showToast(
						getActivity(), true,
						SkinStrings.getString("pandora_Fail"));
			}
		}

		@Override
		public void onSuccess(Object t) {
			(WAApplication.instance).toggleLoadingDialog(getActivity(), false,
					null);
			handler.removeCallbacksAndMessages(null);

			String str = "";
			// The result object is expected to be a SourceItemPandora; MarkSearch carries the
			// status code, and isLoginOK decides whether to save the session.
			SourceItemPandora item = (SourceItemPandora) t;
			String code = item.MarkSearch.trim();
			// Each code from 1 to 6 picks a message key; for example "3" picks the wrong email or
			// password text. Any other code leaves str empty, so no toast is shown.
			if (code.equals("1"))
				str = "pandora_Login_successful";
			else if (code.equals("2"))
				str = "pandora_Login_failed";
			else if (code.equals("3"))
				str = "pandora_Wrong_email_address_or_password";
			else if (code.equals("4"))
				str = "pandora_Internal_error";
			else if (code.equals("5"))
				str = "pandora_Pandora_is_not_available_in_your_country__Set_up_a_control_proxy_";
			else if (code.equals("6"))
				str = "pandora_Invalid_Pandora_login";

			if (!StringUtils.isEmpty(str)) {
				if (item.isLoginOK()) {

					WAApplication.instance.showToast(
							getActivity(), true, SkinStrings.getString(str));
				} else {
					WAApplication.instance.showToast(
							getActivity(), true, SkinStrings.getString(str));
				}
			}

			// The session is saved from the reply's username, password and proxy, not from the
			// typed fields.
			if (item.isLoginOK()) {
				PandoraLoginSessions.saveLoginInfo(item.Login_username,
						item.Login_password, item.Http_proxy);
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				// Posting runs the fragment replacement on the handler's thread, whatever thread
				// delivered the callback. It is posted after the earlier queue clear, so it is not
				// removed.
				handler.post(new Runnable() {

					@Override
					public void run() {
						FragTabPandoraContent frag = new FragTabPandoraContent();
						if (getActivity() == null)
							return;
						FragmentSwitcher.replaceFragment(getActivity(),
								R.id.vfrag, frag, false);
					}
				});
			}
		}
	};

	@Override
	public void onSkinChanged() {
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// Only skin-change events reach onSkinChanged, which does nothing on this page.
		if (data instanceof SkinInstaller.SkinChangedEvent)
			onSkinChanged();
	}

}
