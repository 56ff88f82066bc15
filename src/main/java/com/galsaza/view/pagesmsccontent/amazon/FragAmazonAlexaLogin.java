/*
 * Shows an Amazon sign-in page in a WebView and captures the OAuth authorization code from the
 * redirect. onCreateView sets up views, listeners and colors. The first onResume calls
 * loadAuthPage, which builds the sign-in URL from the profile. The inner WebViewClient drives the
 * loading overlay through the shared loadingShown and loadingNeedsHide flags, and shows the
 * refresh text on errors. It catches the code redirect and passes it to onAuthCodeReceived, which
 * moves on to FragAmazonAlexaLoginFailed; an access-denied redirect pops the back stack. The
 * device info, origin flags and profile must be set before the first resume, or no page is loaded.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;

public class FragAmazonAlexaLogin extends FragAmazonBase {
    public View headerView;
    TextView titleText;
    Button prevButton;
    Button nextButton;
    TextView refreshText;
    public View rootView = null;
    public Resources resources = null;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingImage = null;
    private TextView loadingText = null;
    private WebView webView = null;
    WebSettings webSettings = null;
    AlexaAuthCode authCode = null;
    /**
     * Target device and the frame id used for fragment replacement; while this or its deviceItem
     * is null, loadAuthPage does nothing.
     */
    DataInfo deviceInfo = null;
    private boolean fromLinkDevice = false;
    private boolean fromEasyLink = false;
    AlexaProfileInfo profile = null;
    /**
     * Ensures only the first resume loads the page automatically; initViews does not reset it, so
     * a re-created view is not reloaded.
     */
    private boolean firstResume = true;
    /**
     * Set by onPageStarted once a load has already shown the overlay; onPageFinished hides the
     * overlay only when this is true.
     */
    public boolean loadingNeedsHide = false;
    public boolean loadingShown = false;

    public FragAmazonAlexaLogin() {
    }

    public void setDeviceInfo(DataInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setFromLinkDevice(boolean fromLinkDevice) {
        this.fromLinkDevice = fromLinkDevice;
    }

    public boolean isFromLinkDevice() {
        return this.fromLinkDevice;
    }

    public void setFromEasyLink(boolean fromEasyLink) {
        this.fromEasyLink = fromEasyLink;
    }

    public boolean isFromEasyLink() {
        return this.fromEasyLink;
    }

    public void setProfile(AlexaProfileInfo profile) {
        this.profile = profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused across view re-creation, but initViews still runs
        // every time, rebinding widgets and resetting the loading flags.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_amazon_login, null);
        }

        this.initViews();
        this.initListeners();
        this.applyTheme();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.firstResume) {
            this.loadAuthPage();
            this.firstResume = false;
        }

    }

    @Override
    public void initViews() {
        this.resources = WAApplication.instance.getResources();
        this.headerView = this.rootView.findViewById(R.id.id_header);
        this.loadingLayout = (RelativeLayout)this.rootView.findViewById(R.id.vlayout);
        this.loadingImage = (ImageView)this.rootView.findViewById(R.id.iv_loading);
        this.loadingText = (TextView)this.rootView.findViewById(R.id.txt_loading);
        this.prevButton = (Button)this.rootView.findViewById(R.id.veasy_link_prev);
        this.refreshText = (TextView)this.rootView.findViewById(R.id.tv_refresh);
        // The loading image's background must be an AnimationDrawable or this cast throws; it is
        // set to loop rather than play once.
        AnimationDrawable background = (AnimationDrawable)this.loadingImage.getBackground();
        background.setOneShot(false);
        background.start();
        this.webView = (WebView)this.rootView.findViewById(R.id.id_webView);
        this.webSettings = this.webView.getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setDomStorageEnabled(true);
        this.webView.requestFocus();
        this.webSettings.setLoadWithOverviewMode(true);
        this.webSettings.setSupportZoom(true);
        this.webSettings.setBuiltInZoomControls(true);
        // All redirects go through this client, which is where the authorization code is
        // intercepted.
        this.webView.setWebViewClient(new FragAmazonAlexaLogin.AlexaLoginWebClient());
        // Both flags start false so the next page start is treated as the first load.
        this.loadingNeedsHide = false;
        this.loadingShown = false;
        SkinViews.setText(this.prevButton, "", 0);
        this.nextButton = (Button)this.rootView.findViewById(R.id.veasy_link_next);
        if (this.nextButton != null) {
            // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
            // shift.
            this.nextButton.setVisibility(View.INVISIBLE);
        }

        this.loadingText.setText(SkinStrings.getString("content_Please_wait"));
        this.titleText = (TextView)this.rootView.findViewById(R.id.vtxt_title);
        if (this.titleText != null) {
            SkinViews.setText(this.titleText, SkinStrings.getString("alexa_Amazon_Login").toUpperCase(), 0);
            if (AppConfig.formatTitleText) {
                String title = this.titleText.getText().toString();
                this.titleText.setText(SkinStrings.formatTitle(title));
            }
        }

        this.initPageView(this.rootView);
        // The constants are WRAP_CONTENT (-2), CENTER_VERTICAL (15), ALIGN_PARENT_LEFT (9) and
        // RIGHT_OF (1), so the title sits just right of the back button.
        if (AppConfig.alignHeaderLeft) {
            RelativeLayout.LayoutParams params;
            if (this.prevButton != null) {
                params = new RelativeLayout.LayoutParams(-2, -2);
                params.addRule(15);
                params.addRule(9);
                params.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                this.prevButton.setLayoutParams(params);
            }

            if (this.titleText != null) {
                params = new RelativeLayout.LayoutParams(-2, -2);
                params.addRule(15);
                params.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                params.addRule(1, R.id.veasy_link_prev);
                this.titleText.setLayoutParams(params);
            }
        }

    }

    private void onPrevClicked(View view) {
        FragmentSwitcher.popBackStack(this.getActivity());
    }

    @Override
    public void initListeners() {
        this.prevButton.setOnClickListener((view) -> {
            this.onPrevClicked(view);
        });
        this.refreshText.setOnClickListener((view) -> {
            this.onRefreshClicked(view);
        });
    }

    private void onRefreshClicked(View view) {
        this.loadAuthPage();
    }

    /**
     * Called by the first onResume and by the refresh text; synchronized so both callers on this
     * instance run one at a time.
     */
    private synchronized void loadAuthPage() {
        if (this.deviceInfo != null && this.deviceInfo.deviceItem != null) {
            // Marking the overlay as shown before loading means the page's first onPageStarted
            // sets loadingNeedsHide, so onPageFinished can hide the overlay.
            this.loadingShown = true;
            this.setLoadingVisible(true);
            // Without a profile there is no client id to sign in with, so the loading dialog is
            // dismissed and the next screen gets null code and profile.
            if (this.profile == null) {
                WAApplication.instance.toggleLoadingDialog(this.getActivity(), false, null);
                FragAmazonAlexaLoginFailed failed = new FragAmazonAlexaLoginFailed();
                failed.setDataInfo(this.deviceInfo);
                failed.setAuthCode((AlexaAuthCode)null);
                failed.setProfileInfo((AlexaProfileInfo)null);
                // Routing rule, shared with onAuthCodeReceived: from link-device setup the host
                // LinkDeviceAddActivity swaps the fragment; otherwise FragmentSwitcher replaces it
                // inside deviceInfo.frameId.
                failed.setFromSetup(this.isFromLinkDevice());
                if (this.isFromLinkDevice()) {
                    ((LinkDeviceAddActivity)this.getActivity()).replaceFragment(failed, true);
                } else if (this.isFromEasyLink()) {
                    FragmentSwitcher.replaceFragment(this.getActivity(), this.deviceInfo.frameId, failed, false);
                } else {
                    FragmentSwitcher.replaceFragment(this.getActivity(), this.deviceInfo.frameId, failed, false);
                }

            } else {
                // URLDecoder turns "+" into a space, so with requestProfileScope the scope becomes
                // "profile alexa:all"; "alexa:all" has no escapes and stays unchanged.
                String defaultScope = this.decodeUrl("alexa:all");
                String scope = defaultScope;
                if (AppConfig.requestProfileScope) {
                    scope = this.decodeUrl("profile+alexa:all");
                }

                // The scope_data query value is already percent-encoded, and profile.name and
                // profile.dsn are inserted into it as they are; redirect_uri is left open for the
                // decoded profile URL.
                String url = UrlConfig.getSignInUrl() + "?client_id=" + this.profile.client_id + "&scope=" + scope + "&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22" + this.profile.name + "%22,%22productInstanceAttributes%22" + "%3A%7B%22deviceSerialNumber%22%3A%22" + this.profile.dsn + "%22%7D" + "%7D%7D&response_type=code&redirect_uri=";

                String redirectUri;
                try {
                    // profile.url is stored encoded and is appended decoded. If decoding throws,
                    // the URL ends with an empty redirect_uri.
                    redirectUri = URLDecoder.decode(this.profile.url, "UTF-8");
                    url = url + redirectUri;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                LogHelper.AppLogger.log("AMAZON-ALEXA", "FragAmazonAlexaLogin url:  " + url);

                this.webView.loadUrl(url);
            }
        }

    }

    /**
     * Returns the input unchanged if decoding throws, so callers always receive a usable string.
     */
    String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void onAuthCodeReceived(String code) {
        LogHelper.AppLogger.log("AMAZON-ALEXA", "FragAmazonAlexaLogin setCode code received");

        // When the fragment is detached there is no activity for the cast or for FragmentSwitcher,
        // so the code is dropped.
        if (this.getActivity() == null) {
            return;
        }
        // The code is wrapped in an AlexaAuthCode and passed on with the profile and device info;
        // this fragment does nothing else with it.
        this.authCode = new AlexaAuthCode();
        this.authCode.code = code;
        FragAmazonAlexaLoginFailed failed = new FragAmazonAlexaLoginFailed();
        failed.setDataInfo(this.deviceInfo);
        failed.setAuthCode(this.authCode);
        failed.setProfileInfo(this.profile);
        failed.setFromSetup(this.isFromLinkDevice());
        if (this.isFromLinkDevice()) {
            ((LinkDeviceAddActivity)this.getActivity()).replaceFragment(failed, true);
        } else if (this.isFromEasyLink()) {
            FragmentSwitcher.replaceFragment(this.getActivity(), this.deviceInfo.frameId, failed, false);
        } else {
            FragmentSwitcher.replaceFragment(this.getActivity(), this.deviceInfo.frameId, failed, false);
        }

    }

    protected void goBack() {
        FragmentSwitcher.popBackStack(this.getActivity());
    }

    private void setLoadingVisible(boolean visible) {
        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden overlay takes no layout space.
        this.loadingLayout.setVisibility(visible ? 0 : 8);
    }

    @Override
    public void applyTheme() {
        this.applyThemeColors();
    }

    private void applyThemeColors() {
        if (this.headerView != null) {
            this.headerView.setBackgroundColor(ThemeColors.colorHeaderBg);
        }

        if (this.titleText != null) {
            this.titleText.setTextColor(ThemeColors.colorIcon);
        }

        this.rootView.setBackgroundColor(ThemeColors.colorContentBg);
        // The back icon is tinted with a state list pairing colorSubText and colorGray.
        Drawable backIcon = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        backIcon = SkinStrings.wrapDrawable(backIcon);
        backIcon = SkinStrings.tintDrawable(backIcon, SkinStrings.createColorStateList(ThemeColors.colorSubText, ThemeColors.colorGray));
        if (this.prevButton != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set to the
            // intrinsic size or the icon would not be drawn.
            backIcon.setBounds(0, 0, backIcon.getIntrinsicWidth(), backIcon.getIntrinsicHeight());
            this.prevButton.setCompoundDrawables(backIcon, null, null, null);
        }

    }

    final class AlexaLoginWebClient extends WebViewClient {
        /**
         * A redirect URL containing this substring means the user refused access;
         * shouldOverrideUrlLoading then leaves the page.
         */
        String accessDeniedParam = "&error=access_denied";
        String codeParam = "code";
        String scopeParam = "scope";
        /**
         * Not read or written by any code in this class.
         */
        boolean handledFlag = false;

        AlexaLoginWebClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogHelper.AppLogger.log("AMAZON-ALEXA", "onPageStarted");

            // Each new page start hides the retry text shown by onReceivedError, including the
            // reload started by that text.
            FragAmazonAlexaLogin.this.refreshText.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
            // The first page start shows the loading view; later ones allow hiding it once finished
            if (!FragAmazonAlexaLogin.this.loadingShown) {
                FragAmazonAlexaLogin.this.loadingShown = true;
                FragAmazonAlexaLogin.this.setLoadingVisible(true);
            } else {
                FragAmazonAlexaLogin.this.loadingNeedsHide = true;
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogHelper.AppLogger.log("AMAZON-ALEXA", "onPageFinished");

            // Once loadingNeedsHide is true it stays true until initViews resets it, so every
            // later finished page hides the overlay.
            if (FragAmazonAlexaLogin.this.loadingNeedsHide) {
                FragAmazonAlexaLogin.this.setLoadingVisible(false);
            }

            LogHelper.AppLogger.log("AMAZON-ALEXA", "onPageFinished   " + url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only this deprecated four-argument callback is overridden; any failure hides the
            // overlay and offers the refresh text, whose click calls loadAuthPage.
            LogHelper.AppLogger.log("AMAZON-ALEXA", "onReceivedError：" + errorCode + ", description: " + description + ", failingUrl : " + failingUrl);
            FragAmazonAlexaLogin.this.setLoadingVisible(false);
            FragAmazonAlexaLogin.this.refreshText.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The logged URL has its query cleared, so the authorization code is not written to
            // the log.
            LogHelper.AppLogger.log("AMAZON-ALEXA", "shouldOverrideUrlLoading: " + Uri.parse(url).buildUpon().clearQuery().build());

            // Intercept the OAuth redirect that carries the authorization code
            String code;
            // A cheap substring check comes first; for example "cb?code=ABC&scope=x" passes, and
            // the loop below then reads "ABC" from the real query parameter.
            if (url.contains(this.codeParam + "=") && url.contains("&" + this.scopeParam + "=")) {
                Uri uri = Uri.parse(url);
                Iterator iterator = uri.getQueryParameterNames().iterator();

                // If the substrings match but no parameter is named exactly "code" (for example
                // "authcode="), the loop ends and the load falls through to the default handling.
                while(iterator.hasNext()) {
                    String name = (String)iterator.next();
                    if (name.equals(this.codeParam)) {
                        code = uri.getQueryParameter(this.codeParam);
                        FragAmazonAlexaLogin.this.onAuthCodeReceived(code);
                        // Returning true stops the WebView from loading the redirect target, since
                        // the code has already been consumed.
                        return true;
                    }
                }
            } else if (url.contains(this.accessDeniedParam)) {
                // Access denied leaves the login screen by popping the back stack and cancels the
                // load.
                FragAmazonAlexaLogin.this.goBack();
                return true;
            }

            // Any other URL is handled by the default client behavior and loads normally in the
            // WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
