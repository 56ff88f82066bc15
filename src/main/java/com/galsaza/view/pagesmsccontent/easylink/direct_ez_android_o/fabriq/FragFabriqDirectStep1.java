/*
 * Shows the first setup step, which asks the user to power on the device, with a step image, a
 * variant-specific help image, and Continue, back and cancel controls. Unlike the other pages,
 * views are bound, listeners set and images loaded only when the layout is first inflated; later
 * calls return that view as is. Continue opens the second step, while back and cancel both call
 * loadImages. Help bitmaps go into the app-wide bitmap cache and are removed from it when the
 * fragment is destroyed.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinImages;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.BitmapLoader;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragEasyLinkBackBase;

import config.ThemeColors;

public class FragFabriqDirectStep1 extends FragDirectLinkBase {
    private View rootView = null;
    private ImageView step1Image = null;
    private ImageView helpImage = null;
    private TextView descText;
    private TextView powerOnText = null;
    private TextView titleText = null;
    private Resources resources = null;
    private Button continueButton = null;
    private Button prevButton = null;
    private TextView cancelText;
    View bottomBar;





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call sets things up. A recreated view keeps the texts, listeners and
        // images it got then.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_fabriq_direct_link_step1, null);
            bindViews();
            setClickListeners();
            initView();
        }
        return rootView;
    }

    /**
     * bind views with variables.
     */
    public void bindViews() {
        resources = WAApplication.instance.getResources();
        bottomBar = rootView.findViewById(R.id.easy_link_fabriq_step_btm);
        powerOnText = (TextView) rootView.findViewById(R.id.vtxt1);
        descText = (TextView) rootView.findViewById(R.id.vtxt2);
        step1Image = (ImageView) rootView.findViewById(R.id.vimg1);
        helpImage = (ImageView) rootView.findViewById(R.id.vimg2);
        continueButton = (Button) rootView.findViewById(R.id.vbtn1);
        prevButton = (Button) rootView.findViewById(R.id.veasy_link_prev);
        titleText = (TextView) rootView.findViewById(R.id.vtxt_title);
        cancelText = (TextView) rootView.findViewById(R.id.vtxt_cancel);
        powerOnText.setText(SkinStrings.getString("POWER ON"));
        // toUpperCase with no argument uses the device's default locale.
        continueButton.setText(SkinStrings.getString("adddevice_Continue").toUpperCase());
        cancelText.setText(SkinStrings.getString("Cancel Setup"));
        titleText.setText(SkinStrings.getString("SETUP"));
        String tips = SkinStrings.getString("title_dev_add");
        // Joins two translated parts with a space. The first part gets the translated
        // title_dev_add string in place of its %s.
        descText.setText(String.format(SkinStrings.getString("%s comes pre-charged and ready to use."), tips) + " " + SkinStrings.getString("Press and hold the power button for 3 seconds until you see the light begin to flash."));

    }

    /**
     * set button click listeners.
     */
    public void setClickListeners() {
        prevButton.setOnClickListener(new View.OnClickListener() {// back step button, return to the previous view
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment has left its activity. onBackStep
                // repeats the check for direct calls.
                if (getActivity() == null) {
                    return;
                }
                onBackStep();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragFabriqDirectStep2 frag = new FragFabriqDirectStep2();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImages();
            }
        });
    }

    @Override
    public void onBackStep() {
        // Replaces the base step-back with a single call to loadImages, skipped when the fragment
        // is detached.
        if (getActivity() == null) {
            return;
        }
        loadImages();
    }

    public void initView() {
        onBackStepLoad();
    }

    /**
     * loads the step images and styles the bottom bar and back button.
     */
    private void onBackStepLoad() {
        // bottomBar, the images and prevButton come from bindViews, which onCreateView always runs
        // just before this.
        if(rootView == null)
        {
            return;
        }

        bottomBar.setBackgroundColor(ThemeColors.colorDark);

        Drawable img = SkinStrings.getDrawable(WAApplication.instance, 0, "deviceaddflow_setup_fabriq_1of4");
        if(img != null)
        {
            step1Image.setImageDrawable(img);
        }else
        {
            step1Image.setBackgroundColor(resources.getColor(R.color.transparent));
        }





        Bitmap bitmap = null;
        // Only variants 1 and 2 have help images. Any other value leaves bitmap null, and the help
        // image becomes transparent. Each variant decodes its image once and caches it by name.
        if (FragEasyLinkBackBase.productVariant == 1) {
            bitmap = WAApplication.instance.getBitmap("launchflow_help_fabriq_004");
            if (bitmap == null) {
                bitmap = BitmapLoader.decodeResource(WAApplication.instance.getResources(), SkinImages.getImageId("launchflow_help_fabriq_004"));
                WAApplication.instance.putBitmap("launchflow_help_fabriq_004", bitmap);
            }
        } else if (FragEasyLinkBackBase.productVariant == 2) {
            bitmap = WAApplication.instance.getBitmap("launchflow_help_fabriq_004_1");
            if (bitmap == null) {
                bitmap = BitmapLoader.decodeResource(WAApplication.instance.getResources(), SkinImages.getImageId("launchflow_help_fabriq_004_1"));
                WAApplication.instance.putBitmap("launchflow_help_fabriq_004_1", bitmap);
            }
        }



        if (bitmap != null) {
            helpImage.setImageBitmap(bitmap);
        } else {
            helpImage.setImageDrawable(new ColorDrawable(resources.getColor(R.color.transparent)));
        }


        Drawable imgDraw = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        if (imgDraw != null) {
            // Bounds are set because setCompoundDrawables draws with the drawable's own bounds.
            imgDraw.setBounds(0, 0, imgDraw.getMinimumWidth(), imgDraw
                    .getMinimumHeight());
            prevButton.setCompoundDrawables(imgDraw, null, null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both variant keys are removed, whichever was loaded, so the help bitmap is dropped from
        // the cache and a new instance decodes it again.
        WAApplication.instance.removeBitmap("launchflow_help_fabriq_004");
        WAApplication.instance.removeBitmap("launchflow_help_fabriq_004_1");
    }
}
