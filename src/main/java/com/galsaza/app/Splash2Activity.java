/*
 * Shows the launch screen. onCreate builds a skinned splash image, version text and logo, records
 * menu drawer metrics on the application object, starts a 3-second logo fade-in and, when search
 * is off, schedules a 2.5-second delayed entry. Either path can call openMusicContent, which the
 * musicContentOpened flag lets run once: it starts the content pager, then on a new thread starts
 * the device-add page with a "LinkLoader" extra chosen from the Wi-Fi and mobile network state,
 * and finishes this activity. Depending on AppConfig flags, onCreate also refreshes a stored IOT
 * access token and starts a music service. onDestroy removes any pending handler callbacks.
 */
package com.galsaza.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentalia.amazonmusic_library.service.AmazonMusicManager;
import com.menucontroller.drawermenu.library.MenuDrawer;
import com.zalsabex.SkinStateDrawables;
import com.zalsabex.SkinStrings;
import com.zalsabex.SkinTheme;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.iotaccountcontrol.IotAccountService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

/**
 * Splash page
 */
public class Splash2Activity extends Activity {

    private TextView versionText;
    /**
     * Created in the constructor and used both for the delayed entry and for posting navigation
     * after a search tap.
     */
    private Handler handler;
    private ImageView logoView;
    private Context context;
    /**
     * onActivityResult compares this code against results and exits the app when overlay
     * permission is still missing.
     */
    private final int overlayRequestCode = 1234;

    // Sign-in UI state
    private Button signInButton;
    private Button searchButton;
    private Button skipButton;
    private TextView signUpText;
    private RelativeLayout signUpLayout;
    /**
     * Set by the first openMusicContent call so the fade-in end, the delayed entry, a search tap
     * and request code 100 together start the content pages only once per activity instance.
     */
    private boolean musicContentOpened = false;

    public Splash2Activity() {
        handler = new Handler();
        logoView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.AppLogger.debug("MUZO-UI", "Splash 2 on destroy");
        if (null != handler) {
            // A null token removes every pending callback and message, so the 2500 ms delayed
            // entry cannot run after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.AppLogger.debug("MUZO-UI", "Splash2Activity onResume");
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept as the Context for the intents built by the navigation methods.
        context = this;
        super.onCreate(savedInstanceState);
        // The translucent status and navigation flags exist from API 19, so older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        View v = View.inflate(this, R.layout.act_splash, null);

        setContentView(v);
        ImageView imageView = (ImageView) findViewById(R.id.vsplash);
        // These values go onto the application singleton; menuDrawerHeight is also read below to
        // choose the splash image scaling.
        WAApplication.instance.menuPadding = MenuDrawer.Metrics.getMenuPadding(this);
        WAApplication.instance.menuDrawerWidth = MenuDrawer.Metrics.getMenuWidth((Context) this);
        WAApplication.instance.menuDrawerHeight = MenuDrawer.Metrics.getMenuHeight(this);
        Drawable drawable = SkinStrings.getDrawable("launchflow_launchimage");
        if (null != imageView) {
            imageView.setImageDrawable(drawable);
        }
        // When that stored height exceeds 1920, the splash image is centre-cropped.
        if (WAApplication.instance.menuDrawerHeight > 1920 && null != imageView) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Find the views used on this page
        versionText = (TextView) findViewById(R.id.vapp_version);
        searchButton = (Button) findViewById(R.id.vsplash_search);
        logoView = (ImageView) findViewById(R.id.vsplash_logo);

        if (isSignUpEnabled()) {
            signUpLayout = (RelativeLayout) findViewById(R.id.layout_sign_up);
            signInButton = (Button) findViewById(R.id.btn_sign_in);
            signUpText = (TextView) findViewById(R.id.txt_sign_up);
            // Runs only when isSignUpEnabled is true. It styles the "Sign up" part of the text as
            // an accent-coloured, underlined span. The span's own onClick is empty, because the
            // tap is handled by the listener bindClickListeners puts on the whole text view.
            String linkText = (String) signUpText.getText();
            int startIndex = linkText.indexOf("Sign up");
            SpannableString string = new SpannableString(linkText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorAccent);
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                }
            };
            string.setSpan(clickableSpan, startIndex, startIndex + "Sign up".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight colour hides the tint that would otherwise appear when the
            // span is pressed.
            signUpText.setHighlightColor(Color.TRANSPARENT);
            signUpText.setText(string);
        }
        String newString = WAApplication.instance.getAppVersion();
        // Cuts the version at its last dot, e.g. "2.3.14" shows as "2.3".
        newString = newString.substring(0, newString.lastIndexOf("."));
        versionText.setText(newString);
        ImageView ivLogo = (ImageView) findViewById(R.id.iv_audiocast_logo);
        if (ivLogo != null) {
            ivLogo.setVisibility(View.VISIBLE);
            Drawable logoDrawable = SkinStrings.getDrawable("audiocast_s");
            if (logoDrawable != null) {
                ivLogo.setImageDrawable(logoDrawable);
            }
        }
        // Must run after searchButton and versionText are looked up, because applySkin uses both.
        applySkin();

        // Show the search button, or navigate to content after a delay
        setupSearchAndDelayedEntry();

        // Pins the logo to the top with a skin-supplied top margin; when
        // AppConfig.splashLogoCentered is set, the block below adds CENTER_IN_PARENT to the same
        // params.
        logoView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams logoParams =
                (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoParams.topMargin = (int) SkinStrings.getDimension(WAApplication.instance, R.dimen.width_180, "");
        logoView.setLayoutParams(logoParams);

        // The end of this animation either reveals the sign-up layout or opens the content pages.
        startLogoFadeIn(logoView);

        if (AppConfig.splashLogoCentered && null != logoView) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
            if (null != params) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                logoView.setLayoutParams(params);
            }
        }

