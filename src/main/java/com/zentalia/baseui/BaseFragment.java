/*
 * Abstract base for content fragments. It inflates the layout chosen by the subclass, pads the top
 * when no trial is active, and consumes touches on its root. When its activity is created, it
 * registers for device account notifications and then calls initViews, initListeners and loadData
 * in that order. An optional title view doubles as a retry tip that hides itself and reloads data
 * when tapped.
 */
package com.zentalia.baseui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentalia.lpmdpkit.observer.LPDeviceAccountStatusObservable;
import com.zentalia.lpmdpkit.observer.LPDeviceObserverManager;
import com.zentalia.lpmdpkit.observer.LPNotification;
import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.playlist.PlaylistContext;

public abstract class BaseFragment extends Fragment implements View.OnTouchListener, LPDeviceAccountStatusObservable {
    protected View rootView;
    private int mode = -1;
    /**
     * Set by FragmentNavigator when this fragment is placed in another fragment's child manager.
     */
    protected Fragment parentFragment;
    private boolean interactive;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setParentFragment(Fragment parentFragment){
        this.parentFragment= parentFragment;
    }

    public void setInteractive(boolean inter){
        this.interactive = inter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!PlaylistContext.isTrialActive) {
            // Top padding of width_24 applies only outside trial mode; it is set before
            // requestLayout so the new padding is measured.
            view.setPadding(0, PlaylistContext.appResources.getDimensionPixelSize(R.dimen.width_24), 0, 0);
        }
        super.onViewCreated(view, savedInstanceState);

        view.requestLayout();

        view.setOnTouchListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This registration is paired with the unregister in onDestroyView, so a fragment whose
        // view is gone no longer receives account notifications.
        LPDeviceObserverManager.getInstance().register(this);

        initViews();
        initListeners();
        loadData();
    }

    public void setTitleView(TextView view){
        titleView = view;
        if( titleView != null ){
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTip(false,"");
                    loadData();
                }
            });
        }
    }

    /**
     * With showTip true the view becomes visible and keeps its previous text when description is
     * null or empty; with false it is hidden. Without a title view the call does nothing.
     */
    public void showTip(boolean showTip, String description){
        if( titleView != null ) {
            if (showTip) {
                titleView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(description)) {
                    titleView.setText(description);
                }
            }else{
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        LPDeviceObserverManager.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes each touch that reaches the root view, so it is handled here
        // instead of being left unhandled.
        return true;
    }

    @Override
    public void updateAccountStatus(LPNotification aNotification) {

    }

    /**
     * Read in onCreateView. The other three abstract methods run once per onActivityCreated, and
     * loadData also reruns whenever the title tip is tapped.
     */
    protected abstract int getLayoutId();
    protected abstract void initViews();
    protected abstract void initListeners();
    protected abstract void loadData();
}
