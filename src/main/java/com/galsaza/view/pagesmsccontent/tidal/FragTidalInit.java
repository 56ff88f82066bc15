/*
 * Shows a Tidal sign-in prompt with a login button, and checks the Tidal account on a resume that
 * follows a set reloadPending flag. On that resume, setRefreshModes hides the content and shows a
 * loading dialog that is hidden again after 20 seconds if nothing else hides it. It then asks
 * TiDalLoginManager for the device's user info and, on handler42's thread, replaces the fragment
 * container with the main Tidal page or the login page depending on the reply's msg. The two
 * public static flags can be set by any class before this fragment resumes.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.TiDalLoginManager;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import config.AppConfig;

public class FragTidalInit extends FragTidalBase {
    private Button backButton = null;
    private Button loginButton = null;
    private TextView titleView = null;
    private RelativeLayout contentView = null;
    private Resources resources = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the login callbacks post
     * their fragment and view work through it.
     */
    private Handler handler42 = new Handler();
    // When set, the next onResume checks the Tidal login state again.
    public static boolean reloadPending = false;
    // Set when the page is opened from the source menu, which then stays as it is.
    public static boolean fromMenu = false;

    TextView hintView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached in rootView, so views, listeners and data are set up only on
        // the first call and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_init, null);

            initViews();

            bindListeners();

            initData();

        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The footer stays hidden for as long as this page is shown.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared right after use, so only one resume per request runs the check. The
        // content stays hidden during the check so the prompt does not flash before a redirect.
        if (reloadPending) {
            contentView.setVisibility(View.GONE);
            setRefreshModes();
            reloadPending = false;
        } else {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        contentView = (RelativeLayout) rootView.findViewById(R.id.vcontentview);
        backButton = (Button) rootView.findViewById(R.id.vback);
        hintView = (TextView) rootView.findViewById(R.id.vtxt1);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        loginButton = (Button) rootView.findViewById(R.id.vmore);
        loginButton.setVisibility(View.VISIBLE);

        if (hintView != null) {
            hintView.setText(SkinStrings.getString("tidal_Please_login_tidal_"));
        }

        loginButton.setText(SkinStrings.formatText(SkinStrings.getString("tidal_Login")));

        initPageView(rootView);
        // Done after initPageView so any background set there is removed and the button shows only
        // its text.
        loginButton.setBackground(null);

        titleView.setText(SkinStrings.getString("tidal_Please_login_tidal_").toUpperCase());
    }

    @Override
    public void bindListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the login page also clears the back stack when the host is
                // MusicContentPagersActivity, so back does not return here.
                FragTiDalLogin frag = new FragTiDalLogin();
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).clearBackStack();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown only when the custom dialog mode is on; otherwise
                // back is taken without a dialog.
                if (AppConfig.customDialogEnabled)
                    showDefaultProgDialog();
                goBack();
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
    }

    /**
     * Runs the account check: shows a loading dialog, arms a 20 second timeout, then requests user
     * info and routes to another page from the reply.
     */
    private void setRefreshModes() {
        String freshData = SkinStrings.getString("tidal_Loading____");

        if (AppConfig.customDialogEnabled) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, freshData);
        }

        // This timeout is not cancelled, so it also fires after a reply has already hidden the
        // dialog; 20000 ms is 20 seconds.
        handler42.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (AppConfig.customDialogEnabled) {
                    dialogProgItem.cxt = getActivity();
                    dialogProgItem.message = "";
                    dialogProgItem.visible = false;
                    dialogProgItem.bNavigationBackClick = true;
                    dialogProgItem.bAutoDefineDialog = true;
                    showDialogProg(dialogProgItem);
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 20000);

        // The request is keyed by deviceItem with the label "Tidal"; the callbacks may arrive off
        // the UI thread, so page changes are posted to handler42.
        TiDalLoginManager.getInstance().getUserInfo(deviceItem, "Tidal", new TiDalLoginManager.UserInfoCallback() {

            @Override
            public void onSuccess(final TiDalGetUserInfoItem userInfo) {
                // The dialog is hidden before the handler post, in the callback's own thread.
                if (AppConfig.customDialogEnabled) {
                    dialogProgItem.cxt = getActivity();
                    dialogProgItem.message = "";
                    dialogProgItem.visible = false;
                    dialogProgItem.bNavigationBackClick = true;
                    dialogProgItem.bAutoDefineDialog = true;
                    showDialogProg(dialogProgItem);
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                if (handler42 == null)
                    return;

                handler42.post(new Runnable() {

                    @Override
                    public void run() {
                        // By the time the posted work runs, the fragment may be detached; without
                        // an activity no fragment switch can be made.
                        if (getActivity() == null)
                            return;

                        // Only three msg values are handled. Any other value leaves the page as it
                        // is, with the content still hidden from onResume.
                        if (userInfo.msg.equals("Auto_Define")) {
                            // The user info is stored for this device before the main page opens,
                            // and the main page also gets it directly.
                            TidalAccountManager.getInstance().saveUserInfo(deviceItem, userInfo);
                            if (userInfo == null)
                                return;

                            FragTiDalMain frag = new FragTiDalMain();
                            frag.setUserInfo(userInfo);

                            // The back stack is cleared so back does not lead to this prompt. The
                            // content menu is reset only when the page was not opened from the
                            // menu.
                            FragmentSwitcher.clearBackStack(getActivity());

                            if (!fromMenu)
                                FragmentSwitcher.resetCtMenu(getActivity());

                            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                        } else if (userInfo.msg.equals("not login")) {
                            // Before the switch to login, the prompt content is made visible
                            // again.
                            contentView.setVisibility(View.VISIBLE);

                            FragTiDalLogin frag = new FragTiDalLogin();
                            FragmentSwitcher.clearBackStack(getActivity());

                            if (!fromMenu)
                                FragmentSwitcher.resetCtMenu(getActivity());
                            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                        } else if (userInfo.msg.equals("action timeout")) {
                            FragTiDalLogin frag = new FragTiDalLogin();
                            FragmentSwitcher.clearBackStack(getActivity());

                            if (!fromMenu)
                                FragmentSwitcher.resetCtMenu(getActivity());
                            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable error) {
                if (handler42 == null)
                    return;

                handler42.post(new Runnable() {
                    @Override
                    public void run() {
                        // The failure path also skips work when the activity is already destroyed,
                        // then hides the dialog and shows the content with the empty state.
                        if (getActivity() == null || getActivity().isDestroyed()) {
                            return;
                        }
                        if (AppConfig.customDialogEnabled) {
                            dialogProgItem.cxt = getActivity();
                            dialogProgItem.message = "";
                            dialogProgItem.visible = false;
                            dialogProgItem.bNavigationBackClick = true;
                            dialogProgItem.bAutoDefineDialog = true;
                            showDialogProg(dialogProgItem);
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        contentView.setVisibility(View.VISIBLE);
                        setEmptyVisible(rootView, true);
                    }
                });
            }
        });
    }

}
