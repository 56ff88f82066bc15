/*
 * Shows the first page of direct setup: a congratulations message naming the product, a banner
 * image, and buttons to start or get help. onCreateView binds views and sets the translated texts,
 * wires the buttons, and then loads the banner and the help button's state drawable. Get started
 * opens the first setup step and Help opens the help page. Hiding this page moves the activity to
 * the device search step.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinImages;
import com.zalsabex.SkinStateDrawables;
import com.zalsabex.SkinStrings;
import com.zalsabex.SkinTheme;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.BitmapLoader;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

public class FragFabriqDirectStartPage extends FragDirectLinkBase {

    private View rootView = null;
    private ImageView bannerImage = null;
    private Button getStartedButton = null;
    private Button helpButton = null;
    private Resources resources = null;
    private Handler handler = new Handler();
    TextView congratsText;
    TextView descText;
    TextView setupHintText;
    TextView alreadySetupText;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once. Binding and text setup still run on every call, so the same views get
        // their texts and listeners again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_fabriq_direct_start_page, null);
        }
        bindViews();
        setClickListeners();
        initView();
        return rootView;
    }

    /**
     * bind views with variables.
     */
    public void bindViews() {
        resources = WAApplication.instance.getResources();
        congratsText = (TextView) rootView.findViewById(R.id.vtxt1);
        descText = (TextView) rootView.findViewById(R.id.vtxt2);
        setupHintText = (TextView) rootView.findViewById(R.id.vtxt3);
        alreadySetupText = (TextView) rootView.findViewById(R.id.vtxt4);
        bannerImage = (ImageView) rootView.findViewById(R.id.vimg1);
        getStartedButton = (Button) rootView.findViewById(R.id.vbtn1);
        helpButton = (Button) rootView.findViewById(R.id.vbtn2);

        congratsText.setText(SkinStrings.getString("CONGRATULATIONS!"));
        // String.format ignores unused arguments, so if the translated template has no
        // placeholder, productName is silently left out.
        String descString = String.format(SkinStrings.getString("fabriq_txt_004"), productName);
        descText.setText(descString);
        setupHintText.setText(SkinStrings.getString("In order to setup your speaker, we need to connect your speaker to a Wi-Fi network."));
        getStartedButton.setText(SkinStrings.getString("GET STARTED"));
        alreadySetupText.setText(SkinStrings.getString("Already set up your speaker?"));
        helpButton.setText(SkinStrings.getString("HELP"));

    }

    /**
     * set button click listeners.
     */
    public void setClickListeners() {
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is cast without a check, so the host must be a LinkDeviceAddActivity
                // that is still attached when the button is clicked.
                FragFabriqDirectStep1 frag= new FragFabriqDirectStep1();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag,true);
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragFabriqDirectHelp frag= new FragFabriqDirectHelp();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag,false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH, true);
    }

    /**
     * Empty override, so a back step on this first page does nothing here.
     */
    @Override
    public void onBackStep() {

    }

    public void initView() {
        loadBanner();
    }

    /**
     * load the banner
     */
    private void loadBanner() {
        if (rootView == null) {
            return;
        }
        // Bitmaps are cached app-wide by name. On a miss the skin image is decoded and stored, so
        // later visits reuse the decoded bitmap.
        Bitmap bitmap = WAApplication.instance.getBitmap(productImageName);
        if (bitmap == null) {
            bitmap = BitmapLoader.decodeResource(WAApplication.instance.getResources(), SkinImages.getImageId(productImageName));
            WAApplication.instance.putBitmap(productImageName, bitmap);
        }

        if (bitmap != null) {
            bannerImage.setImageBitmap(bitmap);
        } else {
            bannerImage.setBackgroundColor(resources.getColor(R.color.transparent));
        }

        // Built from the default and highlighted skin images for the current theme. If no drawable
        // is returned, the help button keeps its layout background.
        StateListDrawable drawable = SkinStateDrawables.forActivity(getActivity()).getStateDrawable(getResources(), SkinTheme.getCurrentTheme(), "launchflow_devicesearchfail_fabriq_003_default", "launchflow_devicesearchfail_fabriq_003_highlighted");

        if(helpButton != null && drawable != null){
            helpButton.setBackgroundDrawable(drawable);
        }
    }
}
