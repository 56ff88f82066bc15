/*
 * Shows a hosted splash web page before sign-in, reusing the sign-in layout with its header
 * hidden. The page URL is built from the AlexaProfileInfo set beforehand. The page calls back
 * through a JavaScript object registered as AlexaSplashScreen: its skip call ends the flow, and
 * its set-up call opens AlexaSignInFragment with the same profile once the profile's name,
 * client_id, client_secert and url are all non-empty. JavaScript interface methods run on a
 * WebView background thread, so the fragment changes are posted to the activity's UI thread.
 */
package com.zentalia.alexa;

import android.annotation.SuppressLint;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.printer.LogPrinter;
import com.galsaza.model.amazon.AlexaProfileInfo;

public class AlexaSplashFragment extends BaseAlexaFragment {
    private AlexaProfileInfo profileInfo;
    private Button prevButton;
    private Button nextButton;
    private WebView webView;
    private View headerView;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingIcon = null;
    private TextView loadingText = null;

    public void setProfileInfo(AlexaProfileInfo info) {
        profileInfo = info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_amazon_login, null);
            headerView = rootView.findViewById(R.id.id_header);
            // The header stays hidden unless a load error is reported, in which case the error
            // callback below shows it again.
            headerView.setVisibility(View.GONE);
            loadingLayout = rootView.findViewById(R.id.vlayout);
            loadingIcon = rootView.findViewById(R.id.iv_loading);
            loadingText = rootView.findViewById(R.id.txt_loading);
            prevButton = rootView.findViewById(R.id.veasy_link_prev);
            nextButton = rootView.findViewById(R.id.veasy_link_next);
            webView = rootView.findViewById(R.id.id_webView);
            LPFontUtils.getInstance().applyTextStyle(loadingText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
            if (nextButton != null) {
                nextButton.setVisibility(View.INVISIBLE);
            }
            if(prevButton != null) {
                prevButton.setOnClickListener(v -> onPrevClicked(v));
            }
            loadSplashPage();
        }
        return rootView;
    }

    // The back button does nothing on the splash page.
    private static void onPrevClicked(View v) {
    }

    @SuppressLint("JavascriptInterface")
    private void loadSplashPage() {
        if (webView == null) {
            return;
        }


        loadingText.setText(SkinStrings.getString("content_Please_wait"));
        // The loading animation loops until the progress callback hides its layout at 100.
        AnimationDrawable ad = (AnimationDrawable) loadingIcon.getBackground();
        ad.setOneShot(false);
        ad.start();

        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page reaches the bridge object's @JavascriptInterface methods by the name
        // AlexaSplashScreen.
        webView.addJavascriptInterface(new SplashJsBridge(getActivity()), "AlexaSplashScreen");
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // This client is the one in effect when loading starts. This onReceivedError variant is
        // called for every failed resource, including images and frames, not only the main page,
        // and any such failure shows the header.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                headerView.setVisibility(View.VISIBLE);
            }
        });

        // The WebView is set up even when profileInfo is null, but then nothing is loaded.
        if (null == profileInfo) {
            return;
        }
        String url = buildSplashUrl(profileInfo);
        LogPrinter.print("AMAZON-ALEXA", "AlexaSplashFragment alexaSplashScreenUrl:  " + url);
        webView.loadUrl(url);
    }

    /**
     * Unlike the sign-in URL, this one carries only client_id and scope_data, with no scope or
     * redirect_uri.
     */
    private String buildSplashUrl(AlexaProfileInfo info) {
        return UrlConfig.getAlexaSplashUrl() + "?client_id=" + info.client_id +
                "&scope_data=%7B%22alexa:all%22:%7B%22productID%22%3A%22" + info.name +
                "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22" + info.dsn + "%22%7D%7D%7D";
    }

    public class SplashJsBridge {
        Context hostContext;

        SplashJsBridge(Context context) {
            hostContext = context;
        }

        @JavascriptInterface
        public void skipAlexa(String intent) {
            skipOnUiThread();
        }

        @JavascriptInterface
        public void setUpAlexa(String intent) {
            startSetUpFlow();
        }

        private void skipOnUiThread() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishAlexaFlow();
                }
            });
        }

        private void startSetUpFlow() {
            // The page can call the bridge after the fragment is detached. A null or other host
            // ends the call here.
            if (getActivity() == null || !(getActivity() instanceof AlexaActivity)) {
                return;
            }
            AlexaProfileInfo info = profileInfo;
            if (null == info) {
                return;
            }
            // TextUtils.isEmpty is true for null as well as "". If any of the four fields is
            // missing, the page gets the retry message and sign-in is not opened.
            if (TextUtils.isEmpty(info.name) ||
                    TextUtils.isEmpty(info.client_id) ||
                    TextUtils.isEmpty(info.client_secert) ||
                    TextUtils.isEmpty(info.url)
            ) {
                Toast.makeText(getActivity(), SkinStrings.getString("alexa_Time_out__please_retry"), Toast.LENGTH_SHORT).show();
            } else {
                // Opening the next fragment is posted to the UI thread, because this method runs
                // on the WebView's bridge thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openSignIn(info);
                    }
                });
            }
        }
    }

    private void openSignIn(AlexaProfileInfo info) {
        AlexaSignInFragment fragment = new AlexaSignInFragment();
        fragment.setProfileInfo(info);
        // The sign-in step is added with the same profile passed to the splash page.
        addFragment(fragment, true);
    }
}
