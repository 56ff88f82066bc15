/*
 * WPS step of the link wizard. It shows a looping WPS animation each time the page resumes. Back
 * returns to the password step and Next goes on to device configuration, both through the host
 * LinkDeviceAddActivity.
 */
package com.galsaza.view.pagesmsccontent.doss;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.utils.anim.AnimationUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

public class FragEasyLinkWPS_Doss extends FragEasyLinkBackBase {

    /**
     * Cached so the layout is inflated once and reused; on reuse it is detached from its old
     * parent before being returned.
     */
    private View rootView = null;
    private ImageView wpsGifView = null;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_wpsgif_doss, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(rootView);
                }
            }
        }
        // Order matters: setupViews fills in wpsGifView, which onResume later uses.
        setupViews();
        bindListeners();
        initData();
        initPageView(rootView);
        return rootView;
    }

    public void setupViews() {

        setPrevButtonText(rootView, SkinStrings.getString("adddevice_BACK"));
        setNextButtonText(rootView, SkinStrings.getString("adddevice_NEXT"));

        // Only looked up here; the animation itself is attached in onResume.
        wpsGifView = (ImageView) rootView.findViewById(R.id.img_WPS_gifpic);

    }

    public void bindListeners() {

    }

    public void initData() {

        initExtras();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	wpsGifView.setVisibility(View.VISIBLE);
    	// The animation is fetched again on every resume, set as the image background, made to
    	// loop with setOneShot(false) and started.
    	AnimationDrawable btn_start = AnimationUtils2.getWpsAnimation();
    	if(btn_start != null && wpsGifView != null) {
		   	wpsGifView.setBackground(btn_start);
		   	btn_start.setOneShot(false);
		   	btn_start.start();
		}
    }

    @Override
    public void onPrevious() {
        // Back returns to password entry so the user can change the password.
        super.onPrevious();

        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }

    @Override
    public void onNext() {
        // Next moves on to the device configuration step.
        super.onNext();
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_STEP_DEVICE_CONFIG);
    }

    private void initExtras() {
    }

}
