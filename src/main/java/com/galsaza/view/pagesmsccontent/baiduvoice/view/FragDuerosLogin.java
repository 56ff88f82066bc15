/*
 * Runs the in-app web sign-in step of the DuerOS account flow: a WebView loads an OAuth authorize
 * page built from the bound account's client id and redirect uri, and the authorization code that
 * comes back is handed to FragDuerosLoginRequest. Callers set the data and bind info before the
 * fragment is shown. onCreateView sets up the WebView, and the first onResume posts a message to
 * the handler. The handler either builds and loads the URL or, when there is no bind info,
 * replaces this page with FragDuerosLoginFailed. The loadShown and reloading flags, shared with
 * PageClient, decide when the loading overlay hides.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosAccount;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class FragDuerosLogin extends FragDuerosBase {
    private RelativeLayout loadingLayout = null;
    private ImageView loadingIcon = null;
    private TextView loadingText = null;

    WebSettings webSettings = null;

    private DuerosDataInfo dataInfo2 = null;
    DuerosAccount authInfo = null;
    DuerosLoginInfo loginInfo2 = null;
    private WebView webView;

    /**
     * Watches WebView navigation: it drives the loading overlay and catches the redirect that
     * carries the authorization code, so the WebView never loads that redirect.
     */
    final class PageClient extends WebViewClient {
        String queryParamName = "code";
        boolean handled = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // startLogin sets loadShown before the first page loads, so normally this goes
            // straight to marking reloading; the overlay is shown here only if a page starts while
            // loadShown is still false.
            if (!loadShown) {
                loadShown = true;
                setLoadingVisible(true);
            } else {
                reloading = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Nothing hides the overlay until a page start has set reloading; after that, each
            // finished page hides it.
            if (reloading) {
                setLoadingVisible(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            AppLogger.log("MUZO-UI", "Dueros onReceivedError:");
            // A failed load only hides the overlay and logs; the fragment stays on the WebView
            // without navigating away.
            setLoadingVisible(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.log("DUEROS_TAG", "shouldOverrideUrlLoading url: " + url);
            // The quick check needs code to be the first query parameter: for
            // "cb?code=abc&state=x" it matches and submitCode receives "abc", while
            // "cb?state=x&code=abc" falls through to normal loading.
            if (url.contains("?" + queryParamName + "=")) {
                Uri uri = Uri.parse(url);

                Set<String> paramNames = uri.getQueryParameterNames();
                for (String paramName : paramNames) {
                    if (paramName.equals(queryParamName)) {
                        String queryParamValue = uri.getQueryParameter(queryParamName);
                        submitCode(queryParamValue);
                        // Returning true stops the WebView from loading the redirect target, since
                        // this page is replaced instead.
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void setDataInfo(DuerosDataInfo infoData) {
        dataInfo2 = infoData;
    }


    @Override
    public void setBindInfo(DuerosAccount bindInfo) {
        authInfo = bindInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login, container, false);
        initViews();
        bindListeners();
        bindData();
        return rootView;
    }

    /**
     * Makes startLogin run on the first onResume only, so coming back to this fragment does not
     * reload the authorize page.
     */
    private boolean firstResume = true;
    public boolean reloading = false;
    public boolean loadShown = false;

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            startLogin();
            firstResume = false;
        }
    }

    /**
     * Needs dataInfo2 with a deviceItem, otherwise nothing loads. The URL work is passed to the
     * handler as message 1 rather than run inline.
     */
    private synchronized void startLogin() {
        if (dataInfo2 == null || dataInfo2.deviceItem == null) {
            return;
        }

        loadShown = true;
        setLoadingVisible(true);
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    /**
     * Created with the Looper of the thread that constructs the fragment. Message 1 either opens
     * the failed page when no bind info was set, or builds and loads the authorize URL.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (authInfo == null) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    FragDuerosLoginFailed fm = new FragDuerosLoginFailed();
                    fm.setDataInfo(dataInfo2);
                    fm.setBindInfo((DuerosAccount) null);
                    fm.setLoginInfo((DuerosLoginInfo) null);
                    // fromAddr picks the host: 1 uses LinkDeviceAddActivity's own replaceFragment,
                    // 0 and 2 use FragmentSwitcher with frameId, and any other value leaves this
                    // page showing.
                    if (dataInfo2.fromAddr == 1) {//easylink
                        ((LinkDeviceAddActivity) getActivity()).replaceFragment(fm, true);
                    } else if (dataInfo2.fromAddr == 2) {
                        FragmentSwitcher.replaceFragment(getActivity(), dataInfo2.frameId, fm, false);
                    } else if (dataInfo2.fromAddr == 0) {
                        FragmentSwitcher.replaceFragment(getActivity(), dataInfo2.frameId, fm, false);
                    }
                    return;
                }

                //组装页面要访问的URL
                StringBuffer requestUrl = new StringBuffer(DuerosAccountApi.getOAuthUrl() + "authorize?");
                requestUrl.append("client_id=").append(authInfo.clientId)
                        .append("&display=mobile&scope=basic")
                        .append("&response_type=code")
                        .append("&redirect_uri=");
                try {
                    // If the encoding throws, the exception is only printed and the URL is loaded
                    // with an empty redirect_uri value.
                    requestUrl.append(URLEncoder.encode(authInfo.redirectUri, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                AppLogger.log("MUZO-UI", "Dueros Login url:  " + requestUrl.toString());
                webView.loadUrl(requestUrl.toString());

            } else if (msg.what == 0){

            }
        }
    };

    @Override
    public void initViews() {
        webView = rootView.findViewById(R.id.id_webView);

        loadingLayout = rootView.findViewById(R.id.vlayout);
        loadingIcon = rootView.findViewById(R.id.iv_loading);
        loadingText = rootView.findViewById(R.id.txt_loading);
        titleView = rootView.findViewById(R.id.vtitle);
        backButton = rootView.findViewById(R.id.vback);

        loadingText.setText(SkinStrings.getString("adddevice_Please_wait"));

        // The loading icon's background must be an AnimationDrawable or this cast throws;
        // setOneShot(false) makes it loop continuously.
        AnimationDrawable anim = (AnimationDrawable) loadingIcon.getBackground();
        anim.setOneShot(false);
        anim.start();

        // Resets the overlay flags each time the view is built, before the first onResume calls
        // startLogin.
        reloading = false;
        loadShown = false;

        initPageView(rootView);

        backButton.setVisibility(View.VISIBLE);

        if (titleView != null) {
            SkinViews.setText(titleView, SkinStrings.getString("dueros_login"), 0);
        }

        webSettings = webView.getSettings();
        // 如果访问的页面中有Javascript，则webView必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        // 开启DOM storage API功能
        webSettings.setDomStorageEnabled(true);


        // 清除cookie
        CookieSyncManager.createInstance(getContext());
        // removeAllCookie empties the app-wide WebView cookie store, so the authorize page starts
        // without an earlier sign-in session; other WebViews in the app lose their cookies too.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true);
        // 是否支持缩放
        webSettings.setSupportZoom(true);
        // 内置缩放机制的开启；
        webSettings.setBuiltInZoomControls(true);
        // Set here in onCreateView, before onResume leads to loadUrl, so the code redirect is
        // already intercepted on the first load.
        webView.setWebViewClient(new PageClient());
    }

    Button backButton;
    TextView titleView;

    @Override
    public void bindListeners() {
        // 返回按钮
        backButton.setOnClickListener(v -> {
            // Does nothing before data info is set or once the fragment has no activity.
            if (getActivity() == null || dataInfo2 == null) {
                return;
            }
            // From the easylink host (fromAddr 1) the back stack is popped; every other source
            // shows FragDuerosReadyInfo in frameId.
            if (dataInfo2.fromAddr == 1) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                FragDuerosReadyInfo fm = new FragDuerosReadyInfo();
                fm.setDataInfo(dataInfo2);
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo2.frameId, fm, false);
            }
        });
    }

    private void setLoadingVisible(boolean visible) {
        loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reuses loginInfo2 if it exists, so only its code changes; data, bind and login info then go
     * to FragDuerosLoginRequest, which trades the code for tokens.
     */
    private void submitCode(String code) {
        AppLogger.log("DUEROS_TAG", "FragDuerosLogin setCode code: " + code);
        if (loginInfo2 == null)
            loginInfo2 = new DuerosLoginInfo();
        loginInfo2.code = code;
        FragDuerosLoginRequest fm = new FragDuerosLoginRequest();
        fm.setDataInfo(dataInfo2);
        fm.setBindInfo(authInfo);
        fm.setLoginInfo(loginInfo2);
        // Same fromAddr routing as the handler's no-account path.
        if (dataInfo2.fromAddr == 1) {//easylink
            ((LinkDeviceAddActivity) getActivity()).replaceFragment(fm, true);
        } else if (dataInfo2.fromAddr == 2) {
            FragmentSwitcher.replaceFragment(getActivity(), dataInfo2.frameId, fm, false);
        } else if (dataInfo2.fromAddr == 0) {
            FragmentSwitcher.replaceFragment(getActivity(), dataInfo2.frameId, fm, false);
        }
    }

    public void bindData() {

    }
}
