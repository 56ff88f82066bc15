/*
 * Shows a web page in a WebView with JavaScript enabled and a bridge object exposed as
 * "AlexaSplashScreen", through which the page either skips Alexa or proceeds to login. All setup
 * runs only on the first onCreateView, and the page URL is built from profileInfo, so
 * setProfileInfo must be called before the view is created or nothing is loaded. A loading overlay
 * with a looping frame animation is shown while progress is below 100 and hidden at 100 or when
 * the page finishes. Skipping closes or moves on depending on fromSetup and the host activity;
 * proceeding opens FragAmazonAlexaLogin with the profile and dataInfo. Bridge methods are called
 * off the UI thread, so the fragment work they trigger is posted through runOnUiThread.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.annotation.SuppressLint;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.action.log.AppLogger;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;

import config.AppConfig;

public class FragAlexaSplash extends FragAmazonBase {
    /**
     * Gives client_id, name and dsn for the URL; login only opens when name, client_id,
     * client_secert and url are all non-empty.
     */
    private AlexaProfileInfo profileInfo;
    View header;
    /**
     * Passed to the login page; its frameId picks the container, so it must be set before the page
     * calls setUpAlexa.
     */
    DataInfo dataInfo = null;
    private boolean fromSetup = false;
    private WebView webView;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingImage = null;
    private TextView loadingText = null;
    Button prevButton, nextButton;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    public boolean getFromSetup() {
        return fromSetup;
    }

    public void setProfileInfo(AlexaProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the existing view is returned with its WebView and loaded page intact, so
        // setters called after the first creation do not change what is shown.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_login, null);
            initViews();
            bindListeners();
            setupContent();
        }
        return rootView;
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void initViews() {
        header = rootView.findViewById(R.id.id_header);
        // Hidden at first and shown only when the request-based onReceivedError reports an error.
        header.setVisibility(View.GONE);
        loadingLayout = rootView.findViewById(R.id.vlayout);
        loadingImage = rootView.findViewById(R.id.iv_loading);
        loadingText = rootView.findViewById(R.id.txt_loading);

        prevButton = rootView.findViewById(R.id.veasy_link_prev);
        nextButton = rootView.findViewById(R.id.veasy_link_next);

        if (nextButton != null) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            nextButton.setVisibility(View.INVISIBLE);
        }

        loadingText.setText(SkinStrings.getString("content_Please_wait"));

        // 实例化loading的动画图片资源
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
        // Not one-shot, so the frames loop until the overlay is hidden.
        loadingAnimation.setOneShot(false);
        // 重要的一步，运行动画
        loadingAnimation.start();

        webView = rootView.findViewById(R.id.id_webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Page scripts reach JsBridge under this name, calling skipAlexa or setUpAlexa; the bridge
        // keeps the activity returned at this moment.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "AlexaSplashScreen");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // For example progress 40 shows the overlay and 100 hides it; onPageFinished hides
                // it as well.
                if (newProgress == 100) {
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                header.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLogger.logDebug("AMAZON-ALEXA", "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLogger.logDebug("AMAZON-ALEXA", "onPageFinished");
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null) {
                    AppLogger.logDebug("AMAZON-ALEXA", "shouldOverrideUrlLoading " + request.getUrl());
                }

                // The superclass returns false, so the WebView loads the URL itself; this override
                // only adds logging.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.logDebug("AMAZON-ALEXA", "onReceivedError " + errorCode + description + failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the request, so a page with a certificate error
                // does not load; this override only adds logging.
                super.onReceivedSslError(view, handler, error);
                AppLogger.logDebug("AMAZON-ALEXA", "onReceivedSslError " + error);
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                AppLogger.logDebug("AMAZON-ALEXA", "onReceivedSslError " + errorResponse);
            }
        });

        // Without a profile no URL is loaded and the WebView stays empty.
        if (profileInfo != null) {
            String url = buildLoginUrl(profileInfo);
            webView.loadUrl(url);
            AppLogger.logDebug("AMAZON-ALEXA", "loadUrl " + url);
        } else {
            return;
        }
    }

    @Override
    public void bindListeners() {

        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null)
                        return;
                    Activity activity = getActivity();
                    // Back depends on the host: LinkDeviceAddActivity finishes,
                    // MusicContentPagersActivity shows home when alexaSetupEnabled and then shows
                    // browse in either case, and any other host does nothing.
                    if (activity instanceof LinkDeviceAddActivity) {
                        getActivity().finish();
                    } else if (activity instanceof MusicContentPagersActivity) {
                        if (AppConfig.alexaSetupEnabled) {
                            ((MusicContentPagersActivity) activity).showHome(true);
                        }
                        ((MusicContentPagersActivity) activity).showBrowse(true);
                    }
                }
            });
        }

    }

    public void setupContent() {
        // All setup happens in initViews, so nothing is left to do here.
        noOp();
    }

    /**
     * Appends client_id, then a percent-encoded scope_data value with profile.name placed as
     * productID and profile.dsn as deviceSerialNumber; both values are inserted as given.
     */
    private String buildLoginUrl(AlexaProfileInfo profile) {
        String url = UrlConfig.getAlexaSplashUrl() +
                "?client_id=" + profile.client_id +
                "&scope_data=%7B%22alexa:all%22:%7B%22productID%22%3A%22" + profile.name + "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22" + profile.dsn + "%22%7D%7D%7D";
        return url;
    }

    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void skipAlexa(String params) {
            closeAfterSkip();
        }

        @JavascriptInterface
        public void setUpAlexa(String params) {
            openAlexaLogin();
        }

        /**
         * In setup, a LinkDeviceAddActivity host finishes when networkAvailable is set and
         * otherwise moves to FragDirectSwitchNetwork_Android_O, while other hosts do nothing.
         * Outside setup, MusicContentPagersActivity shows browse and any other host finishes.
         */
        private void closeAfterSkip() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getFromSetup()) {
                        if (getActivity() instanceof LinkDeviceAddActivity) {
                            if (WAApplication.instance.networkAvailable) {
                                getActivity().finish();
                            } else {
                                FragDirectSwitchNetwork_Android_O fragment = new FragDirectSwitchNetwork_Android_O();
                                ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragment, false);

                            }

                        }
                    } else {
                        Activity activity = getActivity();
                        if (activity instanceof MusicContentPagersActivity) {
                            ((MusicContentPagersActivity) activity).showBrowse(true);
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            });
        }

        private void openAlexaLogin() {
            // Copied to a local so the posted runnable uses the same profile that passed the
            // checks.
            AlexaProfileInfo profile = profileInfo;
            if (profile == null) {
                return;
            }

            // client_secert and url are not used here but still gate the login; if any of the four
            // is empty a timeout toast is shown instead.
            if (!TextUtils.isEmpty(profile.name) && !TextUtils.isEmpty(profile.client_id) && !TextUtils.isEmpty(profile.client_secert) && !TextUtils.isEmpty(profile.url)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragAmazonAlexaLogin fragment = new FragAmazonAlexaLogin();
                        fragment.setProfile(profile);
                        fragment.setDeviceInfo(dataInfo);
                        fragment.setFromLinkDevice(getFromSetup());
                        // dataInfo.frameId picks the container, and the setup flag is passed on
                        // through setFromLinkDevice.
                        FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, fragment, true);
                    }
                });

            } else {
                Toast.makeText(getActivity(), SkinStrings.getString("alexa_Time_out__please_retry"), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Only the back key inside LinkDeviceAddActivity does anything here, finishing the activity;
     * every other key or host is just logged.
     */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        AppLogger.logInfo("AMAZON-ALEXA", "onKeyDown ");
        Activity activity = getActivity();
        if (activity == null)
            return;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && activity instanceof LinkDeviceAddActivity) {
            getActivity().finish();
            return;
        }

    }

    private void noOp() {

    }
}
