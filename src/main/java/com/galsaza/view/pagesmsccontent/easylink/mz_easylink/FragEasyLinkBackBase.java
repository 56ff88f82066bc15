/*
 * Base fragment of the device-setup pages: it wires the shared header's buttons to overridable
 * hooks, skins each page, builds the simple step page and moves the host activity between steps.
 * Header back runs onBackClicked, onBack and onBackPressed, which ends in goBack unless
 * isBackHandled returns true; header next runs onForwardClicked and onNext, which is empty here. A
 * page-level device search polls the UPnP device list on the main thread once a second and is
 * cancelled in onPause. Most other public methods are alternative names that forward to
 * initHeader, initPageView, applyPageSkin, applyHeaderSkin, setTitle or one of the header
 * visibility setters.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.utils.AppUtils;
import com.galsaza.utils.WifiUtils;
import com.zalsabex.SkinStrings;

import config.ThemeColors;

import java.util.List;

/**
 * Base of the device-setup pages hosted by LinkDeviceAddActivity. It owns the page header (a bar
 * R.id.vheader holding back R.id.vback, title R.id.vtitle, next R.id.vnext, more R.id.vmore and
 * close R.id.vcancel), the skin of the page, the back and next handling, and the Wi-Fi events the
 * activity forwards. The pages name the same header actions in several ways; each form below
 * does one of those few things.
 */
public class FragEasyLinkBackBase extends Fragment {

    /**
     * The link mode chosen for this setup run: 1 and 2 pick the two setup pictures.
     */
    public static int linkMode;

    // ---------------------------------------------------------------- navigation hooks

    /**
     * The hardware back key. By default the page steps back.
     */
    public void onBackPressed() {
        // A page that returns true from isBackHandled stays where it is. FragDirectLinkBase
        // overrides onBackPressed with its own handleBackKey check and never reaches this one.
        if (isBackHandled()) {
            return;
        }
        goBack();
    }

    /**
     * True when the page has dealt with back itself.
     */
    protected boolean isBackHandled() {
        return false;
    }

    /**
     * The header's back button.
     */
    public void onBackClicked() {
        // getView is null before the view exists or after it is destroyed; hideKeyboard then does
        // nothing and the hook still runs.
        hideKeyboard(getView());
        // Here onBack ends in onBackPressed, so header back and the hardware back key share one
        // path; FragDirectLinkBase sends onBack to onBackStep instead.
        onBack();
    }

    /**
     * The header's next button.
     */
    public void onForwardClicked() {
        hideKeyboard(getView());
        // onNext is empty in this class, so without an override the header's next only closes the
        // keyboard.
        onNext();
    }

    public void onBack() {
        onBackPressed();
    }

    /**
     * Empty by default; pages under FragDirectLinkBase get onNextStep through this.
     */
    public void onNext() {
    }

    public void onPrevious() {
        // Unlike onBack, this skips isBackHandled and always pops a page or, on the first page,
        // closes setup.
        goBack();
    }

    public void onExit() {
        // Runs for the header's close and leaves setup at once, without stepping back through the
        // pages.
        cancelSetup();
    }

    public void onOkClicked() {
        // OK and the header's next share one path, so a page that overrides onNext gets both.
        onNext();
    }

    /**
     * Runs for the header's more button; left empty, that button does nothing.
     */
    public void showHelp() {
    }

    /**
     * proceed, onStepStart, onPageShown and onPageHidden are empty, and nothing in this class
     * calls them.
     */
    public void proceed() {
    }

    public void onStepStart() {
    }

    public void onPageShown() {
    }

    public void onPageHidden() {
    }

    public void handleBack() {
        // Same as the hardware back key, including the isBackHandled check.
        onBackPressed();
    }

    public void goToDeviceList() {
        // Steps back only one page; goBack closes setup when the back stack is empty.
        goBack();
    }

    public void logNoWifi() {
    }

    public void releaseResources() {
    }

    public void onBluetoothOpened() {
    }

    public void onBluetoothClosed() {
    }

