/*
 * Shows a static "Logging into Amazon" screen, with a progress bar and a label under a header
 * whose back arrow is hidden and whose right-hand button reads Cancel. The view is inflated once
 * and then kept, and the header button's action is handled by the base class.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.utils.CircularProgressBar.developer.SimpleProgressBar;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;

public class FragAmazonLogging extends FragIOTAccountLoginBase {


    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so coming back to this fragment reuses it and the setup
        // steps below run only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_logging, null);
            initViews();
            setupListeners();
            initContent();

            bindClickListeners(rootView);

        }
        return rootView;
    }

    SimpleProgressBar progressBar;
    private TextView labelText;

    public void initViews(){

        progressBar = (SimpleProgressBar)rootView.findViewById(R.id.anim_load);
        labelText = (TextView)rootView.findViewById(R.id.tv_label1);
        labelText.setText(SkinStrings.get("Logging into Amazon"));


        // Back is hidden, and the header's button, labeled Cancel, is shown in its place.
        setBackVisible(rootView,false);
        setButtonVisible(rootView,true);
        setTitleText(rootView, SkinStrings.get("Link alexa skill"));
        setButtonText(rootView, SkinStrings.get("Cancel"));
    }

    public void setupListeners() {

    }

    public void initContent(){
        initHeader();
    }

    private void initHeader(){
        applyTheme(rootView);
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

}
