/*
 * Shows a help web page in a WebView, with a loading overlay while it loads and a JavaScript
 * bridge the page can call back into. onCreateView reuses one root view across view recreations,
 * and initViews configures the WebView, attaches PageWebViewClient, FileChooserChromeClient and a
 * JsBridge named "Android", and starts the spinner animation. onResume loads the page once, and
 * only if setUrl supplied a non-empty address beforehand. Page callbacks and bridge calls all
 * switch the overlay through setLoadingVisible, and the page's feedbackFinish call closes the
 * screen by popping the back stack.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

public class FragBLELink3HelperH5 extends FragDirectLinkBase {
    /**
     * Kept across onCreateView calls, so the same WebView and its loaded page survive the
     * fragment's view being destroyed and recreated.
     */
    View rootView = null;
    Resources resources;
    WebView webView;
    WebSettings webSettings = null;
    private RelativeLayout mainLayout = null;
    private ImageView loadingIcon = null;
    private TextView loadingText = null;

    Handler handler = new Handler();
    /**
     * Stays empty until setUrl is called; onResume loads nothing while it is empty, so setUrl must
     * run before the fragment resumes.
     */
    String url = "";
    /**
     * Set on the first resume that has a url, so returning to the fragment later does not reload
     * the page.
     */
    boolean loaded = false;
    public boolean reloading = false;
    /**
     * loading is set before the first load starts; reloading is set when a page start arrives
     * while loading is already true.
     */
    public boolean loading = false;

    public void setUrl(String strUrl) {
        url = strUrl;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        // Inflate only once; a reused root is first detached from its old parent, because
        // returning a view that still has a parent makes the framework throw IllegalStateException
        // when it adds it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_blelink3_helperh5, null);
        } else {
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) {
                vg.removeView(rootView);
            }
        }
        // initViews must run first, since the calls after it and the WebView callbacks rely on the
        // fields it fills from rootView.
        initViews();
        setupListeners();
        applyRootStyle(rootView);
        initLayout();
        return rootView;
    }

    public void initViews() {
        webView = (WebView) rootView.findViewById(R.id.webview_help);
        mainLayout = (RelativeLayout)rootView.findViewById( R.id.vlayout);
        loadingIcon = (ImageView)rootView.findViewById( R.id.iv_loading);
        loadingText = (TextView)rootView.findViewById( R.id.txt_loading);

        webSettings = webView.getSettings();
        // JavaScript is required for the page to reach JsBridge; DOM storage lets the page use
        // localStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new FileChooserChromeClient());

        // Exposed to the page's scripts as "Android"
        webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");

        setTitle(rootView, SkinStrings.getString("adddevice_Help").toUpperCase());
        setMenuVisible(rootView, false);
        setRightVisible(rootView, true);

        // The layout must give iv_loading an animation-list background, otherwise this cast fails;
        // the loop repeats until the view is hidden.
        AnimationDrawable anim = (AnimationDrawable) loadingIcon.getBackground();
        anim.setOneShot(false);
        anim.start();

        // Reset because initViews runs again on every onCreateView, including when the root view
        // is reused.
        reloading = false;
        loading = false;
    }

    public void initLayout() {
        applyLayout(rootView);
    }

    public void setupListeners() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning early leaves loaded false, so a later resume after setUrl still loads the
        // page.
        if(TextUtils.isEmpty(url))
            return;
        if (!loaded) {
            loaded = true;
            loading = true;
            setLoadingVisible(true);
            loadUrl();
        }
    }

    private void setLoadingVisible( boolean visible )
    {
        // Posted because JsBridge methods are called on a WebView background thread, and views may
        // only be touched on the thread that owns them; the handler uses the looper of the thread
        // that created the fragment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mainLayout.setVisibility( visible ? View.VISIBLE: View.GONE );
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaves by popping the fragment back stack; a detached fragment has no activity, so
        // nothing happens then.
        super.onBackPressed();
        if (getActivity() == null) return;
        FragmentSwitcher.popBackStack(getActivity());
    }

    private void loadUrl() {
        webView.loadUrl( url );
    }

    /**
     * Returning true from onShowFileChooser tells WebView that the app has taken over a file-input
     * request from the page.
     */
    class FileChooserChromeClient extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        }

        public void openFileChooser(ValueCallback uploadFile, String acceptType) {
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return true;
        }
    }

    final class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogHelper.AppLogger.log("FragBLELink3HelperH5  onPageStarted:" + url);
            // onResume sets loading to true before calling loadUrl, so the first page start after
            // it takes the else branch and sets reloading; the if branch only shows the overlay
            // for navigations that start while loading is false.
            if ( !loading ) {
                loading = true;
                setLoadingVisible( true );
            } else {
                reloading = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogHelper.AppLogger.log("FragBLELink3HelperH5  onPageFinished:" + url );
            // Runs for every finished page, hiding the overlay whichever branch onPageStarted
            // took.
            setLoadingVisible( false );
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogHelper.AppLogger.log("FragBLELink3HelperH5  onReceivedError:" + description);
            // Hides the overlay on a load error as well, so a failed page does not leave the
            // spinner showing.
            setLoadingVisible( false );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.AppLogger.log("FragBLELink3HelperH5  shouldOverrideUrlLoading:" + url);
            // The base WebViewClient returns false, so WebView still loads every link itself; this
            // override only logs the address.
            return super.shouldOverrideUrlLoading( view, url );
        }
    }

    public class JsBridge {
        Context context;
        public JsBridge( Context context )
        {
            this.context = context;
        }

        @JavascriptInterface
        public void showHud( boolean show ){
            LogHelper.AppLogger.log("FragBLELink3HelperH5  JavaScript showHud:" + show );

        }

        @JavascriptInterface
        public void send( String data ){
            LogHelper.AppLogger.log("FragBLELink3HelperH5  JavaScript Send data:" + data );
            // Empty or null payloads are dropped before anything is scheduled.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void feedbackFinish( Object obj ){
            // The page signals that it is done; onBackPressed is run on the UI thread and pops
            // this fragment, and nothing happens if the fragment is already detached.
            LogHelper.AppLogger.log("FragBLELink3HelperH5  JavaScript feedbackFinish" );
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void getFeedbackType( Object obj ){
            // Treated as a sign that the page is ready, so the loading overlay is hidden.
            LogHelper.AppLogger.log("FragBLELink3HelperH5  JavaScript getFeedbackType");
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingVisible( false );
                }
            });
        }
    }

}
