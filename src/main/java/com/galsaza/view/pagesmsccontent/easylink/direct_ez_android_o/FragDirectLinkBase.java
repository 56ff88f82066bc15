package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;
import com.zalsabex.SkinStrings;

import java.util.List;

/**
 * Base of the direct (AP mode) setup pages: back and next of the header map to onBackStep and
 * onNextStep, and the page knows the product facts its texts and pictures name.
 */
public class FragDirectLinkBase extends FragEasyLinkBackBase {

    /**
     * Brand, product and picture of the speaker being set up, and the prefix of its own network
     * name (the skin's Device_name_header); the texts use them in place of the defaults.
     */
    protected String brandName = "";
    protected String productName = "";
    protected String productImageName = "";
    protected String ssidPrefix = SkinStrings.getString("Device_name_header");
    protected List<Integer> setupImages;

    private boolean shown;

    @Override
    public void onBack() {
        onBackStep();
    }

    @Override
    public void onNext() {
        onNextStep();
    }

    @Override
    public void onBackPressed() {
        if (handleBackKey()) {
            return;
        }
        onBackStep();
    }

    /**
     * True when the page dealt with the back key itself.
     */
    protected boolean handleBackKey() {
        return false;
    }

    public void onBackStep() {
        goBack();
    }

    public void onNextStep() {
    }

    public void onNextClick() {
        onNextStep();
    }

    public void onManualClick() {
    }

    public void onFinishStep() {
        cancelSetup();
    }

    public void onSearchWifi() {
    }

    /**
     * Whether the page needs location (Wi-Fi scans do).
     */
    protected boolean isLocationRequired() {
        return false;
    }

    public void exitSetup() {
        cancelSetup();
    }

    /**
     * Whether a speaker was linked in this setup run.
     */
    public boolean isDeviceLinked() {
        return com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.isWifiConfigured;
    }

    /**
     * Steps back, as the fabriq pages do from their image pages.
     */
    public void loadImages() {
        onBackStep();
    }

    public String logPrefix() {
        return logTag() + ":";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!shown) {
            shown = true;
            onShow();
        }
        updateOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (shown) {
            shown = false;
            onHide();
        }
    }

    /**
     * The header's close.
     */
    @Override
    public void onExit() {
        onStopCleanup();
    }

    /**
     * The page is left through close: the keyboard goes away and setup closes.
     */
    public void onStopCleanup() {
        hideKeyboard(getView());
        cancelSetup();
    }

    /**
     * Hooks pages fill to find their views and to connect their buttons.
     */
    public void setupViews() {
    }

    public void setupClickListeners() {
    }

    public void hideSoftKeyboard(android.widget.EditText editText) {
        hideKeyboard(editText);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void updateOnResume() {
    }
}