        // Bind button click listeners
        bindClickListeners();

        // IOT refresh token
        if (AppConfig.iotEnabled) {
            // Only runs when AppConfig.iotEnabled is set.
            refreshIotToken();
        }

        // Start Amazon Music
        if (AppConfig.amazonMusicEnabled) {
            startAmazonMusicService();
        }
    }

    /**
     * Returns at once when either stored token is empty. Otherwise the response body is parsed as
     * JSON into LoginCallBack, and only code "0" replaces the stored access token; the refresh
     * token is left as it was. A null response, an unparseable body or an empty code is ignored,
     * and failures are only logged.
     */
    private void refreshIotToken() {
        String accessToken = IOTLocalPreference.Companion.getAccessToken();
        String refreshToken = IOTLocalPreference.Companion.getRefreshToken();
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken))
            return;

        IotAccountService.Companion.getInstance().refreshToken(accessToken, refreshToken, new ApiCallbacks.Callback2() {
            @Override
            public void onSuccess(Object ob) {
                if (ob == null)
                    return;
                HttpResponse res = (HttpResponse) ob;
                LoginCallBack loginCallBack = GsonUtil.fromJson(res.body, LoginCallBack.class);
                if (loginCallBack == null || StringUtils.isEmpty(loginCallBack.getCode()))
                    return;
                String code = loginCallBack.getCode();
                if (code.equals("0")) {
                    String access_token = loginCallBack.getResult().getAccessToken();
                    IOTLocalPreference.Companion.setAccessToken(access_token);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                LogHelper.AppLogger.error("IOT_SERVICE", "iotRefreshToken onFailure: " + exception.getMessage());
            }
        });
    }

    private void startAmazonMusicService() {
        AmazonMusicManager.getInstance(getApplicationContext()).start();
    }

    private void startLogoFadeIn(ImageView view) {
        // Goes from 10% to full opacity over 3000 ms, which is longer than the 2500 ms delayed
        // entry, so with both options off the delayed entry navigates first and this end callback
        // is absorbed by musicContentOpened.
        AlphaAnimation anim = new AlphaAnimation(0.1F, 1.0F);
        anim.setDuration(3000L);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isSignUpEnabled()) {
                    signUpLayout.setVisibility(View.VISIBLE);
                } else {
                    openMusicContent();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Navigation is posted through the handler rather than called directly; nothing happens once
     * the handler is null.
     */
    private void skipToMusicContent() {
        // Post navigation to the content page
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                openMusicContent();
            }
        });
    }

    private void setupSearchAndDelayedEntry() {
        // isSearchEnabled returns false, so the else branch runs and the content pages are opened
        // by the delayed entry rather than by a button.
        if (isSearchEnabled()) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(this::onSearchClick);
        } else {
            searchButton.setVisibility(View.GONE);
            // Delay then auto-navigate to content page
            handler.postDelayed(this::onDelayedEntry, 2500);
        }
    }

    private void onSearchClick(View v) {
        // Go to the content page
        skipToMusicContent();
    }

    /**
     * Reveals the sign-up layout, or navigates through the same once-only openMusicContent that
     * the fade-in end calls.
     */
    private void onDelayedEntry() {
        if (isSignUpEnabled()) {
            signUpLayout.setVisibility(View.VISIBLE);
        } else {
            openMusicContent();
        }
    }

    @SuppressLint("CheckResult")
    private void openMusicContent() {
        if (musicContentOpened)
            return;
        musicContentOpened = true;
        // The content pager starts first; the device-add page is started from a background thread
        // afterwards, and that thread also finishes this activity.
        Intent mainPage = new Intent(context, MusicContentPagersActivity.class);
        startActivity(mainPage);
        new Thread(this::openLinkDeviceAdd).start();
    }

    /**
     * Picks the "LinkLoader" extra. Wi-Fi connected gives "home oncreated". Without Wi-Fi,
     * mobileNetworkLinkEnabled plus any 2G/3G/4G connection also gives "home oncreated". Every
     * other case gives "no wifi".
     */
    private void openLinkDeviceAdd() {
        Intent mainPage;
        mainPage = new Intent(context, LinkDeviceAddActivity.class);
        if (!isWifiConnected()) {
            if (AppConfig.mobileNetworkLinkEnabled) {
                boolean mobile2g = NetworkUtils2.isMobile2g();
                boolean mobile3g = NetworkUtils2.isMobile3g();
                boolean mobile4g = NetworkUtils2.isMobile4g();
                boolean mobileConnected = mobile2g || mobile3g || mobile4g;
                LogHelper.AppLogger.info("DIRECT-LINK", "移动网络状态:" + (mobileConnected ? "连接" : "未连接"));
                if (mobileConnected) {
                    mainPage.putExtra("LinkLoader", "home oncreated");
                } else {
                    mainPage.putExtra("LinkLoader", "no wifi");
                }
            } else {
                mainPage.putExtra("LinkLoader", "no wifi");
            }
        } else {
            mainPage.putExtra("LinkLoader", "home oncreated");
        }
        startActivity(mainPage);
        // Finishing here takes the splash off the back stack once both pages have been started.
        finish();
    }

    /**
     * Skins the search button only when search is enabled, using a state list built from the theme
     * colour and the default and highlighted button drawables; the version text colour is set
     * either way.
     */
    public void applySkin() {
        // search button
        if (isSearchEnabled()) {
            searchButton.setText(SkinStrings.getString("content_Search"));
            StateListDrawable drawable =
                    SkinStateDrawables.getInstance(getApplicationContext()).createStateList(
                            getResources(), SkinTheme.getThemeColor(), "global_button_default", "global_button_highlighted");
            if (null != drawable) {
                if (null != searchButton)
                    searchButton.setBackgroundDrawable(drawable);
            }
        }
        if (versionText != null) {
            versionText.setTextColor(ThemeColors.colorBorder);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home-screen intent and returns false without calling super for this key,
        // so the activity stays in place behind the home screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == overlayRequestCode) {
            // The empty branch means permission is granted, or the platform is below M; otherwise
            // the whole app exits.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            } else {
                WAApplication.instance.exitApp();
            }
        } else if (requestCode == 100) {
            // Request code 100 leads to the content pages, subject to the once-only flag.
            openMusicContent();
        }
    }

    /**
     * True only when the Wi-Fi NetworkInfo state is CONNECTED; a connecting or disconnected state
     * counts as false.
     */
    private boolean isWifiConnected() {
        boolean wifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiNetInfo.getState();
        if (wifi == NetworkInfo.State.CONNECTED) {
            wifiConnected = true;
        }
        return wifiConnected;
    }

    private void bindClickListeners() {
        // The sign-in and sign-up listeners need AppConfig.iotEnabled, and their views are found
        // only in the sign-up branch of onCreate; the null checks cover the case where those views
        // were never looked up.
        if (AppConfig.iotEnabled) {
            if (null != signInButton) {
                signInButton.setOnClickListener(this::onSignInClick);
            }
            if (null != signUpText) {
                signUpText.setOnClickListener(this::onSignUpClick);
            }
        }

        if (null != skipButton) {
            skipButton.setOnClickListener(this::onSkipClick);
        }

    }

    /**
     * Opens AccountLoginActivity with FRAGMENT_TAG "SIGN IN"; onSignUpClick differs only by
     * passing "SIGN UP".
     */
    private void onSignInClick(View v) {
        Intent intent = new Intent(context, AccountLoginActivity.class);
        intent.putExtra("FRAGMENT_TAG", "SIGN IN");
        startActivity(intent);
    }

    private void onSignUpClick(View v) {
        Intent intent = new Intent(context, AccountLoginActivity.class);
        intent.putExtra("FRAGMENT_TAG", "SIGN UP");
        startActivity(intent);
    }

    private void onSkipClick(View v) {
    }

    /**
     * Always false, so onCreate hides the search button and schedules the delayed entry, and
     * applySkin leaves the button unskinned.
     */
    private boolean isSearchEnabled() {
        return false;
    }

    /**
     * Always false, so the sign-up views are never looked up and both timed paths go straight to
     * openMusicContent.
     */
    private boolean isSignUpEnabled() {
        return false;
    }

}
