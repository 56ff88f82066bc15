package com.jaltalor.platform.sdk.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltalor.platform.JaltalorPlatform;
import com.jaltalor.platform.sdk.config.JaltalorSetting;

/**
 * Signs the user in to the service: shows the service's authorize page and, when it redirects to
 * REDIRECT_URI with an access_token, stores the token and finishes with RESULT_OK. Going back
 * finishes with RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

    public static final String REDIRECT_URI = "jaltalor://auth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        setContentView(webView);
        webView.loadUrl(buildAuthorizeUrl());
    }

    private String buildAuthorizeUrl() {
        return Uri.parse(JaltalorSetting.getBaseUrl() + "/oauth2/authorize").buildUpon()
                .appendQueryParameter("client_id", String.valueOf(JaltalorPlatform.getAppKey()))
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "token")
                .build().toString();
    }

    /**
     * The token may come in the query or in the fragment of the redirect.
     */
    private boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(REDIRECT_URI)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("access_token");
        if (TextUtils.isEmpty(token) && uri.getFragment() != null) {
            token = Uri.parse("?" + uri.getFragment()).getQueryParameter("access_token");
        }
        if (!TextUtils.isEmpty(token)) {
            JaltalorPlatform.saveAccessToken(this, token);
            setResult(RESULT_OK);
        }
        finish();
        return true;
    }
}
