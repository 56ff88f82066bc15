package com.zentalia.amazonmusic_library.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zentalia.amazonmusic_library.utils.PrimeMusicNotifier;

import java.util.Observer;

/**
 * Base of the Amazon Music pages: inflates the page's layout into rootView, then finds its views,
 * loads its data and sets its listeners, in that order. While its view exists the page observes
 * {@link PrimeMusicNotifier}. It can show a loading dialog.
 */
public abstract class BaseFragment extends Fragment implements Observer {
    protected View rootView;
    private ProgressDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract void loadData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PrimeMusicNotifier.getInstance().addObserver(this);
        initViews();
        loadData();
        initListeners();
    }

    @Override
    public void onDestroyView() {
        PrimeMusicNotifier.getInstance().deleteObserver(this);
        hideLoading();
        super.onDestroyView();
    }

    /** Shows a loading dialog with the message (none when null). */
    public void showLoading(String message) {
        if (getActivity() == null) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
