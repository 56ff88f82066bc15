/*
 * Failure page of the device-binding flow. Retry pops the top back-stack entry so the previous
 * page shows again; any retry of the work is left to that page's own lifecycle. Skip asks the host
 * AccountLoginActivity to exit. The view is inflated once, and its header shows only the title, as
 * on the binding page.
 */
package com.galsaza.view.iotaccountcontrol.edge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Fragment shown when device binding fails.
 * Provides "Retry" to go back and try again, and "Skip" to exit the flow.
 */
public class FragIOTBindFailedEDGE extends FragDirectLinkBase {
    private View rootView = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Button retryButton;
    private Button skipButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only the first time; returning to this page reuses the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_iot_add_failed, null);
            initViews();
            setListeners();
            setupContent();
        }
        return rootView;
    }

    public void initViews() {
        setHeaderTitle(rootView, SkinStrings.getString("ALMOST DONE"));
        setHeaderBackVisible(rootView, false);
        setHeaderNextVisible(rootView, false);

        // Both buttons are found here before setListeners attaches to them.
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        skipButton = (Button) rootView.findViewById(R.id.btn_skip);
    }

    public void setListeners() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountLoginActivity) getActivity()).exitActivity();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack is asynchronous; the previous page returns once the fragment
                // manager runs the pop.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public void setupContent() {
        // Only applies the theme to the root view.
        hideLoading();
    }

    private void hideLoading() {
        updateTheme(rootView);
    }
}