    /**
     * Neither inflateStep nor initPageView calls initView.
     */
    public void initView() {
    }

    // ---------------------------------------------------------------- Wi-Fi events

    public void onWifiConnected() {
    }

    /**
     * onWifiConnected, onWifiDisconnected and onWifiConnectTimeout are empty defaults; pages such
     * as FragDirectSwitchNetwork_Android_O override onWifiConnected to move on by themselves.
     */
    public void onWifiDisconnected() {
    }

    public void onWifiConnectTimeout() {
    }

    // ---------------------------------------------------------------- leaving

    /**
     * One page back, or out of setup when this is the first page.
     */
    public void goBack() {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, and the call is then ignored.
        if (activity == null) {
            return;
        }
        // popBackStack is asynchronous, so the previous page returns on a later main-thread pass,
        // not before this method returns; with an empty stack the whole activity finishes instead.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * Leaves device setup.
     */
    protected void cancelSetup() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Unlike goBack this ignores the back stack; finishing the activity drops every page
            // at once.
            activity.finish();
        }
    }

    // ---------------------------------------------------------------- device search

    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending poll, or null when no search runs. Because startDeviceSearch first stops any
     * earlier search, at most one search per page is live.
     */
    private Runnable searchTick;

    /**
     * Looks once a second, for up to the given seconds, for a speaker on the network: any speaker,
     * or with newOnly one more than were known when the search began. found or notFound then runs
     * once. stopDeviceSearch ends it early.
     */
    protected void startDeviceSearch(final int seconds, final boolean newOnly, final Runnable found, final Runnable notFound) {
        // Cancels a search already running, so its found or notFound callback cannot fire after
        // the new search starts.
        stopDeviceSearch();
        // Baseline for newOnly. For example, with 3 speakers known now, found needs a list of 4 or
        // more; without newOnly the baseline is 0, so any listed speaker counts.
        final int known = newOnly ? UpnpDeviceManager.getInstance().getDeviceList().size() : 0;
        searchTick = new Runnable() {
            // Elapsed seconds, kept inside the Runnable so each search has its own count.
            int tick = 0;

            @Override
            public void run() {
                // Worked example: seconds = 60 gives checks at 1 s, 2 s and so on up to 60 s. At
                // tick 60 the found test still runs first; only if it fails does notFound run, so
                // the wait is about 60 s.
                tick++;
                List<DeviceItem> devices = UpnpDeviceManager.getInstance().getDeviceList();
                // A null list counts as nothing found yet.
                if (devices != null && devices.size() > known) {
                    // Cleared before the callback, so a callback that calls stopDeviceSearch or
                    // starts a new search does not act on this finished poll.
                    searchTick = null;
                    found.run();
                } else if (tick >= seconds) {
                    searchTick = null;
                    notFound.run();
                } else {
                    // Re-posts the same Runnable; the loop ends only on a result, on timeout, or
                    // when stopDeviceSearch removes it.
                    searchHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first check comes one second after the start, so even a speaker already present is
        // reported only then.
        searchHandler.postDelayed(searchTick, 1000);
    }

    protected void stopDeviceSearch() {
        // removeCallbacks drops a poll that is still queued; with no search running this does
        // nothing.
        if (searchTick != null) {
            searchHandler.removeCallbacks(searchTick);
            searchTick = null;
        }
    }

    /**
     * A search never outlives the page's visible time.
     */
    @Override
    public void onPause() {
        super.onPause();
        // No callback fires on a paused page. A page that starts its search in onResume, as
        // FragDirectResearch_Android_O does, begins the full wait again with a fresh baseline
        // after it returns.
        stopDeviceSearch();
    }

    // ---------------------------------------------------------------- simple step pages

    /**
     * The simple step page (R.layout.frag_setup_step): header, title and hint text.
     */
    protected View inflateStep(LayoutInflater inflater, String titleKey, String hintKey) {
        // Inflated with no parent, so the layout root's own layout parameters are dropped and the
        // fragment container supplies new ones.
        View root = inflater.inflate(R.layout.frag_setup_step, null);
        // Every page built here gets the same header wiring and skin before its texts are set.
        initHeader(root);
        applyPageSkin(root);
        // Title and hint are looked up by key through SkinStrings; the hint lives in the body at
        // vsetup_hint, not in the header.
        setTitle(root, SkinStrings.getString(titleKey));
        ((TextView) root.findViewById(R.id.vsetup_hint)).setText(SkinStrings.getString(hintKey));
        return root;
    }

    /**
     * Shows one of the step page's buttons with its text and action.
     */
    protected void showStepButton(View root, int id, String textKey, View.OnClickListener action) {
        // Precondition: id names a TextView in frag_setup_step, such as vsetup_primary or
        // vsetup_secondary.
        TextView button = root.findViewById(id);
        // Visibility is set explicitly, so a button stays as the layout defines it unless a page
        // calls this.
        button.setVisibility(View.VISIBLE);
        button.setText(SkinStrings.getString(textKey));
        button.setOnClickListener(action);
    }

    /**
     * The step page waits: a progress wheel in place of its button.
     */
    protected void showStepProgress(View root) {
        root.findViewById(R.id.vsetup_progress).setVisibility(View.VISIBLE);
        // Only the primary button is hidden; a secondary button shown earlier stays visible.
        root.findViewById(R.id.vsetup_primary).setVisibility(View.GONE);
    }

    /**
     * The step page's text field, shown.
     */
    protected EditText showStepInput(View root) {
        // Only visibility changes here; the page reads the text or listens for changes through the
        // returned field.
        EditText input = root.findViewById(R.id.vsetup_input);
        input.setVisibility(View.VISIBLE);
        return input;
    }

    /**
     * The phone's current network and the password typed for it become the network the speaker
     * joins.
     */
    protected void keepPhoneNetwork(String password) {
        // The SSID is the phone's network at the time of the call; if the phone has already moved
        // to the speaker's network, that network is recorded instead.
        String ssid = WifiUtils.getCurrentSsid();
        // Stored in static fields of LinkDeviceAddActivity, so later steps can read them after
        // this page is gone.
        LinkDeviceAddActivity.linkedSsid = ssid;
        LinkDeviceAddActivity.linkedPassword = password;
        // The instance ssid and setLinkTitle are set only when the host is a
        // LinkDeviceAddActivity; the static fields above are set in any case.
        if (getActivity() instanceof LinkDeviceAddActivity) {
            ((LinkDeviceAddActivity) getActivity()).ssid = ssid;
            ((LinkDeviceAddActivity) getActivity()).setLinkTitle(password);
        }
    }

    /**
     * Shows the given setup step in the hosting LinkDeviceAddActivity.
     */
    protected void showStep(LinkDeviceAddActivity.STEPLINK step) {
        // Nothing happens when the fragment is detached (getActivity is null and instanceof is
        // false) or hosted by another activity.
        if (getActivity() instanceof LinkDeviceAddActivity) {
            ((LinkDeviceAddActivity) getActivity()).showStep(step);
        }
    }

    /**
     * Setup is done: the main screen opens and this activity closes.
     */
    protected void finishSetup() {
        // Outside a LinkDeviceAddActivity neither step runs, so the page stays open.
        if (getActivity() instanceof LinkDeviceAddActivity) {
            ((LinkDeviceAddActivity) getActivity()).openMusicContent();
            getActivity().finish();
        }
    }

    /**
     * Opens the phone's Wi-Fi settings, where the user picks a network.
     */
    protected void openWifiSettings() {
        // Uses the fragment's startActivity, so the fragment must be attached. The settings screen
        // covers this page, and onPause then stops any running device search.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    // ---------------------------------------------------------------- keyboard

    protected void hideKeyboard(View view) {
        // Either null argument makes this a no-op: view supplies the window token, the activity
        // supplies the InputMethodManager.
        if (view == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0 the keyboard is hidden whether it was opened implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideSoftInput(EditText editText) {
        hideKeyboard(editText);
    }

    /**
     * A touch outside the text fields closes the keyboard.
     */
    public void setupKeyboardDismiss(View root) {
        if (root == null) {
            return;
        }
        // Replaces any touch listener already set on root.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // v is root here, so the page's own window token is used.
                hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so root's normal click and scroll
                // handling still runs.
                return false;
            }
        });
    }

    public void setupKeyboardHandling(View root) {
        setupKeyboardDismiss(root);
    }

    // ---------------------------------------------------------------- header binding

    /**
     * Connects the header buttons: back to onBackClicked, next to onForwardClicked, more to
     * showHelp and close to onExit.
     */
    public void initHeader(View root) {
        // Each button is optional; a layout without one of these ids simply leaves that action
        // unbound.
        if (root == null) {
            return;
        }
        View back = root.findViewById(R.id.vback);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Through onBackClicked, so the keyboard closes before onBack runs.
                    onBackClicked();
                }
            });
        }
        View next = root.findViewById(R.id.vnext);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onForwardClicked();
                }
            });
        }
        View more = root.findViewById(R.id.vmore);
        if (more != null) {
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showHelp is empty unless a page overrides it.
                    showHelp();
                }
            });
        }
        View cancel = root.findViewById(R.id.vcancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onExit closes setup by default; FragDirectLinkBase routes it through
                    // onStopCleanup, which also hides the keyboard.
                    onExit();
                }
            });
        }
    }

    /**
     * initHeaderBar through initBaseEvents are other names for initHeader; calling several just
     * sets the same listeners again, because each set replaces the last.
     */
    public void initHeaderBar(View root) {
        initHeader(root);
    }

    public void initHeaderView(View root) {
        initHeader(root);
    }

    public void initTitleBar(View root) {
        initHeader(root);
    }

    public void bindTitleBar(View root) {
        initHeader(root);
    }

    public void bindHeader(View root) {
        initHeader(root);
    }

    public void bindHeaderEvents(View root) {
        initHeader(root);
    }

    public void initBaseEvents(View root) {
        initHeader(root);
    }

    /**
     * Header buttons bound and the skin applied.
     */
    public void initPageView(View root) {
        // Header and skin only; unlike inflateStep, no title or hint is set.
        initHeader(root);
        applyPageSkin(root);
    }

    /**
     * setupTopBar through setupLayout all forward to initPageView.
     */
    public void setupTopBar(View root) {
        initPageView(root);
    }

    public void setupTitleBar(View root) {
        initPageView(root);
    }

    public void setupPage(View root) {
        initPageView(root);
    }

    public void setupRootView(View root) {
        initPageView(root);
    }

    public void setupLayout(View root) {
        initPageView(root);
    }

    // ---------------------------------------------------------------- skin

    /**
     * The setup background on the page and the theme colours on its header.
     */
    public void applyPageSkin(View root) {
        if (root == null) {
            return;
        }
        Drawable d = SkinStrings.getDrawable("network_background_n");
        // When the skin has no drawable, the layout's own background stays.
        if (d != null) {
            root.setBackground(d);
        }
        // Header colours are applied even when no skin background was found.
        applyHeaderSkin(root);
    }

    /**
     * The theme's header colour and title colour.
     */
    public void applyHeaderSkin(View root) {
        if (root == null) {
            return;
        }
        View header = root.findViewById(R.id.vheader);
        if (header != null) {
            // ThemeColors values are read at the time of the call, so re-skinning a page picks up
            // the current colours.
            header.setBackgroundColor(ThemeColors.colorHeaderBg);
        }
        TextView title = root.findViewById(R.id.vtitle);
        if (title != null) {
            title.setTextColor(ThemeColors.colorText);
        }
    }

    public void applySkin() {
        // getView is null until onCreateView has returned, and applyPageSkin then does nothing.
        applyPageSkin(getView());
    }

    /**
     * applyBaseStyle through the one-argument setPageBackground are other names for applyPageSkin.
     */
    public void applyBaseStyle(View root) {
        applyPageSkin(root);
    }

    public void applyLayout(View root) {
        applyPageSkin(root);
    }

    public void applyPageTheme(View root) {
        applyPageSkin(root);
    }

    public void applyRootBackground(View root) {
        applyPageSkin(root);
    }

    public void applyRootStyle(View root) {
        applyPageSkin(root);
    }

    public void updateBaseTheme(View root) {
        applyPageSkin(root);
    }

    public void updateTheme(View root) {
        applyPageSkin(root);
    }

    public void resetLayout(View root) {
        applyPageSkin(root);
    }

    public void setPageBackground(View root) {
        applyPageSkin(root);
    }

    public void setPageBackground(View root, ColorDrawable background) {
        if (root != null) {
            // This overload sets only the root background from the given colour; the header keeps
            // its current skin.
            root.setBackground(background);
        }
    }

    /**
     * applyHeaderStyle through applyTopBar are other names for applyHeaderSkin.
     */
    public void applyHeaderStyle(View root) {
        applyHeaderSkin(root);
    }

    public void applyHeaderTheme(View root) {
        applyHeaderSkin(root);
    }

    public void applyNavStyle(View root) {
        applyHeaderSkin(root);
    }

    public void applyTitleBarSkin(View root) {
        applyHeaderSkin(root);
    }

    public void applyTitleBarTheme(View root) {
        applyHeaderSkin(root);
    }

    public void applyTitleStyle(View root) {
        applyHeaderSkin(root);
    }

    public void applyTopBar(View root) {
        applyHeaderSkin(root);
    }

    public void setTopBarBackground(View root, Drawable background) {
        // A null root or a layout without vheader is ignored; only the bar's own background
        // changes.
        View header = root == null ? null : root.findViewById(R.id.vheader);
        if (header != null) {
            header.setBackground(background);
        }
    }

    /**
     * Tints the header's buttons and title.
     */
    public void setTopBarTint(View root, ColorStateList tint) {
        if (root == null) {
            return;
        }
        // Views are handled by type: text views get a text colour, image views an image tint, and
        // other types or missing ids are skipped.
        int[] ids = {R.id.vback, R.id.vnext, R.id.vmore, R.id.vcancel, R.id.vtitle};
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setTextColor(tint);
            } else if (v instanceof android.widget.ImageView) {
                ((android.widget.ImageView) v).setImageTintList(tint);
            }
        }
    }

    // ---------------------------------------------------------------- header parts

    private static void show(View root, int id, boolean visible) {
        if (root == null) {
            return;
        }
        View v = root.findViewById(id);
        if (v != null) {
            // INVISIBLE keeps the view's space in the header, unlike setHeaderVisible, which uses
            // GONE for the whole bar.
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static void text(View root, int id, String value) {
        if (root == null) {
            return;
        }
        View v = root.findViewById(id);
        // A view under the id that is not a TextView is left unchanged.
        if (v instanceof TextView) {
            ((TextView) v).setText(value);
        }
    }

    /**
     * The header bar.
     */
    public void setHeaderVisible(View root, boolean visible) {
        if (root == null) {
            return;
        }
        View v = root.findViewById(R.id.vheader);
        if (v != null) {
            // GONE frees the header's space for the page body.
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showHeader(View root, boolean visible) {
        setHeaderVisible(root, visible);
    }

    public void configureTopBar(View root, boolean visible) {
        // The buttons are bound even when the header is then hidden.
        initHeader(root);
        setHeaderVisible(root, visible);
    }

    /**
     * The header title.
     */
    public void setTitle(View root, String title) {
        // Goes through text, so a null root or a title view that is not a TextView is ignored.
        text(root, R.id.vtitle, title);
    }

    /**
     * setHeaderTitle through setTopBarTitle forward to setTitle.
     */
    public void setHeaderTitle(View root, String title) {
        setTitle(root, title);
    }

    public void setNavTitle(View root, String title) {
        setTitle(root, title);
    }

    public void setTitleText(View root, String title) {
        setTitle(root, title);
    }

    public void setPageTitle(View root, String title) {
        setTitle(root, title);
    }

    public void setTopBarTitle(View root, String title) {
        setTitle(root, title);
    }

    public void setTitleVisible(View root, boolean visible) {
        // Uses show, so a hidden title keeps its space.
        show(root, R.id.vtitle, visible);
    }

    /**
     * The header's back button.
     */
    public void setBackVisible(View root, boolean visible) {
        // This only hides the header button; the hardware back key still runs onBackPressed.
        show(root, R.id.vback, visible);
    }

    /**
     * setBackButtonVisible through configureBackButton forward to setBackVisible.
     */
    public void setBackButtonVisible(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    public void setHeaderBackVisible(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    public void setNavBackVisible(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    public void setLeftButtonVisible(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    public void setPrevButtonVisible(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    public void showBackButton(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    public void configureBackButton(View root, boolean visible) {
        setBackVisible(root, visible);
    }

    /**
     * The header's next button.
     */
    public void setNextVisible(View root, boolean visible) {
        // Hidden with INVISIBLE, so the next button's space stays in the header.
        show(root, R.id.vnext, visible);
    }

    /**
     * setNextButtonVisible through configureRightButton forward to setNextVisible.
     */
    public void setNextButtonVisible(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void setHeaderNextVisible(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void setRightVisible(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void setRightButtonVisible(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void setNavRightVisible(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void setForwardVisible(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void showNextButton(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    public void configureRightButton(View root, boolean visible) {
        setNextVisible(root, visible);
    }

    /**
     * Changes text only, and only when the next view is a TextView.
     */
    public void setHeaderNextText(View root, String value) {
        text(root, R.id.vnext, value);
    }

    /**
     * setNextButtonText, setRightButtonText and setRightText forward to setHeaderNextText.
     */
    public void setNextButtonText(View root, String value) {
        setHeaderNextText(root, value);
    }

    public void setRightButtonText(View root, String value) {
        setHeaderNextText(root, value);
    }

    public void setRightText(View root, String value) {
        setHeaderNextText(root, value);
    }

    /**
     * The label of the header's back button.
     */
    public void setLeftButtonText(View root, String value) {
        // Only has an effect when vback is a TextView.
        text(root, R.id.vback, value);
    }

    public void setPrevButtonText(View root, String value) {
        setLeftButtonText(root, value);
    }

    /**
     * The header's more (help) button.
     */
    public void setMenuVisible(View root, boolean visible) {
        // The more button runs showHelp when tapped.
        show(root, R.id.vmore, visible);
    }

    public void showMoreButton(View root, boolean visible) {
        setMenuVisible(root, visible);
    }

    /**
     * setManualVisible toggles that same more button.
     */
    public void setManualVisible(View root, boolean visible) {
        setMenuVisible(root, visible);
    }

    /**
     * The header's close button.
     */
    public void setCloseVisible(View root, boolean visible) {
        // With close hidden, back still leaves setup from the first page through goBack.
        show(root, R.id.vcancel, visible);
    }

    public void setCloseButtonVisible(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    public void setCancelVisible(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    public void setHeaderCancelVisible(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    /**
     * setHomeVisible and the show*Button forms below also toggle vcancel.
     */
    public void setHomeVisible(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    public void showCloseButton(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    public void showCancelButton(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    public void showExitButton(View root, boolean visible) {
        setCloseVisible(root, visible);
    }

    /**
     * Tag of this page's log lines.
     */
    public String logTag() {
        // getSimpleName uses the runtime class, so each subclass logs under its own name, for
        // example FragDirectEZ3Connecting rather than this base.
        return getClass().getSimpleName();
    }

    public String getLogTag() {
        return logTag();
    }

    /**
     * Whether the phone's location service is on (Wi-Fi and BLE scans need it).
     */
    public boolean isLocationEnabled(FragmentActivity activity) {
        // Delegates to AppUtils.isGpsEnabled for the given activity.
        return AppUtils.isGpsEnabled(activity);
    }

    /**
     * Same check under another name.
     */
    public boolean isGpsEnabled(FragmentActivity activity) {
        return isLocationEnabled(activity);
    }

    public String getPageName() {
        // Gives the same value as logTag.
        return getClass().getSimpleName();
    }
}
