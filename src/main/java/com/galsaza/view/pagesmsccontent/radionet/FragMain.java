/*
 * Hosts the two-tab radio screen: a RadioGroup swaps the R.id.content container between a
 * discovery fragment and a my-radio fragment, and records the choice in tabIndex so that only the
 * checked tab gets the tinted background. onCreateView builds the view once and calls initViews,
 * bindListeners and initData in that order; bindListeners needs the views found by initViews, and
 * initData paints the tabs after tabIndex is set. bindListeners also sets RadioDataLoader's static
 * host and request URL, then asks for an anonymous account; on success it logs in again with
 * stored credentials when the saved state is pending or logged in. As an Observer of
 * RadioNetHandler it returns to the discover tab on message what 1 and what 3, and what 3 also
 * saves the logged-out state.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.adapter.discovery.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetHandler;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragSearchMain;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;
import config.ThemeColors;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragMain extends FragTabRadioNetBase implements Observer {

    /**
     * Captured once, on the first onCreateView; the tab listener and the login callback use it, so
     * they stay tied to the activity that was present then.
     */
    FragmentActivity hostActivity;

    private RadioGroup tabGroup = null;
    private RadioButton radioDiscover = null;
    private RadioButton radioMyRadio = null;

    private Button backButton = null;
    private Button moreButton = null;

    private TextView titleView = null;

    FragRadionetMain radionetFragment;
    FragMyRadio myRadioFragment;
    private Handler handler = new Handler();

    /**
     * 1 means discover and 2 means my radio; updateTabBackground reads it, and the start value 1
     * matches the tab checked by default in bindListeners.
     */
    private int tabIndex = 1;

    private DiscoveryListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only the first time; later calls reuse rootView, so listeners and the
        // observer are not registered twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_main, null);
            hostActivity = getActivity();
            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        titleView.setText("radio.net");

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        radioDiscover = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioMyRadio = (RadioButton) rootView.findViewById(R.id.radio_two);

        radioDiscover.setText(SkinStrings.getString("radionet_Discover"));
        radioMyRadio.setText(SkinStrings.getString("radionet_My_Radio"));

    }

    @Override
    public void bindListeners() {

        RadioNetHandler.getInstance().addObserver(this);

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        // Each selection creates its fragment lazily and swaps it in only when the host activity
        // has an R.id.content container; without that guard the replace would target a missing
        // view. The tab backgrounds are repainted in every case.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == radioDiscover.getId()) {
                    tabIndex = 1;
                    if (radionetFragment == null) {
                        radionetFragment = new FragRadionetMain();
                    }

                    if (hostActivity != null && hostActivity.findViewById(R.id.content) != null) {
                        FragmentSwitcher.replaceFragment(hostActivity, R.id.content, radionetFragment, false);
                    }

                } else if (i == radioMyRadio.getId()) {
                    tabIndex = 2;
                    if (myRadioFragment == null) {
                        myRadioFragment = new FragMyRadio();
                    }

                    if (hostActivity != null && hostActivity.findViewById(R.id.content) != null) {
                        FragmentSwitcher.replaceFragment(hostActivity, R.id.content, myRadioFragment, false);
                    }

                }

                updateTabBackground();
            }
        });

        // These static fields must be set before loadAnonymousAccount, because the request URL is
        // built from urlFormat with the language string filled in.
        RadioDataLoader.apiHost = SkinStrings.getString("api.radio.net");
        String lang = SkinStrings.getString("en_US");
        RadioDataLoader.requestUrl = String.format(RadioDataLoader.urlFormat, lang);

        //获取 anonymous 账号, 自动登录
        RadioDataLoader.loadAnonymousAccount(hostActivity, new RadioDataLoader.RadioNetCallback() {
            @Override
            public void onSuccess(String url, int responseCode, List<RadioItem> jsonSTMaps) {
                AppLogger.log("MUZO-UI", "getAnonymousAccount success");

                String state = RadioNetLoginUtil.getLoginState(hostActivity);
                if (state.equals(RadioNetLoginState.PENDING) || state.equals(RadioNetLoginState.LOGGED_IN)) {

                    HashMap<String, String> result = RadioNetLoginUtil.getAccount(hostActivity);

                    String key = result.get("username");
                    String pass = result.get("password");

                    RadioNetLoginUtil.login(hostActivity, key, pass);
                }
            }

            @Override
            public void onPageSuccess(String url, int responseCode, int errorCode, List<RadioItem> jsonSTMaps) {
                AppLogger.log("MUZO-UI", "getAnonymousAccount success");
            }

            @Override
            public void onFailure(Throwable error) {
                AppLogger.log("MUZO-UI", "getAnonymousAccount failed");
            }
        });

        // The discovery fragment gets this fragment as its host only when it is created here; the
        // tab listener creates it without that call.
        if (radionetFragment == null) {
            radionetFragment = new FragRadionetMain();
            radionetFragment.setHostFragment(this);
        }

        if (myRadioFragment == null) {
            myRadioFragment = new FragMyRadio();
        }

        //默认选中发现栏目
        tabGroup.check(radioDiscover.getId());
        // check fires onCheckedChanged only when the selection changes. This explicit replace
        // shows the discover page even when the button was already checked and the listener did
        // not run.
        FragmentSwitcher.replaceFragment(hostActivity, R.id.content, radionetFragment, false);
    }

    @Override
    public void initData() {
        super.initData();

        // refreshTheme sets the tab text colors and paints the tab background for the current
        // tabIndex.
        refreshTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the footer each time this fragment resumes.
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }

    @Override
    protected void onBack() {
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // A fragment-hide message posts an adapter refresh to handler, which belongs to the thread
        // that created this fragment, so the refresh runs on that thread's looper.
        super.update(observable, data);

        if (data instanceof MessageMenuObject
                && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if (handler == null)
                return;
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
                AppLogger.log("MUZO-UI", "radionet 登录成功");

                //登陆成功回到发现页
                tabGroup.check(radioDiscover.getId());
            } else if (msg.what == 2) {

            } else if (msg.what == 3) {
                //退出登录
                tabGroup.check(radioDiscover.getId());

                // Saving LOGGED_OUT makes the state check in the anonymous-account callback skip
                // the automatic login on the next start.
                RadioNetLoginUtil.saveLoginState(hostActivity, RadioNetLoginState.LOGGED_OUT);

            }
        }
    }

    private void applyTextColors() {
        radioDiscover.setTextColor(SkinStrings.createTextColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioMyRadio.setTextColor(SkinStrings.createTextColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    Drawable tabDrawable = null;

    /**
     * The drawable is loaded and tinted once and kept in tabDrawable. Both buttons are cleared
     * first, so with tabIndex 2 only radioMyRadio gets the drawable and radioDiscover shows no
     * background.
     */
    private void updateTabBackground() {
        if (tabDrawable == null) {
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = SkinStrings.tintDrawable(tabDrawable, ThemeColors.colorAccent);
        }

        radioDiscover.setBackground(null);
        radioMyRadio.setBackground(null);

        if (tabDrawable != null) {
            if (tabIndex == 1) {
                radioDiscover.setBackground(tabDrawable);
            } else if (tabIndex == 2) {
                radioMyRadio.setBackground(tabDrawable);
            }
        }
    }

    /**
     * Sets the tab text colors first, then the background of the selected tab.
     */
    protected void applyTheme() {
        applyTextColors();
        updateTabBackground();
    }

    private void refreshTheme() {
        applyTheme();
    }

    /**
     * The back button goes through onBack. The more button adds a search fragment to R.id.vfrag
     * with the last argument true, then hides this fragment so the search page is the one shown.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                onBack();
            } else if (v == moreButton) {
                FragSearchMain fragSearchMain = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragSearchMain, true);

                FragmentSwitcher.hideFragment(getActivity(), FragMain.this);
            }
        }
    };
}
