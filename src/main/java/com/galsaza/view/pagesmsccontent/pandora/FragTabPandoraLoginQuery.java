/*
 * Shows a simple page asking the user to log in to Pandora, with a Login button in the title bar's
 * more slot. onCreateView reuses one inflated root and then runs initViews, bindListeners and
 * applyTheme in order. Tapping Login replaces this page with FragTabPandoraLogin in the vfrag
 * container, and the back button is bound through bindBackButton.
 */
package com.galsaza.view.pagesmsccontent.pandora;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.Observable;

import config.ThemeColors;

public class FragTabPandoraLoginQuery extends FragTabPandoraBase {
	com.galsaza.action.pandora.PandoraAction pandoraAction;
	PTRScrollView scroller;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		pandoraAction = new com.galsaza.action.pandora.PandoraAction();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated once; a reused root is removed from its previous parent so that it can be
		// attached again.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.frag_pandora_login_query, null);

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

		labelView = (TextView) rootView.findViewById(R.id.vpandora_label);

		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		// The more button is turned into a white, padded text button labelled Login.
		moreButton.setText(SkinStrings.getString("pandora_Login"));
		moreButton.setTextColor(getResources().getColor(
				R.color.white));
		moreButton.setPadding(10, 10, 10, 10);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		// Runs after initPageView, so the button ends up with no background, whatever that call
		// applied.
		moreButton.setBackgroundDrawable(null);

		labelView.setText(SkinStrings.getString("pandora_Please_login_to_access_Pandora"));

		titleView.setText(SkinStrings.getString("Pandora").toUpperCase());
		scroller.setMode(PullToRefreshBase.Mode.BOTH);
		scroller.setJustScrolling(true);
		scroller.getRefreshableView().setFillViewport(true);
	}

	@Override
	public void bindListeners() {
		bindBackButton(backButton);

		// Opens the login form; the null check skips the switch if the fragment is no longer
		// attached to an activity.
		moreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragTabPandoraLogin frag = new FragTabPandoraLogin();
				if (getActivity() == null)
					return;
				FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag,
						frag, false);
			}
		});
	}

	TextView titleView;
	TextView labelView = null;
	Button backButton, moreButton;

	@Override
	public void applyTheme() {
		applyTextColors();
	}

	private void applyTextColors() {

		labelView.setTextColor(ThemeColors.colorOverlay);
		// Besides the label color, the scroller takes the theme's content background color.
		scroller.setBackgroundColor(ThemeColors.colorContentBg);

	}

	@Override
	public void onSkinChanged() {

	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// Skin changes are forwarded to onSkinChanged, which is empty here.
		if (data instanceof SkinInstaller.SkinChangedEvent)
			onSkinChanged();
	}

}
