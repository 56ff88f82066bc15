/*
 * Shows a help page in an embedded WebView beneath a themed header titled with the iot_HELP skin
 * string. The view is inflated once and cached in rootView. The page URL comes from a skin string
 * and is loaded on the first onResume only, guarded by pageLoaded, so returning to the fragment
 * does not reload it. A countdown dialog is opened through WAApplication when loading starts and
 * is cleared from onPageFinished.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

import config.ThemeColors;

public class FragIOTInstructionH5 extends FragIOTAccountLoginBase {
    private View rootView = null;
    private WebView webView;
    private RelativeLayout headerLayout;
    private Button backButton;
    private TextView titleText;
    private LinearLayout contentLayout;
    Handler handler = new Handler();
    /**
     * Set before loadHelpPage runs, so each fragment instance loads the page once even though
     * onResume fires on every return.
     */
    boolean pageLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view tree, so the WebView keeps its loaded page across onCreateView
        // calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_instruction_h5_default, null);
            initViews();
            setListeners();
            applySkin();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews() {
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
        webView = (WebView) rootView.findViewById(R.id.webview_instruction);
        setTitleText(rootView, SkinStrings.getString("iot_HELP"));
    }

    public void setListeners() {
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // Leaving the help page pops the activity's fragment back stack rather than finishing the
        // activity.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void applySkin() {
        refreshTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!pageLoaded) {
            pageLoaded = true;
            loadHelpPage();
        }
    }

    /**
     * The dialog is posted through handler rather than shown inline; duration is passed unchanged
     * as the seconds argument.
     */
    private void showMessage(int duration) {
        final int seconds = duration;
        handler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showCountdownDialog(getActivity(), seconds, null);
            }
        });
    }

    private void loadHelpPage() {
        showMessage(10000);
        String url = SkinStrings.getString("http_iot_general_helpter_h5");
        // The WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser, and closes the countdown dialog once the page has finished loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
        webView.loadUrl(url);
    }

    private void refreshTheme(){
        /*
        ヘッダー欄の背景、テキスト、ボタンの色
         */
        applyThemeColors();
    }

    /**
     * Header, title and content colors come from ThemeColors; the back icon is wrapped, then
     * tinted with a state list from colorTitle and colorSecondary, and set only when both drawable
     * and button exist.
     */
    private void applyThemeColors(){
        if(headerLayout!=null) headerLayout.setBackgroundColor(ThemeColors.colorBackdrop);
        if(titleText!=null) titleText.setTextColor(ThemeColors.colorTitle);
        if(contentLayout!=null)contentLayout.setBackgroundColor(ThemeColors.colorSubtitle);
        // Back Button
        Drawable backDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        backDrawable = SkinStrings.wrapDrawable(backDrawable);
        backDrawable = SkinStrings.tintDrawable(backDrawable, SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if(backDrawable!=null && backButton!=null){backButton.setBackground(backDrawable);}
    }
}
