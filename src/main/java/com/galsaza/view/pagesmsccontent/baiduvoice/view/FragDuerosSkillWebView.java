/*
 * Shows the skills store web page for a DuerOS device inside a fragment, with a loading overlay, a
 * title bar whose back button closes the page, and back-key handling that walks the WebView
 * history before closing. The page is loaded only on the first onResume, and only if dataInfo and
 * its deviceItem are set. loadSkillsUrl and the inner WebViewClient share the loadStarted and
 * pendingLoad flags to decide when the overlay is hidden, and each finished page is recorded in
 * currentUrl. updateScrollLock turns visibility, pause, the back key and currentUrl into the
 * static RUDY_ViewPagerCompat.bScrollLeftRight flag.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.action.log.LogHelper;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.RUDY_ViewPagerCompat;
import config.ThemeColors;

public class FragDuerosSkillWebView extends FragDuerosBase {

    private WebView webView;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingIcon = null;
    private TextView loadingText = null;
    WebSettings webSettings = null;
    private boolean loadingFlag = false;
    private String currentUrl = "";
    /**
     * Starts true so that only the first onResume loads the store URL; later resumes keep whatever
     * page the WebView has reached.
     */
    private boolean firstResume = true;

    TextView titleView;
    Button backButton, closeButton;

    public void setLoadingFlag(boolean flag) {
        loadingFlag = flag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_skills, container, false);
        // initView must run before bindListeners because it looks up the two buttons that
        // bindListeners attaches the click listener to.
        initView();
        bindListeners();
        initData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            loadSkillsUrl();
            firstResume = false;
        }

        // The key listener is rebound and focus requested on every resume, because the WebView
        // only receives key events while it holds focus.
        bindKeyListener();
    }

    private void bindKeyListener() {
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.requestFocus();

        webView.setOnKeyListener((v, keyCode, event) -> {
            return onKey(v, keyCode, event);
        });
    }

    /**
     * Acts only on the ACTION_DOWN of the back key: it sets the scroll flag true, then steps back
     * in the WebView history or, with no history left, closes the view, and returns true so the
     * event is consumed. The matching ACTION_UP and every other key return false.
     */
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                updateScrollLock(true);

                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeView();
                }
                return true;
            }
        }

        return false;
    }

    private synchronized void loadSkillsUrl() {
        // With no dataInfo or deviceItem nothing is loaded, and since onResume clears firstResume
        // anyway, later resumes do not try again.
        if (dataInfo == null || dataInfo.deviceItem == null) {
            return;
        }
            // Set before loadUrl so that the first onPageStarted takes its else branch and sets
            // pendingLoad, which is what lets onPageFinished hide the overlay shown just below.
            loadStarted = true;
            String url = SkinStrings.getString("dueros_skills_store_url");
            LogHelper.Printer.log("DUEROS_TAG", "Dueros skills url:  " + url);
            webView.loadUrl(url);
            setLoadingVisible(true);

    }

    @Override
    public void initView() {
        webView = rootView.findViewById(R.id.id_webView);
        loadingLayout = rootView.findViewById(R.id.vlayout);
        loadingIcon = rootView.findViewById(R.id.iv_loading);
        loadingText = rootView.findViewById(R.id.txt_loading);
        titleView = rootView.findViewById(R.id.vtitle);
        backButton = rootView.findViewById(R.id.vback);
        closeButton = rootView.findViewById(R.id.vclose);

        loadingText.setText(SkinStrings.getString("adddevice_Please_wait"));
        // The loading icon's background must be an AnimationDrawable or this cast throws;
        // setOneShot(false) keeps it looping until the overlay is hidden.
        AnimationDrawable anim = (AnimationDrawable) loadingIcon.getBackground();
        anim.setOneShot(false);
        anim.start();

        // Both flags are cleared before the WebViewClient is attached, so load tracking starts
        // fresh each time the view is built.
        pendingLoad = false;
        loadStarted = false;

        initPageView(rootView);

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 使页面获得焦点
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new SkillWebViewClient());

        refreshTitleBar();
    }

    public void refreshTitleBar() {
        // The close icon is wrapped and tinted with a state list built from ThemeColors.colorIcon
        // and colorSecondary before becoming the back button's background; if the drawable or the
        // state list is null, the button keeps its layout background. Only the back button is then
        // shown.
        Drawable defDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_close);
        defDrawable = SkinStrings.wrapDrawable(defDrawable);
        ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorIcon, ThemeColors.colorSecondary);
        if (defDrawable != null && csl != null) {
            defDrawable = SkinStrings.tintDrawable(defDrawable, csl);
            backButton.setBackground(defDrawable);
        }
        backButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);

        if (titleView != null) {
            SkinViews.applyText(titleView, SkinStrings.getString("dueros_skills_store"), 0);
        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons lead to closeView, though only backButton is visible after
            // refreshTitleBar.
            if (v == backButton) {
                closeView();
            } else if (v == closeButton) {
                closeView();
            }
        }
    };

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    /**
     * Sets the scroll flag true first, then leaves according to dataInfo.fromAddr: with no
     * dataInfo or fromAddr 0 it asks a MusicContentPagersActivity host to show its browse page and
     * leaves other hosts alone; any other value finishes the host activity. Without an activity
     * only the flag is changed.
     */
    private void closeView() {
        updateScrollLock(true);
        FragmentActivity actv = getActivity();

        if (actv == null) {
            return;
        }

        if (dataInfo == null || dataInfo.fromAddr == 0) {
            if (actv instanceof MusicContentPagersActivity) {
                ((MusicContentPagersActivity) getActivity()).showBrowse(true);
            }

        } else if (dataInfo.fromAddr == 1) {
            actv.finish();
        } else {
            actv.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing sets the flag true, so it is never left false while this fragment is paused.
        updateScrollLock(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hidden fragment passes true and so always sets the flag true; a visible one passes
        // false and lets currentUrl decide.
        updateScrollLock(!isVisibleToUser);
    }

    /**
     * Sets bScrollLeftRight false only when isScroll is false, currentUrl is non-empty and it
     * contains both the store URL string and "#/?_k="; every other case sets it true. For example,
     * a visible page whose URL is the store URL followed by "#/?_k=abc" clears the flag, while
     * onPause or a back key on that same page sets it again.
     */
    private void updateScrollLock(boolean isScroll) {
        String skillUrl = SkinStrings.getString("dueros_skills_store_url");

        if (isScroll ||
                StringUtils.isEmpty(currentUrl) ||
                !currentUrl.contains(skillUrl) ||
                !currentUrl.contains("#/?_k=")) {
            RUDY_ViewPagerCompat.bScrollLeftRight = true;
            return;
        }

        RUDY_ViewPagerCompat.bScrollLeftRight = false;
    }

    private void setLoadingVisible(boolean isVisible) {
        loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    final class SkillWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The first start after a reset shows the overlay and claims loadStarted; every later
            // start, including the one that follows loadSkillsUrl, only sets pendingLoad.
            if (!loadStarted) {
                loadStarted = true;
                setLoadingVisible(true);
            } else {
                pendingLoad = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The overlay is hidden only if a start set pendingLoad; currentUrl is then updated
            // and the flag recomputed from whether the fragment is visible to the user.
            if (pendingLoad) {
                setLoadingVisible(false);
            }

            currentUrl = url;
            updateScrollLock(!getUserVisibleHint());
            super.onPageFinished(view, url);
        }

        public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                       android.net.http.SslError error) {
            // Any certificate error cancels the load instead of continuing it.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogHelper.Printer.log("DUEROS_TAG", "Dueros onReceivedError:");
            // A load error hides the overlay directly, whatever the two flags hold.
            setLoadingVisible(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same WebView, and returning true stops the
            // default handling; pendingLoad is cleared here and set again by the next
            // onPageStarted.
            view.loadUrl(url);
            pendingLoad = false;
            return true;
        }
    }

    /**
     * pendingLoad tells onPageFinished to hide the overlay; loadStarted tells onPageStarted
     * whether an earlier start or loadSkillsUrl already showed it.
     */
    public boolean pendingLoad = false;
    public boolean loadStarted = false;
}
