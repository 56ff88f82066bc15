/*
 * Shows the Wi-Fi setup timeout screen, filling the title, troubleshooting tips and buttons from
 * skin strings and tinting them with theme colors. The Next button sets
 * LinkDeviceAddActivity.exitRequested and moves the host to the direct device-selection step. The
 * hidden retry button moves to the WPS step, and cancel calls cancelSetup. initViews must run
 * before bindListeners and applyTheme, because both use the fields it assigns.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import config.ThemeColors;

public class FragEasyLinkNewFailed extends FragEasyLinkBackBase {
    private View rootView = null;
    private TextView failedTitle = null;
    private TextView connectButton = null;
    private TextView retryButton = null;
    private TextView cancelButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated only once; later calls reuse the same view tree and re-run setup on it.
            rootView = inflater.inflate(R.layout.frag_link_failed_new, null);

        }
        initViews();
        bindListeners();
        applyTheme();
        initPageView(rootView);
        return rootView;
    }

    public void initViews() {
        // tip1, connect and retry are used without null checks, so the layout must contain them;
        // cancel and the failed title are optional.
        TextView tipTextView1 = (TextView) rootView.findViewById(R.id.tip1);
        cancelButton = (TextView) rootView.findViewById(R.id.cancel_all);
        failedTitle = (TextView) rootView.findViewById(R.id.txt_dev_add_failed);

        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        retryButton = (TextView) rootView.findViewById(R.id.vtxt_retry);
        // The title-bar buttons get text but are hidden a few lines below, so the in-page buttons
        // carry the actions.
        setLeftButtonText(rootView, SkinStrings.get("adddevice_Retry"));
        setRightButtonText(rootView, SkinStrings.get("adddevice_Next"));
        setTitleText(rootView, SkinStrings.get("adddevice_Wi_Fi_Setup_Timeout").toUpperCase());
        // Retry starts hidden while Next is shown, though retry is still labeled, wired and
        // themed.
        retryButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
        if (failedTitle != null) {
            failedTitle.setText(SkinStrings.get("adddevice_UH_OH_"));
        }
        retryButton.setText(SkinStrings.get("adddevice_Try_Again"));
        connectButton.setText(SkinStrings.get("adddevice_Next"));

        if (cancelButton != null) {
            cancelButton.setText(SkinStrings.get("adddevice_Cancel_setup"));
        }
        tipTextView1.setText(SkinStrings.get("adddevice_Tap_Next_to_try_an_alternate_way_of_connecting_"));
        setLeftButtonVisible(rootView, false);
        setRightButtonVisible(rootView, false);
        setTitleVisible(rootView, true);


    }

    public void bindListeners() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is set before the step change, so it is already visible when the
                // host switches steps.
                LinkDeviceAddActivity.exitRequested = true;
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
            }
        });

        // Cancel is wired only when the layout contains it, matching the null checks in initViews.
        if (cancelButton != null) {

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSetup();
                }
            });
        }
    }

    public void applyTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        applyTitleBarSkin(rootView);
        // tip1 is looked up again here and null-checked, unlike in initViews.
        TextView tipTextView1 = (TextView) rootView.findViewById(R.id.tip1);
        if (tipTextView1 != null) {
            tipTextView1.setTextColor(ThemeColors.colorBorder);
        }
        // The five numbered tips get both their text and the muted color, each only if present in
        // the layout.
        TextView tp1 = (TextView) rootView.findViewById(R.id.tiptvv1);
        TextView tp2 = (TextView) rootView.findViewById(R.id.tiptvv2);
        TextView tp3 = (TextView) rootView.findViewById(R.id.tiptvv3);
        TextView tp4 = (TextView) rootView.findViewById(R.id.tiptvv4);
        TextView tp5 = (TextView) rootView.findViewById(R.id.tiptvv5);

        if (tp1 != null) {
            tp1.setTextColor(ThemeColors.colorMuted);
            tp1.setText(SkinStrings.get("adddevice_1_Please_make_sure_the_correct_password_is_entered"));
        }
        if (tp2 != null) {
            tp2.setText(SkinStrings.get("adddevice_2_Please_make_sure_the_device_is_powered_up_completely"));
            tp2.setTextColor(ThemeColors.colorMuted);
        }
        if (tp3 != null) {
            tp3.setText(SkinStrings.get("adddevice_3_Please_make_sure_the_device_is_close_to_router"));
            tp3.setTextColor(ThemeColors.colorMuted);
        }
        if (tp4 != null) {
            tp4.setText(SkinStrings.get("adddevice_4_Please_use_the_alternate_way_to_setup_Wi_Fi"));
            tp4.setTextColor(ThemeColors.colorMuted);
        }
        if (tp5 != null) {
            tp5.setTextColor(ThemeColors.colorMuted);
            tp5.setText(SkinStrings.get("adddevice_If_failed_again_please_try_direct_connection_mode_"));
        }


        // The tiptv views only receive the muted color; their text comes from the layout.
        TextView tv1 = (TextView) rootView.findViewById(R.id.tiptv1);
        TextView tv2 = (TextView) rootView.findViewById(R.id.tiptv2);
        TextView tv3 = (TextView) rootView.findViewById(R.id.tiptv3);
        TextView tv4 = (TextView) rootView.findViewById(R.id.tiptv4);
        TextView tv5 = (TextView) rootView.findViewById(R.id.tiptv5);

        if (tv1 != null) {
            tv1.setTextColor(ThemeColors.colorMuted);
        }
        if (tv2 != null) {
            tv2.setTextColor(ThemeColors.colorMuted);
        }
        if (tv3 != null) {
            tv3.setTextColor(ThemeColors.colorMuted);
        }
        if (tv4 != null) {
            tv4.setTextColor(ThemeColors.colorMuted);
        }
        if (tv5 != null) {
            tv5.setTextColor(ThemeColors.colorMuted);
        }

        if (failedTitle != null) {
            failedTitle.setTextColor(ThemeColors.colorBorder);
        }
        Drawable bg = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        // The background is wrapped before tinting; if the color list is null, the untinted
        // wrapped drawable is used.
        Drawable drawable = SkinStrings.wrapDrawable(bg);
        ColorStateList colors = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (colors != null) {
            drawable = SkinStrings.tintDrawableWithList(drawable, colors);

        }
        // The check is on the loaded background, not the wrapped one, before it is applied to
        // Next.
        if (bg != null && connectButton != null) {
            connectButton.setBackground(drawable);
            connectButton.setTextColor(ThemeColors.colorBorder);
        }
        if (cancelButton != null) {
            cancelButton.setTextColor(ThemeColors.colorTint);
        }
        ImageView imgFailed = (ImageView) rootView.findViewById(R.id.img_failed);
        Drawable img = WAApplication.instance.getResources().getDrawable(R.drawable.deviceaddflow_addfail_001_an_2);
        // The failure image is tinted with the same tint color used for the cancel text.
        Drawable drawable1 = SkinStrings.tintDrawable(WAApplication.instance, img, ThemeColors.colorTint);
        if (drawable1 != null && imgFailed != null) {
            imgFailed.setImageDrawable(drawable1);
        }

        // Retry gets its own background with the same tint list, and its text uses the surface
        // color instead of the border color.
        Drawable bg1 = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable drawable2 = SkinStrings.wrapDrawable(bg1);
        ColorStateList colors2 = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        drawable2 = SkinStrings.tintDrawableWithList(drawable2, colors2);
        if (retryButton != null && drawable2 != null) {
            retryButton.setBackground(drawable2);
            retryButton.setTextColor(ThemeColors.colorSurface);
        }

    }

    /**
     * Both page callbacks only delegate to the base class.
     */
    @Override
    public void onPageShown() {
        super.onPageShown();
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
    }
}
