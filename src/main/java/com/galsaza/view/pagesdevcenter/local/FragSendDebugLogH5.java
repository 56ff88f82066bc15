/*
 * Hosts a web feedback form in a WebView and connects it to native log upload. On first resume the
 * form URL from SkinStrings is loaded through the handler while a loading overlay shows; when that
 * load finishes, the statistics id is pushed into the page through a javascript: call. The page
 * calls the "Android" bridge: send downloads firmware logs and then uploads the feedback, and the
 * upload result is posted back to the page's ForeignData function as JSON; feedbackFinish leaves
 * the screen, and getFeedbackType hides the overlay. File-chooser callbacks from the page are held
 * in fields until onActivityResult delivers the picked images under request code 1.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper.Logger;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.action.log.LogUploader;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragSendDebugLogH5 extends Fragment {
    private View rootView;
    private TextView titleText = null;
    private WebView webView = null;
    private Button backButton;
    WebSettings webSettings = null;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingImage = null;
    private TextView loadingText = null;
    /**
     * When true, handleBack finishes the host activity instead of popping the fragment back stack;
     * set it through setFinishOnBack before the fragment is shown.
     */
    private boolean finishOnBack = false;
    public void setFinishOnBack(boolean finishOnBack)
    {
        this.finishOnBack = finishOnBack;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The inflated view is kept across onCreateView calls, and a reused view is detached from
        // its old parent first, because a View with a parent cannot be added to another container.
        // initViews still runs each time, so clients and the bridge are registered again on the
        // same WebView.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_send_debug_log_h5, null);
        }else if(rootView.getParent() != null){
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        initViews();
        bindListeners();
        setupUi();
        return rootView;
    }

    private View headerView;
    TextView refreshText;
    public void initViews()
    {
        headerView = rootView.findViewById(R.id.vheader);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        webView = (WebView)rootView.findViewById(R.id.id_webView);
        loadingLayout = (RelativeLayout)rootView.findViewById(R.id.vlayout);
        loadingImage = (ImageView)rootView.findViewById(R.id.iv_loading);
        loadingText = (TextView)rootView.findViewById(R.id.txt_loading);
        refreshText = (TextView)rootView.findViewById(R.id.tv_refresh);

        // DOM storage and JavaScript are both needed by the feedback page; the zoom settings only
        // affect how the user can scale it.
        webSettings = webView.getSettings();
        // 设置能够支持JS
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new FeedbackWebViewClient());
        webView.setWebChromeClient(new FileChooserChromeClient());
        // Exposes a JsBridge to page scripts as the global object Android; only its
        // @JavascriptInterface methods are callable from JavaScript.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "Android");


        titleText.setText(SkinStrings.getString("setting_SEND_US_FEEDBACK"));

        // The loading image's background must be an AnimationDrawable in the layout, otherwise
        // this cast throws ClassCastException; the animation loops until the overlay is hidden.
        AnimationDrawable ad = (AnimationDrawable) loadingImage.getBackground();
        ad.setOneShot(false);
        ad.start();

        // Both flags are reset whenever the view is built, but firstResume is not, so a rebuilt
        // view of the same instance does not reload the page.
        needsFeedbackTypes = false;
        loading = false;

    }

    /**
     * Single-Uri callback used by the openFileChooser overloads; onActivityResult only uses it
     * when the array callback is null.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Array callback from onShowFileChooser; it takes precedence over the single-Uri callback when
     * a result arrives.
     */
    private ValueCallback<Uri[]> filePathsCallback;

    /**
     * Request code 1 is the value that onActivityResult and handleFileChooserResult check, so the
     * three must stay in step.
     */
    private void openFileChooser2(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult( Intent.createChooser( i, "Image Chooser" ), 1 );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // Results arriving when no chooser is pending are dropped; on cancel or missing data
            // the single-Uri callback receives null.
            if (filePathCallback == null && filePathsCallback == null) return;
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            if(filePathsCallback != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                // Cleared after delivery so a later result cannot reach a callback whose request
                // is already finished.
                filePathCallback = null;
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent result)
    {
        // Multiple picks arrive as ClipData, but a non-null data string then replaces the whole
        // array: two clip items plus a data string yield one Uri, not three. Null is still passed
        // on cancel so the page's pending request completes.
        if( requestCode == 1 && filePathsCallback != null ) {
            Uri[] resultUris = null;
            if( resultCode == Activity.RESULT_OK && result != null ) {
                String singleUri = result.getDataString();
                ClipData clipData = result.getClipData();
                if( clipData != null ) {
                    resultUris = new Uri[clipData.getItemCount()];
                    for( int i = 0; i < clipData.getItemCount(); ++i )
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        resultUris[i] = item.getUri();
                    }
                }
                if( singleUri != null ) {
                    resultUris = new Uri[]{ Uri.parse(singleUri) };
                }
            }
            filePathsCallback.onReceiveValue(resultUris);
            filePathsCallback = null;
        }
    }
    class FileChooserChromeClient extends WebChromeClient
    {
        public void openFileChooser(ValueCallback uploadMsg, String acceptType)
        {
            filePathCallback = uploadMsg;
            openFileChooser2();
        }
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams)
        {
            filePathsCallback = uploadMsg;
            openFileChooser2();
            // Returning true tells the WebView this client will invoke the callback itself, which
            // happens in onActivityResult.
            return true;
        }
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            filePathCallback = uploadMsg;
            openFileChooser2();
        }
        public void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
            filePathCallback = uploadMsg;
            openFileChooser2();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The page loads once per fragment instance, not every time the screen comes back to the
        // foreground.
        if(firstResume) {
            loadFeedbackPage();
            firstResume = false;
        }

    }
    private void loadFeedbackPage(){
        // loading is set before the URL is requested, so the onPageStarted that follows takes its
        // else branch and marks needsFeedbackTypes; the refresh link reuses this method.
        loading = true;
        showLoading(true);
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }
    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment, so the
     * load and every posted Runnable run on that thread.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String loadUrl = SkinStrings.getString("feedback_h5_index_url");
                    webView.loadUrl(loadUrl);
                    break;
            }
        }
    };



    public void bindListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFeedbackPage();
            }
        });

    }

    public void updateParentHeader()
    {
        // Only a MusicContentPagersActivity host has its header re-shown; any other host is left
        // unchanged.
        if(getActivity() == null)
        {
            return;
        }

        if(getActivity() instanceof MusicContentPagersActivity) {
            MusicContentPagersActivity parent = (MusicContentPagersActivity)getActivity();
            parent.setHeaderVisible(true);
        }
    }

    private void handleBack(){
        // The parent header is restored only for the custom theme, before the fragment is removed.
        if(AppConfig.customThemeEnabled) {
            updateParentHeader();
        };

        if(finishOnBack) {
            getActivity().finish();
        } else {
            FragmentSwitcher.popBackStack(this.getActivity());
        }
    }

    private void showLoading(final boolean show){
        // Posting through the handler lets the bridge and client callbacks request a visibility
        // change that then runs on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(show?View.VISIBLE:View.GONE);
            }
        });
    }
    final class FeedbackWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Each page start hides the retry link; onReceivedError shows it again.
            refreshText.setVisibility(View.GONE);
            // With loading false the overlay is shown; with loading true (set by loadFeedbackPage
            // and never cleared afterwards) the page is flagged to receive feedback types, so
            // every later navigation also sets the flag.
            if(!loading){
                loading = true;
                showLoading(true);
            } else {
                needsFeedbackTypes = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // needsFeedbackTypes is not reset here, so each later page finish sends the types
            // again.
            if(needsFeedbackTypes){
                sendFeedbackTypes();
            }
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("FragSendDebugLogH5 onReceivedError:"+description);
            // On a load error the overlay is hidden and the retry text shown, giving the user the
            // refresh path through loadFeedbackPage.
            showLoading(false);
            refreshText.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Logger.log("FragSendDebugLogH5 shouldOverrideUrlLoading:" + url);
            // The base implementation returns false, so the WebView still loads every URL itself
            // and this override only logs.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public boolean needsFeedbackTypes = false;
    private boolean firstResume = true;
    public boolean loading;
    public void setupUi(){

        applyTheme();
    }
    private void sendFeedbackTypes(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The page function feedbackTypes receives the application's statistics id as a
                // single string argument in single quotes.
                String acid = WAApplication.instance.statisticsId;
                String url = String.format("javascript:feedbackTypes('%s')",acid);
                webView.loadUrl(url);
            }
        });
    }

    private void sendResultToPage(String parm, boolean success){
        // On success the upload response body is parsed for confirmationID and downloadUrl
        // (missing keys become empty strings) and merged with device and app details; on failure
        // only the platform and upLogResult false are sent. If the body is not valid JSON, nothing
        // is posted to the page.
        try {
            final JSONObject object = new JSONObject();
            if (success) {
                JSONObject param = new JSONObject(parm);
                String confirmationID = param.has("confirmationID") ? param.getString("confirmationID") : "";
                String downloadUrl = param.has("downloadUrl") ? param.getString("downloadUrl") : "";
                // Spaces are removed from the app name, so "My App" becomes "MyApp".
                String appName = WAApplication.instance.getAppName().replaceAll(" ", "");
                object.put("systemVersion", android.os.Build.VERSION.RELEASE);
                object.put("cellModel", android.os.Build.BRAND+" "+android.os.Build.MODEL);
                object.put("appName", appName);
                object.put("appVersion", WAApplication.instance.getAppVersion());
                object.put("logUrl", downloadUrl);
                object.put("confirmCode", confirmationID);
                object.put("appPlatform", "Android");
                object.put("upLogResult", true);

            } else {
                object.put("appPlatform","Android");
                object.put("upLogResult", false);
            }

            handler.post(new Runnable(){
                @Override
                public void run() {
                    String object_str = object.toString();
                    Logger.log(object_str);
                    // escape for the single-quoted JavaScript string literal
                    String jsArg = object_str.replace("\\", "\\\\").replace("'", "\\'");
                    // For an object string {"k":"it's"} the page receives
                    // javascript:ForeignData('{"k":"it\'s"}').
                    String url = String.format("javascript:ForeignData('%s')",jsArg);
                    webView.loadUrl(url);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * User feedback upload log
     * @param param feedback form data as JSON
     */
    private void uploadLogs(final String param){
        LogUploader logUploader = LogUploader.getInstance();

        // The device list is fetched before the firmware download; the callback ignores the
        // response and always moves on to submitFeedback with the original form JSON.
        List<DeviceInfoParam> logParams = LogReportHelper.getDeviceInfoListWithFallback();

        // Download firmware logs, continue regardless of success or failure
        logUploader.downloadFirmwareLogs(logParams, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse response) {
                submitFeedback(param);
            }

            @Override
            public void onFailure(Exception e) {
                submitFeedback(param);
            }
        });

    }
    private void submitFeedback(String param){
        String subject = "";
        String email = "";
        String feedbackType = "";
        String desc = "";
        // Missing keys become empty strings; malformed JSON leaves all four fields empty, but the
        // upload still goes ahead.
        try {
            JSONObject object = new JSONObject(param);
            subject = object.has("subject")?object.getString("subject"):"";
            feedbackType = object.has("feedbackType")?object.getString("feedbackType"):"";
            email = object.has("email")?object.getString("email"):"";
            desc = object.has("description")?object.getString("description"):"";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String appName = WAApplication.instance.getAppName().replaceAll(" ", "");

        // issueType is fixed to custom_feedback and filePath points at the shared log directory,
        // which the uploader reads for attachments.
        LogInfoItem logItem = new LogInfoItem();
        logItem.feedback_type = feedbackType;
        logItem.appName = appName;
        logItem.subject = subject;
        logItem.email = email;
        logItem.desc = desc;
        logItem.issueType = "custom_feedback";
        logItem.filePath = LogReportHelper.logDir;

        LogUploader.getInstance().uploadLogs(logItem, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse httpResponse) {
                Logger.log("Feedback","uploadLogs onSuccess: "+httpResponse.body);
                // The raw response body is handed to sendResultToPage, which parses it for the
                // confirmation code and log URL.
                sendResultToPage(httpResponse.body, true);
            }

            @Override
            public void onFailure(Exception e) {
                Logger.log("Feedback","uploadLogs onFailure: "+(e != null?e.getMessage():""));
                sendResultToPage("",false);
            }
        });
    }
    @SuppressWarnings("deprecation")
    private void applyTheme()
    {
        // With the custom theme the background is either a flat colour or the launch-image
        // drawable depending on solidColorBackground; otherwise the subtitle colour is used.
        if(AppConfig.customThemeEnabled) {
            Drawable drawable = null;
            if(AppConfig.solidColorBackground) {
                drawable = new ColorDrawable(ThemeColors.colorContentBg);
            } else {
                drawable = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
            }
            if(drawable != null) {
                rootView.setBackground(drawable);
            }
        } else {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }

        if(headerView != null) {
            if (AppConfig.customThemeEnabled) {
                headerView.setBackgroundColor(ThemeColors.colorDark);
            } else {
                headerView.setBackgroundColor(ThemeColors.colorBackdrop);
            }
        }
        if(titleText != null) {
            if (AppConfig.customThemeEnabled) {
                titleText.setTextColor(ThemeColors.colorIcon);
            } else {
                titleText.setTextColor(ThemeColors.colorTitle);
            }
        }
        Drawable backDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
        ColorStateList stateList = SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary);
        // The back button is tinted only when both the wrapped drawable and the state list exist;
        // otherwise it keeps its layout styling.
        if(stateList != null) {
            if(backDrawable != null) {
                backDrawable = SkinStrings.tintDrawable(backDrawable, stateList);
                backButton.setTextColor(stateList);
                backButton.setBackground(backDrawable);
            }
        }
    }

    public class JsBridge {
        Context context;
        /**
         * 初始化对象时，将context赋值
         */
        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void send(final String data) {
            Logger.log("JavaScript Send data:"+data);
            // Empty or null form data is ignored and no upload starts.
            if (TextUtils.isEmpty(data)) {
                return;
            }

            // A detached fragment has no activity, so calls made after it has been removed do
            // nothing.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadLogs(data);
                }
            });

        }

        @JavascriptInterface
        public void feedbackFinish(final Object param) {
            // The param argument is not read; the page asks the screen to close as if the back
            // button had been pressed.
            Logger.log("JavaScript feedbackFinish");
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleBack();
                }
            });

        }

        @JavascriptInterface
        public void getFeedbackType(final Object param) {
            // The overlay stays visible until the page calls this or a load error occurs, so the
            // page uses this call to report that it is ready.
            Logger.log("JavaScript getFeedbackType");
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                }
            });

        }
    }
}
