/*
 * Prepares a WebView for the login page and reports the sign-in outcome through a LoginCallback.
 * setupWebView enables JavaScript, DOM storage and zoom. It then installs a chrome client that
 * drives a progress bar and a view client that watches each navigation. When a redirect carrying a
 * code arrives, the view client stores the code in TidalManager, passes it to the callback, lets
 * the page load and sets a flag, so that the next finished page is reported once. An access-denied
 * redirect is blocked and reported, and load errors are forwarded.
 */
package com.zentalia.lpmstidal.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.callback.LoginCallback;
import com.zentalia.lpmstidal.utils.TidalUrls;

import java.util.Set;

public class TidalLoginWebView {


    /**
     * A null WebView is reported through onError, and nothing is configured.
     */
    public static void setupWebView(Context context, WebView webView,
                                    ProgressBar pb, LoginCallback callback) {
        if (webView == null) {
            if (callback != null) {
                callback.onError(new Exception("WebView is null"));
            }
            return;
        }

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();

        // 设置 WebView 客户端
        webView.setWebViewClient(new LoginWebViewClient(context,callback));

        // 设置 WebChrome 客户端（处理进度条）
        webView.setWebChromeClient(new ProgressWebChromeClient(pb));
    }

    /**
     * Hides the bar at 100 and otherwise shows it with the current value, so a new load after
     * completion makes the bar visible again.
     */
    public static final class ProgressWebChromeClient extends WebChromeClient {
        private final ProgressBar progressBar;

        ProgressWebChromeClient(ProgressBar bar) {
            progressBar = bar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Watches navigation for the login redirect and reports the code or an access denial to the
     * callback, and tells it when the page that the code's redirect loads has finished, or when a
     * page failed to load.
     */
    private static final class LoginWebViewClient extends WebViewClient {
        String codeKey = "code";
        String scopeKey = "scope";
        private LoginCallback callback;
        private Context context;


        LoginWebViewClient(Context context, LoginCallback callback) {
            this.callback = callback;
            this.context = context;
        }


        /**
         * Set when the code redirect is seen and cleared by the next onPageFinished, so the
         * callback's onPageFinished fires once per redirect rather than for every page.
         */
        boolean redirectHandled = false;

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Only the part before '?' is logged, which keeps the query, holding the code on the
            // redirect, out of the log.
            LogDelegate.info("LPMSTidal", "onPageStarted === " + url.split("\\?")[0]);
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            LogDelegate.info("LPMSTidal", "onPageFinished === " + url.split("\\?")[0]);
            super.onPageFinished(webView, url);
            if (callback != null && redirectHandled) {
                redirectHandled = false;
                callback.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Reported for every failed load, not only the login page, with the code and
            // description joined by a space.
            LogDelegate.info("LPMSTidal", "onReceivedError === " + errorCode + description + "   failingUrl === " + failingUrl.split("\\?")[0]);
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (callback != null) {
                callback.onReceivedError(new Exception(errorCode + " " + description));
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogDelegate.info("LPMSTidal", "shouldOverrideUrlLoading === " + url.split("\\?")[0]);
            // The match needs the redirect URI directly followed by ?code=, so the code must be
            // the first query parameter. The loop then picks that parameter out of the parsed URI.
            if (url.contains(TidalUrls.redirectUri + "?" + codeKey + "=")) {
                Uri uri = Uri.parse(url);
                Set<String> strings = uri.getQueryParameterNames();
                for (String s : strings) {
                    if (s.equals(codeKey)) {
                        String code = uri.getQueryParameter(codeKey);
                        Log.e("webview", "code received");
                        TidalManager.getInstance().setClientId(code);
                        redirectHandled = true;
                        if (callback != null) {
                            callback.onTokenReceived(code);
                        }
                        // The redirect loads on, so its page finish asks the speaker with the code.
                        return false;

                    }
                }
            } else if (url.contains("error_description=Access+not+permitted.&error=access_denied")) {
                // Reached only on this exact substring, where the description must come before
                // error and use + for spaces. Returning true keeps the WebView from loading the
                // denial page.
                if (callback != null) {
                    callback.onAccessDenied();
                }
                return true;
            }
            // Any other URL falls back to the default, which lets the WebView load it.
            return super.shouldOverrideUrlLoading(view, url);


        }
    }
}
