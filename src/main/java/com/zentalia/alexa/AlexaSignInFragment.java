/*
 * Runs the account sign-in step in a WebView. The authorization URL is built from the
 * AlexaProfileInfo that is set before the view is created, and AuthWebViewClient inspects every
 * navigation for the redirect. A URL carrying a code parameter and a scope passes the code with
 * the profile to AlexaLoggingFragment, and a URL containing the access-denied error pops the back
 * stack. setProfileInfo has to be called before onCreateView, because loadAuthPage returns without
 * loading anything while profileInfo is null. The back button pops the stack, except when the
 * default locale's country contains jp; then the splash step is shown again.
 */
package com.zentalia.alexa;

import android.graphics.Bitmap;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.printer.LogPrinter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;

import config.AppConfig;
import config.ThemeColors;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Set;

public class AlexaSignInFragment extends BaseAlexaFragment {
    private Button prevButton;
    private Button nextButton;
    private WebView webView = null;
    private TextView titleText;
    private View headerView;
    private AlexaProfileInfo profileInfo;
    private RelativeLayout contentLayout;
    private ImageView loadingIcon;
    private TextView loadingText;
    private TextView refreshText;

    /**
     * This must be called before onCreateView. The profile is only read when the page is first
     * loaded and when a code arrives.
     */
    public void setProfileInfo(AlexaProfileInfo info) {
        profileInfo = info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below, including the page load, runs only on the first creation while
        // rootView is null. A later call returns the same view without reloading.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_amazon_login, null);
            headerView = rootView.findViewById(R.id.id_header);
            contentLayout = rootView.findViewById(R.id.vlayout);
            loadingIcon = rootView.findViewById(R.id.iv_loading);
            titleText = rootView.findViewById(R.id.vtxt_title);
            loadingText = rootView.findViewById(R.id.txt_loading);
            prevButton = rootView.findViewById(R.id.veasy_link_prev);
            nextButton = rootView.findViewById(R.id.veasy_link_next);
            refreshText = rootView.findViewById(R.id.tv_refresh);
            webView = rootView.findViewById(R.id.id_webView);
            setupTitle();
            bindPrevButton();
            applyStyles();
            loadAuthPage();
        }
        return rootView;
    }

    private void loadAuthPage() {
        if (webView == null) {
            return;
        }
        if (profileInfo == null) {
            return;
        }

        // The loading animation loops continuously. The progress callback below hides its layout
        // once a page reaches 100.
        AnimationDrawable ad = (AnimationDrawable) loadingIcon.getBackground();
        ad.setOneShot(false);
        ad.start();

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the loaded sign-in page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true);           //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true);   //设置内置的缩放控件。

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a progress of exactly 100 hides the overlay. Any lower value shows it
                // again, so each new navigation brings the loading overlay back.
                if (newProgress == 100) {
                    contentLayout.setVisibility(View.GONE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new AuthWebViewClient());

        // "alexa:all" contains nothing to decode and comes back unchanged. URLDecoder turns '+'
        // into a space, so "profile+alexa:all" becomes "profile alexa:all".
        String defaultScope = decodeParam("alexa:all");
        String scope = AppConfig.alexaProfileEnabled ? decodeParam("profile+alexa:all") : defaultScope;
        // client_id, name and dsn are inserted as they stand between the fixed percent-encoded
        // pieces of scope_data. redirect_uri is left open and completed below.
        String url = UrlConfig.getSignInUrl() + "?client_id=" + profileInfo.client_id +
                "&scope=" + scope +
                "&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22" + profileInfo.name +
                "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22" + profileInfo.dsn + "%22%7D%7D%7D" +
                "&response_type=code&redirect_uri=";
        // profileInfo.url is decoded before it is appended. UTF-8 is a standard charset, so the
        // catch is not expected to run; if it did, redirect_uri would stay empty.
        try {
            url = url + URLDecoder.decode(profileInfo.url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogPrinter.print("AMAZON-ALEXA", "AlexaSignInFragment url:  " + url);
        webView.loadUrl(url);
    }

    /**
     * The method returns the decoded text, or the input unchanged when the charset is rejected.
     */
    String decodeParam(String param) {
        try {
            return URLDecoder.decode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return param;
    }

    final class AuthWebViewClient extends WebViewClient {
        String errorParam = "&error=access_denied";
        String codeParam = "code";
        String scopeParam = "scope";
        boolean handled = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogPrinter.print("AMAZON-ALEXA", "onPageStarted");
            // Hiding the refresh hint at every page start clears an error hint left by an earlier
            // load.
            refreshText.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogPrinter.print("AMAZON-ALEXA", "onPageFinished   " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogPrinter.print("AMAZON-ALEXA", "onReceivedError：" + errorCode + ", description: " + description + ", failingUrl : " + failingUrl);
            refreshText.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogPrinter.print("AMAZON-ALEXA", "shouldOverrideUrlLoading: " + url);
           // Example: ".../cb?code=abc&scope=alexa%3Aall" contains "code=" and "&scope=", so it is
           // parsed, and its query names include exactly "code". "abc" is then passed on, and
           // returning true keeps the WebView from loading the redirect target. A URL where
           // "code=" only appears inside another name such as "xcode=" finds no matching name and
           // falls through to the default handling.
           if (url.contains(codeParam + "=") && url.contains("&" + scopeParam + "=")) {
                Uri callbackUri = Uri.parse(url);
                Set<String> names = callbackUri.getQueryParameterNames();
                for (String name : names) {
                    if (name.equals(codeParam)) {
                        String code = callbackUri.getQueryParameter(codeParam);
                        onAuthCodeReceived(code);
                        return true;
                    }
                }
            }
            else if (url.contains(errorParam)) {
                onUserCancelled();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * A code that arrives while profileInfo is null is dropped, and the page stays where it is.
     */
    private void onAuthCodeReceived(String code) {
        if (null == profileInfo) {
            return;
        }
        LogPrinter.print("AMAZON-ALEXA", "AlexaSignInFragment setCode code received");
        AlexaAuthCode authCode = new AlexaAuthCode();
        authCode.code = code;
        AlexaLoggingFragment fragment = new AlexaLoggingFragment();
        fragment.setProfileInfo(profileInfo);
        fragment.setAmazonAuth(authCode);
        // The next step receives both the profile and the code, because it needs them together.
        addFragment(fragment, true);
    }

    private void onUserCancelled() {
        LogPrinter.print("AMAZON-ALEXA", "AlexaSignInFragment userCancel");
        popBackStack();
    }

    public void setupTitle() {
        if (titleText != null) {
            titleText.setText(SkinStrings.getString("alexa_Amazon_Login"));
            titleText.setTextColor(ThemeColors.colorIcon);
            // The localized title is set first and then replaced with its upper-case form from
            // SkinStrings.getUpString.
            if (AppConfig.titleUpperCase){
                String title = titleText.getText().toString();
                titleText.setText(SkinStrings.getUpString(title));
            }
        }
    }

    public void bindPrevButton() {
        if(prevButton != null) {
            prevButton.setOnClickListener(v -> onPrevClicked(v));
        }
    }

    /**
     * Example: a country of "JP" lowercases to "jp" and reopens the splash page. The check uses
     * contains, not equals. An empty country, or any other country, simply pops back.
     */
    private void onPrevClicked(View v) {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        if(TextUtils.isEmpty(country)) {
            popBackStack();
        }else {
            if (country.toLowerCase().contains("jp")) {
                AlexaSplashFragment fragment = new AlexaSplashFragment();
                fragment.setProfileInfo(profileInfo);
                // The splash page gets the same profileInfo, so its set-up action can open sign-in
                // again.
                showFragment(fragment, R.id.rl_alexa_container, true, "ZENTALIA_ALEXA_VIEW");
            }else {
                popBackStack();
            }
        }
    }

    public void applyStyles() {
        if (nextButton != null) {
            // INVISIBLE hides the next button but keeps its space in the layout.
            nextButton.setVisibility(View.INVISIBLE);
        }
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorHeaderBg);
        }
        Drawable draw = SkinStrings.getModeDrawable(SkinStrings.getSkinDrawable(WAApplication.instance, 0, "global_deviceaddflow_back_default"));
        int normalColor = ThemeColors.colorSubText;
        int selectedColor = ThemeColors.colorGray;
        draw = SkinStrings.tintDrawable(draw, SkinStrings.createColorStateList(normalColor, selectedColor));
        // The tinted back icon is only set when both the button and the drawable exist.
        if(prevButton != null && draw != null) {
            prevButton.setCompoundDrawables(draw, null, null, null);
        }
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Title);
        LPFontUtils.getInstance().applyTextStyle(loadingText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
    }
}
