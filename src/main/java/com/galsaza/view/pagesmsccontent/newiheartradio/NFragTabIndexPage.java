/*
 * Shows the start page for a user who isn't signed in, with a sign-up button and a log-in button.
 * Each button replaces this page with the next one in the activity and container taken from
 * itemInfo. Sign-up first shows a countdown dialog and requests the location config, then opens
 * NFragTabSignUp on either result. Log-in opens NFragTabLoginRequestPage at once. While a counter
 * stored in shared preferences is still 0, creating the page sets the counter and loads radio info
 * once, and this page ignores the result.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.newiheartradio.IHeartRadioInfo;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;

public class NFragTabIndexPage extends IHeartRadioBase {
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    private Button signUpButton;
    private Button loginButton = null;
    private Context appContext;

    @Override
    protected boolean isBlurEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for the preference lookup in setPullToRefreshMode.
        // getActivity() has to return the attached activity at this point.
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView comes from the base class and is built only once. An exception during setup
        // is printed, and whatever contentView holds is returned.
        if (contentView == null) {
            try {
                contentView = inflater.inflate(R.layout.frag_niheartradio_index_page, null);
                this.initViews();
                this.bindListeners();
                this.applyTheme();
                initPageView(contentView);
                // Runs after the views are ready, so the one-time radio info load starts together
                // with the first creation of this page.
                setPullToRefreshMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contentView;
    }

    @Override
    protected void updateBackground() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * View.setBackground exists only from API 16, which is why the annotation is there.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initViews() {
        View headerView = contentView.findViewById(R.id.vheader);
        // The header gets no background and the title is blank, so only the two buttons label this
        // page.
        headerView.setBackground(null);

        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        titleView.setText("");

        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);


        signUpButton = (Button) contentView.findViewById(R.id.btn_sign_in);
        loginButton = (Button) contentView.findViewById(R.id.btn_log_in);

        signUpButton.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Sign_Up"));
        loginButton.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Have_an_account__Log_in"));
    }

    @Override
    public void bindListeners() {
        bindBackButton(backButton);

        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The countdown dialog is closed through toggleLoadingDialog in both callbacks
                // below.
                WAApplication.instance.showCountdownDialog(getActivity(), 15000, null);

                // the sign-up page opens whether or not the location config loads
                IHeartDataLoader.getLocationConfig(new IHeartRadioAction.IHeartRadioCallback() {
                    @Override
                    public void onSuccess(NIHeartRadioGetUserInfoItem userInfo) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                        NFragTabSignUp page = new NFragTabSignUp();
                        page.setItemInfo(itemInfo);
                        FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), page, false);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // The failure is only logged; the user still moves on to sign-up.
                        LogHelper.AppLogger.log("APP-UI", "getLocationConfig Signup onFailure: " + t.getMessage());

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        NFragTabSignUp page = new NFragTabSignUp();
                        page.setItemInfo(itemInfo);
                        FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), page, false);
                    }
                });
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Log-in makes no request first and switches pages straight away, without a
                // loading dialog.
                NFragTabLoginRequestPage page = new NFragTabLoginRequestPage();
                page.setItemInfo(itemInfo);
                FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), page, false);
            }
        });
    }

    @Override
    public void applyTheme() {
        // Only the base theme is applied; this page adds nothing of its own.
        super.applyTheme();
    }

    private void setPullToRefreshMode() {
        // runs only the first time this page is shown
        SharedPreferences sp = appContext.getSharedPreferences("index", Context.MODE_PRIVATE);
        // Example: on first use the default 0 is read, 1 is stored, and the load starts; every
        // later call reads 1 and returns.
        int index = sp.getInt("index", 0);
        if (index != 0) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        index++;
        editor.putInt("index", index);
        // commit() writes synchronously, so the counter is saved before the load starts. A failed
        // load is therefore not repeated on the next creation.
        editor.commit();

        // Both callbacks are empty; this page only starts the load and does not use its result.
        IHeartDataLoader.loadRadioInfo(new IHeartDataLoader.IHeartDataCallback() {
            @Override
            public void onSuccess(IHeartRadioInfo iHeartRadioInfo) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
}
