/*
 * Shows the settings list for the radio service account and acts on each tap by matching the row's
 * title against localized labels. The logged-in row opens a logout confirmation, the
 * explicit-content row pushes an NFragExplicitContent page, and the terms and privacy rows open
 * web pages through VIEW intents. Confirming logout sets the shared loggingOut flag and shows a
 * loading dialog with a 20-second timeout on the base class handler, then calls the logout action.
 * On success the activity's fragment stack is cleared and NFragTabIndexPage is shown; on failure a
 * toast appears and the flag is reset. refreshCustomRadio refreshes the adapter's custom radio
 * state from cached user info.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.adapter.iheartradio.IHeartRadioSettingsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.IHRLoginResult;
import com.galsaza.model.newiheartradio.IHeartSettingItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;

import config.ThemeColors;
import config.colors.ColorPalette;

import java.util.List;

public class NFragPrivateMainSettings extends IHeartRadioBase {
    View headerView;
    private View rootView = null;
    private PTRListView listView5;
    private IHeartRadioSettingsAdapter adapter;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;

    /**
     * Rows shown by the adapter and also looked up by position on click; set through setItems.
     */
    private List<IHeartSettingItem> items;

    private MessageDialog logoutDialog = null;

    /**
     * Hides the loading dialog if logout has not answered within the delay set in logOut. Both
     * callback paths and onDestroy remove it, so it doesn't fire after a result has arrived or
     * after the fragment is gone.
     */
    private final Runnable logoutTimeout = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };

    @Override
    protected int getBackgroundColor() {
        return ColorPalette.colorBlack141414;
    }

    @Override
    protected boolean isBlurEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in rootView, so when this fragment returns it reuses the
        // same views, adapter and listeners instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iheartradio_settings_layout, null);
            this.initViews();
            this.bindListeners();
            this.applyTheme();
            initPageView(rootView);
        }

        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        listView5 = (PTRListView) rootView.findViewById(R.id.vlist);
        listView5.setMode(PullToRefreshBase.Mode.BOTH);
        listView5.setJustScrolling(true);

        // The adapter receives the items only here. setItems has to be called before the first
        // onCreateView for its rows to be displayed.
        adapter = new IHeartRadioSettingsAdapter(getActivity());
        if (items != null) {
            adapter.setItems(items);
        }
        listView5.setAdapter(adapter);

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);


        // The title is the localized settings label in upper case; the more button is hidden, not
        // removed, so the header layout keeps its space.
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Settings").toUpperCase());
        moreButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        listView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // These labels are read once, when the listener is created. A row's action is chosen
            // by exact, case-sensitive equality between its title and one of them, and a row that
            // matches none does nothing.
            String loggedInLabel = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Logged_In_As");
            String explicitLabel = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content");
            String termsLabel = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Terms_of_Use");
            String privacyLabel = SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Privacy_Policy");

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // skip the list header row
                position--;
                // Example: a tap on list position 0 hits the header and becomes -1, so it is
                // ignored; position 3 maps to items index 2.
                if (position < 0) return;
                // Rows whose adapter view type is 0 have no action.
                if (adapter.getItemViewType(position) == 0) {
                    return;
                }
                IHeartSettingItem item = items.get(position);
                if (item.title.equals(loggedInLabel)) {
                    showLogoutDialog();
                } else if (item.title.equals(explicitLabel)) {
                    setPullToRefreshMode();
                } else if (item.title.equals(termsLabel)) {
                    openTermsOfUse();
                } else if (item.title.equals(privacyLabel)) {
                    openPrivacyPolicy();
                }
            }
        });
    }

    /**
     * Opens an NFragExplicitContent page that holds a reference back to this settings fragment and
     * is set to explicit. It is placed in the activity and container taken from itemInfo.
     */
    private void setPullToRefreshMode() {
        NFragExplicitContent page = new NFragExplicitContent();
        page.setSettings(this);

        page.setExplicit(true);
        replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), page, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the menu footer while this page is shown.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending timeout and any open logout dialog are removed here, so neither acts on a
        // fragment that is being destroyed.
        if (handler != null) {
            handler.removeCallbacks(logoutTimeout);
        }
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    private void openPrivacyPolicy() {
        // Opens the privacy notice with an ACTION_VIEW intent. startActivity throws
        // ActivityNotFoundException if no installed app can handle the URL.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.iheart.com/news/iheartradiocom-privacy-and-cookie-notice-12516929/");
        intent.setData(content_url);
        startActivity(intent);
    }

    private void openTermsOfUse() {
        // Same as openPrivacyPolicy, but for the terms of use page.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.iheart.com/news/terms-of-use-11584658/");
        intent.setData(content_url);
        startActivity(intent);
    }

    private void showLogoutDialog() {
        // Any dialog that is still showing is dismissed first, so at most one logout dialog is
        // open at a time.
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
        logoutDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        logoutDialog.show();
        logoutDialog.setTitle(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Logout"));
        logoutDialog.setMessage(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Would_you_like_to_log_out_"));
        logoutDialog.setCancelTextAndColor(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Cancel"), ThemeColors.colorPrimary);
        logoutDialog.setOptionTextAndColor(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Log_Out"), ThemeColors.colorPrimary);
        logoutDialog.setTwoButtonMode(true);
        // Taps outside the dialog don't close it, so the user has to pick Cancel or Log Out.
        logoutDialog.setCanceledOnTouchOutside(false);

        logoutDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                logoutDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                // The flag is set before the request starts. In this file only the failure path
                // resets it to false.
                IHeartRadioUrls.loggingOut = true;
                logOut();
                logoutDialog.dismiss();
            }
        });
    }

    @Override
    public void applyTheme() {
        rootView.setBackgroundColor(ColorPalette.colorBlack141414);
    }

    /**
     * Stores the rows for display and for click lookup. It is shown in the list only if it is
     * called before the view is created.
     */
    public void setItems(List<IHeartSettingItem> items) {
        this.items = items;
    }

    /**
     * Receives the logout result. Both paths hide the loading dialog and cancel the timeout first,
     * so the timeout can't fire again afterwards.
     */
    private IHeartRadioAction.DeviceLoginCallback logoutCallback = new IHeartRadioAction.DeviceLoginCallback() {
        @Override
        public void onSuccess(IHRLoginResult item) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler != null) {
                handler.removeCallbacks(logoutTimeout);
            }
            // Navigation runs through the handler; without one, the dialog is hidden but the page
            // stays.
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the posted task runs; in that case
                    // nothing happens.
                    if (getActivity() == null) {
                        return;
                    }
                    // The activity's own fragment stack is cleared before the index page is put in
                    // place. Activities of any other type are left as they are.
                    if (getActivity() instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) getActivity()).clearBackStack();
                    } else if (getActivity() instanceof AlarmMusicSelectActivity) {
                        ((AlarmMusicSelectActivity) getActivity()).clearFragmentStack();
                    }
                    // The index page reuses this page's itemInfo, so it lands in the same activity
                    // and container.
                    NFragTabIndexPage page = new NFragTabIndexPage();
                    page.setItemInfo(itemInfo);
                    FragmentSwitcher.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), page, false);
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler != null) {
                handler.removeCallbacks(logoutTimeout);
            }
            // A failure shows a toast and clears loggingOut, so the user stays on this page and
            // can try again.
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Log_out_failed"));
            IHeartRadioUrls.loggingOut = false;
        }
    };

    private void logOut() {
        // The loading dialog stays up until a callback or logoutTimeout hides it.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Logging_out___"));

        // hide the loading dialog if no answer arrives in time
        handler.removeCallbacks(logoutTimeout);
        // The removeCallbacks call just above keeps only one timeout pending if logout runs again.
        // postDelayed takes milliseconds, so 20000 is 20 seconds.
        handler.postDelayed(logoutTimeout, 20000);

        // alarmMode decides whether the selected device or the current device is logged
        // out.
        DeviceItem device = alarmMode ? WAApplication.instance.selectedDevice : WAApplication.instance.currentDevice;
        // The result comes back through logoutCallback.
        IHeartRadioAction.getInstance().logout(device, "iHeartRadio", logoutCallback);
    }

    public void refreshCustomRadio() {
        // Reads the cached user info for deviceUuid. With no info, or no customRadio value, the
        // adapter is left unchanged.
        NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo(deviceUuid);
        if (userInfo == null) {
            return;
        }

        String customRadio = userInfo.customRadio;
        if (customRadio == null) {
            return;
        }

        // Example: "1" shows the On text, "0" shows the Off text, and any other value, such as
        // "2", sets an empty state.
        String state = "";
        if (customRadio.equals("0")) {
            state = SkinStrings.getText("iheartradio_Off");
        } else if (customRadio.equals("1")) {
            state = SkinStrings.getText("iheartradio_On");
        }

        adapter.setCustomRadioState(state);
        // notifyDataSetChanged redraws the rows so the new state appears.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void dismissDialogs() {
        // Besides closing the base class dialogs, this closes the logout dialog and drops the
        // reference so a later tap builds a fresh one.
        super.dismissDialogs();

        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }
}
