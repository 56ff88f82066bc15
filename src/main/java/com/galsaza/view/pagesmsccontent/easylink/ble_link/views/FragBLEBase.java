package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Base of the first BLE setup pages: the header's back goes to onBack and next to onNextPressed.
 */
public class FragBLEBase extends FragEasyLinkBackBase {

    @Override
    public void onForwardClicked() {
        hideKeyboard(getView());
        onNextPressed();
    }

    public void onNextPressed() {
    }

    public void onContinue() {
        onNextPressed();
    }
}
