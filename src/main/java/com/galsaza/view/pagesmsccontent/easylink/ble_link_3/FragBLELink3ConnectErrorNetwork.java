/*
 * Failure screen that asks for the phone to be moved onto the network named by the ApItem, with a
 * Next button that joins the phone to it. setApInfo must run before the view is created, because
 * initViews reads the SSID from the ApItem. On a successful join the screen is replaced by
 * FragBLELink3Researching carrying the separate credentials from setTargetCredentials; a failed
 * join only re-enables the button. Button state and the fragment swap go through the handler, so
 * the Wi-Fi library's callbacks do not touch views themselves.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lp.ble.manager.ApItem;
import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zalsabex.font.LPFontUtils;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ClickableTextHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

public class FragBLELink3ConnectErrorNetwork extends FragBLELink3Base {

    private View rootView5 = null;

    private TextView titleView;
    private ImageView iconView;
    private TextView messageView;
    private Button nextButton;

    private int statusCode = 0;

    /**
     * Network the phone itself is asked to join on Next, used together with password.
     */
    private ApItem apItem;
    private String password;
    private String ssid;
    /**
     * Credentials handed on to the next search screen; they are kept apart from apItem and
     * password and may name a different network.
     */
    private String wifiPassword;

    public void setTargetCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.wifiPassword = password;
    }

    public void setApInfo(ApItem apItem, String password) {
        this.apItem = apItem;
        this.password = password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLELink3ConnectErrorNetwork";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before the skin and font steps, which style the views it looks up.
        rootView5 = inflater.inflate(R.layout.frag_blelink3_connect_error_network, null);
        initViews();
        bindListeners();
        refreshBackground();
        bindHeader(rootView5);
        applyFonts();
        return rootView5;
    }

    @Override
    public void initViews() {
        setBackVisible(rootView5, false);
        setNextVisible(rootView5, false);
        setCancelVisible(rootView5, true);
        setHeaderTitle(rootView5, SkinStrings.getString("adddevice_Wi_Fi_Setup_Timeout").toUpperCase());

        iconView = rootView5.findViewById(R.id.img_failed);
        titleView = rootView5.findViewById(R.id.tv_failed);
        messageView = rootView5.findViewById(R.id.tv_message);
        nextButton = rootView5.findViewById(R.id.btn_next);

        nextButton.setText(SkinStrings.getString("adddevice_Next"));
        titleView.setText(SkinStrings.getString("adddevice_connection_failed"));
        // Requires setApInfo to have been called, because apItem is dereferenced here.
        String ssid = apItem.getDisplaySSID();
        // The localized template is filled with the SSID, and that same SSID text is then
        // highlighted in the accent color inside it.
        String text = String.format(SkinStrings.getString("adddevice_Change_the_Wi_Fi_of_your_mobile_device_to__________that_is_the_same_network_as_the_speaker_"), ssid);

        ClickableTextHelper chs = new ClickableTextHelper();
        chs.setText(text);
        chs.setHighlight(ssid, ThemeColors.colorAccent);
        chs.setTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_18));
        chs.setUnderlined(false);
        chs.applyClickable(null);

        SkinViews.applyText(messageView, chs.getSpannable(), 0);
        // A zero highlight color is fully transparent, so tapping the span shows no selection
        // tint; LinkMovementMethod is what lets the span receive taps.
        messageView.setHighlightColor(0);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void bindListeners() {
        nextButton.setOnClickListener(this::onNextClick);
    }

    private void onNextClick(View view) {
        // Uses the ApItem network and the password from setApInfo, not the target credentials, and
        // logs the password only as a mask.
        String ssid = apItem.getDisplaySSID();
        String password = this.password;
        AppLogger.log("BLE-SETUP", "change target wifi:" + ssid + ", pas=***");

        // Message 2 disables Next for the length of the attempt so a second tap cannot start a
        // parallel join; both result paths send 1 to enable it again.
        handler.sendEmptyMessage(2);
        WifiUtils.withContext(WAApplication.instance.getApplicationContext())
                .connectWith(ssid, password)
                .setTimeout(30 * 1000)
                .onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        handler.sendEmptyMessage(1);
                        AppLogger.log("BLE-SETUP", "connect target wifi success");

                        // The swap is posted to the handler's thread, and getActivity() is read
                        // when it runs, so the fragment has to still be attached to
                        // LinkDeviceAddActivity then.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                FragBLELink3Researching frag = new FragBLELink3Researching();
                                // The qualified this.ssid picks the field from
                                // setTargetCredentials, because the enclosing method shadows ssid
                                // with a local holding the ApItem name.
                                frag.setTarget(FragBLELink3ConnectErrorNetwork.this.ssid, wifiPassword);
                                ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
                            }
                        });
                    }

                    @Override
                    public void failed(ConnectionErrorCode errorCode) {
                        handler.sendEmptyMessage(1);
                        AppLogger.log("BLE-SETUP", "connect target wifi failed.");
                    }
                })
                .start();
    }

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the fragment;
     * message 1 enables Next, 2 disables it, and other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (nextButton != null) {
                    nextButton.setEnabled(true);
                }
            } else if (msg.what == 2) {
                if (nextButton != null) {
                    nextButton.setEnabled(false);
                }
            }
        }
    };

    @Override
    public void refreshBackground() {
        applyHeaderSkin(rootView5);
        applyErrorSkin();
    }

    @Override
    public void applyFonts() {
        LPFontUtils.getInstance().applyTextStyle(titleView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(messageView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
    }

    private void applyErrorSkin() {
        if (iconView != null) {
            // The failure icon is tinted with the theme tint; a skin without this drawable leaves
            // the layout's icon in place.
            Drawable icon = SkinStrings.getDrawable("deviceaddflow_alternateaddfail_002", ThemeColors.colorTint);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
        }

        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorBorder);
        }

        if (messageView != null) {
            messageView.setTextColor(ThemeColors.colorBorder);
        }

        // The button background is wrapped and then tinted with a state list built from the active
        // and selected theme colors; when no list is produced the wrapped drawable is used
        // untinted.
        ColorStateList csl = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable defBackground = getResources().getDrawable(R.drawable.btn_background);

        defBackground = SkinStrings.wrapDrawable(defBackground);
        if (csl != null) {
            defBackground = SkinStrings.tintDrawable(defBackground, csl);
        }

        if (defBackground != null && nextButton != null) {
            // Bounds are set to the drawable's minimum size before it becomes the button
            // background, paired with surface-colored text.
            defBackground.setBounds(0, 0, defBackground.getMinimumWidth(), defBackground.getMinimumHeight());
            nextButton.setBackground(defBackground);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
    }
}
