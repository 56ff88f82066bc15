/*
 * Shows the instruction to hold the device's PAIR button, with a single or cycling image taken
 * from setupImages, and a Continue button. onCreateView binds views and sets labels, loads the
 * images, styles the title and bottom bar, and then sets up the title bar. Continue steps back out
 * of this page and opens the system Wi-Fi settings screen.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ImageSequencer;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

import java.util.List;

public class FragFabriqDirectSetup extends FragDirectLinkBase {
    private View rootView = null;
    private Button continueButton = null;
    private Button prevButton;
    private Resources resources;
    View bottomBar;
    TextView titleText;
    TextView subtitleText;
    private ImageView wpsImage;
    private ImageSequencer wpsSequencer;
    private View.OnAttachStateChangeListener wpsAttachListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused. Everything below runs on each onCreateView, so texts,
        // listeners and images are applied again to the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_fabriq_direct_setup, null);
        }
        resources = WAApplication.instance.getResources();
        bindViews();
        setContinueListener();
        initSetupView();

        initTitleBar(rootView);

        return rootView;
    }

    public void bindViews() {
        bottomBar = rootView.findViewById(R.id.easy_link_step_btm);
        titleText = (TextView) rootView.findViewById(R.id.txt_lable1);
        subtitleText = (TextView) rootView.findViewById(R.id.txt_lable2);
        wpsImage =  (ImageView) rootView.findViewById(R.id.vimg_wps);
        continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        prevButton = (Button) rootView.findViewById(R.id.veasy_link_prev);



        continueButton.setText(SkinStrings.getString("CONTINUE"));
        setTitleText(rootView, SkinStrings.getString("SETUP"));
        showNextButton(rootView, false);
        showBackButton(rootView, false);

        // Runs on every onCreateView. With the view kept, each call replaces the previous sequencer
        // and detach listener on the same image.
        loadWpsImages();
    }


    /**
     * Shows a single image, or cycles through the images while the view is attached.
     */
    private void loadWpsImages()
    {
        List<Integer> images = setupImages;
        // A null or empty list leaves the image as the layout set it.
        if(images != null && images.size()>0 )
        {
            if(null != wpsImage)
            {
                if(images.size() == 1)
                {
                    // A single image needs no sequencer, so none is created and no detach listener
                    // is added.
                    wpsImage.setImageResource(images.get(0).intValue());
                }else
                {
                    // The sequencer and listener from an earlier onCreateView are stopped and
                    // removed first, so only one sequence drives the image.
                    if (wpsSequencer != null) {
                        wpsSequencer.stop();
                    }
                    if (wpsAttachListener != null) {
                        wpsImage.removeOnAttachStateChangeListener(wpsAttachListener);
                    }
                    final ImageSequencer sequencer = new ImageSequencer();
                    wpsSequencer = sequencer;
                    sequencer.start(wpsImage, images);
                    sequencer.setOptions(true, 600);

                    // The listener holds the local sequencer, not the field, so it stops exactly
                    // the one it was made with. Attaching only logs, so a sequence stopped by a
                    // detach stays stopped until loadWpsImages runs again.
                    wpsAttachListener = new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            LogHelper.logger.log("NOVA-UI", "onViewAttachedToWindow");
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            LogHelper.logger.log("NOVA-UI", "onViewDetachedFromWindow");
                            sequencer.stop();
                        }
                    };
                    wpsImage.addOnAttachStateChangeListener(wpsAttachListener);
                }
            }
        }
    }


    /**
     * set the continue button listener, when the button is clicked, step back
     * and open the system Wi-Fi settings.
     */
    public void setContinueListener() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back first pops this page, so returning from Wi-Fi settings lands on
                // the previous page rather than here.
                onBackStep();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);

            }
        });
    }

    /**
     * initialize the wifi setup view.
     */
    public void initSetupView() {
        applyStyle();
    }

    private void applyStyle()
    {
        bottomBar.setBackgroundColor(ThemeColors.colorDark);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; a drawable with empty bounds would not show.
        Drawable imgDraw = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        if (imgDraw != null) {
            imgDraw.setBounds(0, 0, imgDraw.getMinimumWidth(), imgDraw
                    .getMinimumHeight());
            prevButton.setCompoundDrawables(imgDraw,
                    null, null, null);
        }

        if(titleText != null)
        {
            String str = SkinStrings.getString("Press and hold the PAIR button on your device as show below to enter into setup mode.");
            // Puts brandName in place of each occurrence of the placeholder word in the translated
            // string.
            str = str.replaceAll("Acmesound", brandName);
            titleText.setText(str);
        }

        if(subtitleText != null)
        {
            subtitleText.setVisibility(View.GONE);
        }

    }



    @Override
    protected boolean handleBackKey() {
        return false;
    }

    @Override
    public void onBackStep() {
        // super runs first, then this fragment is popped from the activity's back stack.
        super.onBackStep();
        FragmentSwitcher.popBackStack(getActivity());
    }

    @Override
    public void onNextStep() {
        super.onNextStep();
    }
}
