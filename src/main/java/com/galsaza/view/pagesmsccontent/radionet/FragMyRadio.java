/*
 * Shows the account part of the radio tab: a greeting, a login or logout link, and three rows.
 * Each row opens the for-you, favourite stations or favourite podcasts page in R.id.vfrag and
 * hides this fragment. onCreateView builds the view once; loginText is looked up before initViews
 * because initViews sets its text, and then bindListeners wires the rows and registers with
 * RadioNetHandler. The link's click listener switches between loginClickListener and
 * logoutClickListener. At bind time the stored login state decides which one is used; later,
 * observer message what 1 (login, with the user name under "login") or what 2 (logout, which also
 * opens the login page) switches it. Logout first asks for confirmation in a dialog, and only
 * confirming calls RadioNetLoginUtil.logout.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.discovery.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.dlg.ActionDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetHandler;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragFavouritePodcasts;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragFavouriteStation;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragForYou;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragRadiodeLogin;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragSearchMain;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FragMyRadio extends FragTabRadioNetBase implements Observer {

    /**
     * Set on the first onCreateView and used for the login-state reads, the account lookup and the
     * logout dialog.
     */
    FragmentActivity hostActivity;

    private Button backButton = null;
    private Button searchButton = null;
    private Handler handler = new Handler();

    private Resources resources = null;

    private TextView titleView = null;
    private TextView subtitleView = null;
    private TextView hintView = null;
    private TextView emptyView = null;
    private TextView footerView = null;
    private TextView extraView = null;
    private ExpendListView expandList = null;
    private DiscoveryListAdapter adapter = null;

    private TextView loginText;
    private TextView greetingView;

    private TextView forYouLabel;
    private TextView stationsLabel;
    private TextView podcastsLabel;
    private RelativeLayout forYouLayout;
    private RelativeLayout stationsLayout;
    private RelativeLayout podcastsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_my_radio, null);
            hostActivity = getActivity();
            // Found here rather than in initViews because initViews sets its text and
            // bindListeners sets its listener.
            loginText = (TextView) rootView.findViewById(R.id.login);
            initViews();
            bindListeners();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        greetingView = (TextView) rootView.findViewById(R.id.vName4);
        forYouLabel = (TextView) rootView.findViewById(R.id.vName1);
        stationsLabel = (TextView) rootView.findViewById(R.id.vName2);
        podcastsLabel = (TextView) rootView.findViewById(R.id.vName3);

        // These lookups mix ids from com.jaltalor.platform.R and the app's R. Each one must exist in
        // frag_my_radio, or bindListeners throws when it sets the click listener.
        forYouLayout = (RelativeLayout) rootView.findViewById(com.jaltalor.platform.R.id.line1);
        stationsLayout = (RelativeLayout) rootView.findViewById(R.id.line2);
        podcastsLayout = (RelativeLayout) rootView.findViewById(com.jaltalor.platform.R.id.line3);

        // All visible texts come from SkinStrings keys; the greeting starts with the "Hello"
        // string until a user name replaces it.
        forYouLabel.setText(SkinStrings.getString("radionet_For_you"));
        stationsLabel.setText(SkinStrings.getString("radionet_Stations"));
        podcastsLabel.setText(SkinStrings.getString("radionet_Podcasts"));
        greetingView.setText(SkinStrings.getString("radionet_Hello_"));
        loginText.setText(SkinStrings.getString("radionet_Login"));

        initPageView(rootView);
    }

    @Override
    public void bindListeners() {

        // This is the default listener for the link; the stored-state check below replaces it when
        // the user is already logged in.
        loginText.setOnClickListener(loginClickListener);
        forYouLayout.setOnClickListener(clickListener);
        stationsLayout.setOnClickListener(clickListener);
        podcastsLayout.setOnClickListener(clickListener);

        RadioNetHandler.getInstance().addObserver(this);

        // Only LOGGED_IN shows the stored user name here. A PENDING user keeps the greeting and
        // the login link until update receives message what 1.
        String status = RadioNetLoginUtil.getLoginState(hostActivity);
        if (status.equals(RadioNetLoginState.LOGGED_IN)) {
            HashMap<String, String> result = RadioNetLoginUtil.getAccount(hostActivity);
            String userName = result.get("username");
            String pass = result.get("password");
            greetingView.setText(userName);
            loginText.setText(SkinStrings.getString("radionet_Logout"));
            loginText.setOnClickListener(logoutClickListener);
        }

    }

    @Override
    public void initData() {
        super.initData();

        refreshState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshState() {

    }

    @Override
    protected void onBack() {
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else {
            getActivity().finish();
        }
    }

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The login page is added on top of this fragment without hiding it, unlike the row
            // pages opened from clickListener.
            final FragRadiodeLogin radiodeLogin = new FragRadiodeLogin();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, radiodeLogin, true);
        }
    };
    View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLogoutDialog();
        }
    };

    /**
     * The dialog closes on back or on an outside touch. Confirming dismisses it and then calls
     * logout; this method does not change the greeting or the link, which change only when update
     * receives message what 2.
     */
    public void showLogoutDialog() {
        final ActionDialog dlg = new ActionDialog(hostActivity);
        dlg.setTitle(SkinStrings.getString("radionet_Logout"));
        dlg.setMessage(SkinStrings.getString("radionet_Would_you_like_to_log_out_"));
        dlg.setButtons(SkinStrings.getString("radionet_Cancel"), SkinStrings.getString("radionet_Log_Out"));
        dlg.setCancelOnBack(true);
        dlg.setCancelOnOutside(true);
        dlg.setListener(new ActionDialog.ActionDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();

                RadioNetLoginUtil.logout(hostActivity);

            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }
        });

        dlg.show();
    }


    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the message first; this method then reacts to fragment-hide and
        // login messages.
        super.update(observable, data);

        if (data instanceof MessageMenuObject
                && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if (handler == null)
                return;
            // The adapter refresh is posted to handler and runs on the looper of the thread that
            // created this fragment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        if (data instanceof Message) {
            Message msg = (Message) data;

            if (msg.what == 1) {
                // msg.obj is cast without a check: what 1 must carry a HashMap whose "login" entry
                // holds the name to show, or the cast throws ClassCastException.
                HashMap<String, String> result = (HashMap<String, String>) msg.obj;
                String login = result.get("login");
                greetingView.setText(login);
                loginText.setText(SkinStrings.getString("radionet_Logout"));
                loginText.setOnClickListener(logoutClickListener);
            } else if (msg.what == 2) {
                // The greeting and link go back to their logged-out form, and the login page is
                // added on top right away.
                greetingView.setText(SkinStrings.getString("radionet_Hello_"));
                loginText.setText(SkinStrings.getString("radionet_Login"));
                loginText.setOnClickListener(loginClickListener);

                final FragRadiodeLogin radiodeLogin = new FragRadiodeLogin();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, radiodeLogin, true);

            }

        }

    }

    /**
     * Each row opens its page in R.id.vfrag with the last argument true, then hides this fragment.
     * The back and search branches compare against fields that initViews does not set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                onBack();
            } else if (v == searchButton) {
                FragSearchMain fragSearchMain = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragSearchMain, true);

                FragmentSwitcher.hideFragment(getActivity(), FragMyRadio.this);
            } else if (v == forYouLayout) {
                FragForYou forYou = new FragForYou();
                // The page title is the same "For you" string that labels the row.
                forYou.setTitle(SkinStrings.getString("radionet_For_you"));
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, forYou, true);
                FragmentSwitcher.hideFragment(getActivity(), FragMyRadio.this);
            } else if (v == stationsLayout) {
                FragFavouriteStation favouriteStation = new FragFavouriteStation();
                String tip = SkinStrings.getString("radionet_Stations");
                // Passes an empty list, the stations title, and an empty string as the third
                // argument.
                favouriteStation.setData(new ArrayList(), tip, "");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, favouriteStation, true);
                FragmentSwitcher.hideFragment(getActivity(), FragMyRadio.this);
            } else if (v == podcastsLayout) {
                FragFavouritePodcasts favoritePodcast = new FragFavouritePodcasts();
                String tip = SkinStrings.getString("radionet_Podcasts");
                // Passes an empty list and the podcasts title; unlike the stations page, no third
                // argument is given.
                favoritePodcast.setParams(new ArrayList(), tip);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, favoritePodcast, true);
                FragmentSwitcher.hideFragment(getActivity(), FragMyRadio.this);
            }
        }
    };

}
