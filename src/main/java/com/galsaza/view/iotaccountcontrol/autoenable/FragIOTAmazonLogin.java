/*
 * Runs the Amazon authorization step of skill linking inside a WebView. On the first resume, and
 * again on each tap of refresh, it builds the authorization URL from the skill's first auth entry
 * and loads it. The WebView client then watches each navigation. A redirect that carries a code
 * and a scope passes the code, along with the skill and device data, to FragIOTAmazonToken, and an
 * access-denied redirect pops this fragment. Load errors reveal the refresh button. Without data
 * info nothing loads, and without skill info the title stays empty and no URL is built.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

public class FragIOTAmazonLogin extends FragIOTAccountLoginBase {

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot_amazon_login, null);
            initViews();
            setupListeners();
            initContent();
            bindClickListeners(rootView);
        }
        return rootView;
    }


    private WebView webView = null;
    WebSettings webSettings = null;
    private RelativeLayout webContainer;
    private ImageView loadingImage;
    private TextView loadingText;

    LPIoTSkillInfo skillInfo = null;
    DataInfo dataInfo = null;

    @SuppressLint("JavascriptInterface")
    public void initViews() {
        headerView = rootView.findViewById(R.id.id_header);
        webView = rootView.findViewById(R.id.id_webView);
        webContainer = (RelativeLayout) rootView.findViewById(R.id.vlayout);
        refreshButton = (TextView)rootView.findViewById(R.id.tv_refresh);

        loadingImage = rootView.findViewById(R.id.iv_loading);
        loadingText = rootView.findViewById(R.id.txt_loading);

        // The cast throws if the layout gives this image a background other than an
        // AnimationDrawable; the animation is set to loop and started here.
        AnimationDrawable animationDrawable =  (AnimationDrawable) loadingImage.getBackground();
        animationDrawable.setOneShot(false);
        animationDrawable.start();


        /*WebSettings加载页面设定*/
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 允许使用js
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        /*扩大比例的缩放*/
        webSettings.setLoadWithOverviewMode(true);
        /*支持缩放*/
        webSettings.setSupportZoom(true);
        /*显示缩放按钮*/
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new AmazonWebViewClient());

        // Both flags start false for each new view, and loadAuthUrl sets pageStarted before the
        // first page begins.
        pendingRedirect = false;
        pageStarted = false;


        loadingText.setText(SkinStrings.get("content_Please_wait"));

        setBackVisible(rootView, true);
        setButtonVisible(rootView, false);

        String skillName = "";
        // The title stays an empty string when no skill or skill name was set.
        if (skillInfo != null && !TextUtils.isEmpty(skillInfo.skillName)) {
            skillName = SkinStrings.get(skillInfo.skillName);
        }

        setTitleText(rootView, skillName);
    }

    TextView refreshButton;

    public void setupListeners() {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh repeats the same load as the first resume, after an error has shown this
                // button.
                loadAuthUrl();
            }
        });
    }

    public void initContent() {
        applyTheme(rootView);
        initPlaceholder();
    }

    /**
     * Switches the web container (vlayout) between visible and gone.
     */
    private void setProgressVisible(boolean visible) {
        webContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private boolean firstResume = true;
    /**
     * Created on the thread that builds the fragment, so messages are handled on that thread.
     * Message 1 builds the authorization URL and loads it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            //UI control -- main thread
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // Without skill info or at least one auth entry nothing loads, and the
                    // container that loadAuthUrl showed stays visible.
                    if (skillInfo == null) return;
                    if (skillInfo.skillAuth == null || skillInfo.skillAuth.size() == 0) return;
                    // The skinned template is filled with the first auth entry's client id and
                    // redirect URI, and then the whole string is URL-decoded. If decoding throws,
                    // the undecoded string is loaded.
                    String realURL = String.format(SkinStrings.get("http_iot_amazon_get_autocode_url"),skillInfo.skillAuth.get(0).clientId,skillInfo.skillAuth.get(0).linkRedirectUri);
                    try {
                        realURL = URLDecoder.decode(realURL, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogHelper.appLogger.info("AMAZON-ALEXA","FragIOTAmazonLogin requestURI = " + realURL);
                    webView.loadUrl(realURL);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume loads automatically, so returning from another screen does not
        // reload the page.
        if(firstResume){
            loadAuthUrl();
            firstResume = false;
        }
    }

    private void loadAuthUrl() {
        // Nothing loads without a device. pageStarted is set before the message is posted, so even
        // the first onPageStarted is treated as a follow-up page and sets pendingRedirect.
        if (dataInfo == null || dataInfo.deviceItem == null) return;
        pageStarted = true;
        setProgressVisible(true);
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    //请求token
    private void requestToken(String code) {
        LogHelper.appLogger.info("IOT_SERVICE", "FragIOTAmazonLogin getCode received");
        // Only the code goes into the AlexaAuthCode; the token screen receives it together with
        // the skill and data info and performs the exchange.
        AlexaAuthCode tokenInfo = new AlexaAuthCode();
        tokenInfo.code = code;

        FragIOTAmazonToken amazonToken = new FragIOTAmazonToken();
        amazonToken.setTokenInfo(tokenInfo);
        amazonToken.setSkillInfo(skillInfo);
        amazonToken.setDataInfo(dataInfo);
        if (getActivity() != null) {
            ((AccountLoginActivity) getActivity()).showFragment(amazonToken, true);
        }
    }

    public boolean pendingRedirect = false;
    public boolean pageStarted = false;

    final class AmazonWebViewClient extends WebViewClient {

        String errorParam = "&error=access_denied";
        String codeParam = "code";
        String scopeParam = "scope";

        boolean hasLoaded = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogHelper.appLogger.info("AMAZON-ALEXA", "FragIOTAmazonLogin onPageStarted");
            refreshButton.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);

            // After loadAuthUrl, pageStarted is already true, so every page start, including the
            // first, sets pendingRedirect.
            if (!pageStarted) {
                pageStarted = true;
                setProgressVisible(true);
            } else {
                pendingRedirect = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogHelper.appLogger.info("IOT_SERVICE", "FragIOTAmazonLogin onPageFinished");
            // The container is hidden only once pendingRedirect is set, which holds for any page
            // loaded after loadAuthUrl.
            if (pendingRedirect) {
                setProgressVisible(false);
            }
            LogHelper.appLogger.info("IOT_SERVICE", "FragIOTAmazonLogin onPageFinished   " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogHelper.appLogger.info("IOT_SERVICE", "FragIOTAmazonLogin onReceivedError：" + errorCode + ", description: " + description + ", failingUrl : " + failingUrl);
            // A failed load hides the container and shows refresh, so the user can retry through
            // loadAuthUrl.
            setProgressVisible(false);
            refreshButton.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.appLogger.info("IOT_SERVICE", "FragIOTAmazonLogin shouldOverrideUrlLoading: " + url);
            // A redirect such as ...?code=abc&scope=xyz passes this test. The query names are then
            // checked for an exact "code", so a URL that only has "authcode=" plus a scope falls
            // through to the default handling.
            if (url.contains(codeParam + "=") && url.contains("&" + scopeParam + "=")) {
                Uri uri = Uri.parse(url);
                Set<String> names = null;
                String code = null;
                names = uri.getQueryParameterNames();
                for (String name : names) {
                    if (name.equals(codeParam)) {
                        code = uri.getQueryParameter(codeParam);
                        // Returning true stops the WebView from loading the redirect URI itself.
                        requestToken(code);
                        return true;

                    }
                }
            } else if (url.contains(errorParam)) {
                // cancel
                popBackStack();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * getActivity() is null once the fragment is detached, and in that case nothing is popped.
     */
    private void popBackStack(){
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private View headerView;

    @Override
    public void onBackAction() {
        super.onBackAction();
        // Back pops this fragment off the activity's back stack and returns to the previous
        // screen.
        popBackStack();
    }

    private void initPlaceholder() {
    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }


    public void setSkillInfo(LPIoTSkillInfo skillInfo) {
        this.skillInfo = skillInfo;
    }


}
