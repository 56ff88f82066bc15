/*
 * Hosts a web sign-in page and turns its finish into a cached, logged-in account. The caller sets
 * the login URL before loadData runs, because the first load, the refresh button and every failed
 * or empty login response all load that stored URL. loadData wipes cookies and webview storage,
 * then hands a LoginCallback to the shared login web view setup. Each finished page asks the host
 * callback for the account, whose answer either decrypts and stores the token and swaps in the
 * home page, or reloads the sign-in page. onDestroy detaches and destroys the web view.
 */
package com.zentalia.lpmstidalui.page;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zentalia.callback.AccountCallback;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmstidal.account.TidalAccountManager;
import com.zentalia.lpmstidal.account.TidalLoginWebView;
import com.zentalia.lpmstidal.callback.LoginCallback;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.lpmstidalui.R;

import java.io.File;

/**
 * Login page hosting the web sign-in. Once the code's redirect loads it asks the host for the
 * account's user info. A non-empty token means the user is logged in: the token is decrypted,
 * cached, and the home page replaces this one. Otherwise the login URL is loaded again.
 */
public class FragTidalLogin extends FragTidalBase {

    private ImageView backButton;
    private ImageView refreshButton;
    private LinearLayout webContainer;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Set through setLoginUrl and reused as is for each load; if it was never set, it stays null.
     */
    private String loginUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_new_tidal_login;
    }

    @Override
    protected void initViews() {
        webContainer = rootView.findViewById(R.id.tidal_web_continer);
        backButton = rootView.findViewById(R.id.back);
        refreshButton = rootView.findViewById(R.id.refresh);
        progressBar = rootView.findViewById(R.id.wv_pb);
        webView = rootView.findViewById(R.id.id_webView);
    }

    @Override
    protected void bindListeners() {
        // Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the parent fragment's tab through the host callback; with no host
                // callback registered, the button does nothing.
                if (PlaylistContext.callback != null) PlaylistContext.callback.switchToTab(parentFragment);
            }
        });
        // Refresh button
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(loginUrl);
            }
        });
    }

    @Override
    protected void loadData() {
        // This view's own cache is cleared first, then clearWebCache removes cookies and webview
        // files, so the sign-in page starts without stored cookies or cached content from an
        // earlier session.
        webView.clearCache(true);
        clearWebCache();
        TidalLoginWebView.setupWebView(getActivity(), webView, progressBar, new LoginCallback() {
            @Override
            public void onLoadResourceFinished() {

            }

            @Override
            public void onPageFinished(String url) {
                // Get current user info
                if (PlaylistContext.callback != null) {
                    // This runs once the redirect with the code has loaded. Without a host
                    // callback, finishing that page does nothing.
                    PlaylistContext.callback.navigateToLoginWithCallback(parentFragment, TidalManager.getInstance().getAccount(), new AccountCallback() {
                        @Override
                        public void onSuccess(final String data, String md5Key) {
                            // A null result and an empty access token both take the else branch,
                            // which reloads the login page.
                            TidalUserInfo tidalUserInfo = GsonUtils.fromJson(data, TidalUserInfo.class);
                            if (tidalUserInfo != null && !TextUtils.isEmpty(tidalUserInfo.getAccess_token())) {
                                // Decode data
                                String accessToken = tidalUserInfo.getAccess_token();
                                // The key is the first 16 characters of md5Key, so md5Key must
                                // hold at least 16 characters or substring throws
                                // StringIndexOutOfBoundsException.
                                String decryptAccessToken = CipherUtils.decrypt(accessToken, md5Key.substring(0, 16), getContext());
                                // The decrypted token replaces the encrypted one in the same
                                // object, so refreshUserInfo stores the plain token.
                                tidalUserInfo.setAccess_token(decryptAccessToken);
                                // Cache the user info
                                TidalAccountManager.refreshUserInfo(tidalUserInfo);
                                // Logged in, go to the home page
                                FragTidalHome fragTidalHome = new FragTidalHome();
                                FragmentNavigator.replaceChildFragment(parentFragment, fragTidalHome, false);
                            } else {
                                // Failed to get user info, reload the web page
                                webView.loadUrl(loginUrl);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // Any failure reported by the host prints the trace, shows a
                            // login-failed toast and restarts the sign-in page so the user can try
                            // again.
                            e.printStackTrace();
                            CipherUtils.showToast(getContext(), PlaylistContext.getStringById(R.string.new_tidal_Login_failed));
                            // Login failed, reload the web page
                            webView.loadUrl(loginUrl);
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(Exception e) {
                // Load errors are only printed; the page stays as it is until the user presses
                // refresh.
                e.printStackTrace();
            }
        });
        // The first load comes after setupWebView, so the callback is in place before the first
        // page finishes.
        webView.loadUrl(loginUrl);
    }

    public void setLoginUrl(String loginUrl) {
        CipherUtils.logLong("LPMSTidalUI", "login url = " + loginUrl);
        this.loginUrl = loginUrl;
    }

    @Override
    public void onDestroy() {
        // The null checks cover onDestroy running before initViews assigned the views; the web
        // view leaves its container before it is destroyed.
        if (webContainer != null && webView != null) {
            webContainer.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    private void clearWebCache() {
        try {
            // removeAllCookies exists from API 21; older versions use CookieSyncManager, which is
            // created before CookieManager is used and synced so the removal is written out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            } else {
                CookieSyncManager.createInstance(getContext());
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
            // A throwaway WebView is used only for clearCache(true), which clears the app's shared
            // webview cache, and is destroyed right after.
            WebView webView = new WebView(getContext());
            webView.clearCache(true);
            webView.destroy();
            // app_webview sits beside the cache directory in the app's data directory; using the
            // current time as the cutoff selects every file last modified before this moment.
            deleteFilesBefore(new File(getContext().getCacheDir().getParent() + "/app_webview"), System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first, so a subdirectory's children are deleted before the subdirectory
     * itself is tested. Returns the number of files and directories deleted, or 0 for a null or
     * non-directory argument.
     */
    private int deleteFilesBefore(File directory, long time) {
        int ret = 0;
        if (directory != null && directory.isDirectory()) {
            try {
                // listFiles gives null for an unreadable directory; the loop then throws, and the
                // catch returns the count gathered so far.
                File[] files = directory.listFiles();
                for (File f :
                        files) {
                    if (f.isDirectory()) {
                        ret += deleteFilesBefore(f, time);
                    }
                    if (f.lastModified() < time) {
                        if (f.delete()) {
                            ret++;
                        }
                   }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
