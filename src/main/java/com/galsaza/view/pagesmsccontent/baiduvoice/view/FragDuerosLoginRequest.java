/*
 * Exchanges a DuerOS authorization code for tokens and pushes them to the device, showing a
 * progress page while it works. onActivityCreated starts the chain: requestTokenByCode calls
 * DuerosAccountApi.getTokenByCode, and TokenCodeCallback copies the tokens into loginInfo and
 * calls requestAccessToken. AccessTokenCallback's success then opens FragDuerosLoginSuccess. Each
 * step retries itself up to three times before showFailure opens FragDuerosLoginFailed. The
 * inherited dataInfo, loginInfo and bindInfo fields must be set before the fragment is shown.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.CircularProgressBar.developer.SimpleProgressBar;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import config.ThemeColors;

public class FragDuerosLoginRequest extends FragDuerosBase {
    SimpleProgressBar progressBar;
    Button backButton;
    TextView labelText, titleView;

    /**
     * Created on the constructing thread's Looper; showSuccess and showFailure post their fragment
     * switch through it.
     */
    Handler handler = new Handler();

    /**
     * Each callback is created once for the fragment, so its retry counter carries over from one
     * retry to the next.
     */
    FragDuerosLoginRequest.TokenCodeCallback tokenCodeCallback = new TokenCodeCallback();
    FragDuerosLoginRequest.AccessTokenCallback tokenCallback = new FragDuerosLoginRequest.AccessTokenCallback();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views are in place before any result can switch pages.
        requestTokenByCode();
    }

    //入口
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_request, container, false);
        initViews();
        bindListeners();
        bindData();
        return rootView;
    }


    @Override
    public void initViews() {
        progressBar = rootView.findViewById(R.id.anim_load);
        labelText = rootView.findViewById(R.id.tv_label0);
        backButton = rootView.findViewById(R.id.vback);
        titleView = rootView.findViewById(R.id.vtitle);
        labelText.setText(SkinStrings.getString("dueros_Landing") + "...");
        backButton.setVisibility(View.GONE);

        // The title comes from the device Name, falling back to ssidName when Name is empty.
        if (dataInfo.deviceItem != null) {
            if (dataInfo.deviceItem != null) {
                String name = dataInfo.deviceItem.Name;
                if (StringUtils.isEmpty(name)) name = dataInfo.deviceItem.ssidName;
                if (titleView != null) {
                    SkinViews.setText(titleView, name, 0);
                }
            }
        }
        initPageView(rootView);
    }

    @Override
    public void bindListeners() {
    }

    public void bindData() {
        applyTheme();
    }

    protected void applyTheme() {
        labelText.setTextColor(ThemeColors.colorText);
    }

    private void requestTokenByCode() {
        if (getActivity() == null) return;
        // Any missing input goes straight to the failure page without calling the API.
        if (dataInfo == null || dataInfo.deviceItem == null
                || loginInfo == null || bindInfo == null) {
            showFailure();
            return;
        }


        // The API call is issued from the activity's UI thread, and its result arrives in
        // tokenCodeCallback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DuerosAccountApi.getTokenByCode(bindInfo, loginInfo.code, tokenCodeCallback);
            }
        });

    }

    private void showFailure() {
        // Posting through handler runs the page switch on the handler's Looper, whichever thread
        // the callback came from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragDuerosLoginFailed fm = new FragDuerosLoginFailed();
                fm.setDataInfo(dataInfo);
                fm.setLoginInfo(loginInfo);
                fm.setBindInfo(bindInfo);
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, fm, false);
            }
        });
    }

    private void showSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragDuerosLoginSuccess fm = new FragDuerosLoginSuccess();
                fm.setDataInfo(dataInfo);
                fm.setLoginInfo(loginInfo);
                fm.setBindInfo(bindInfo);
                FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, fm, false);
            }
        });
    }

    private void requestAccessToken() {
        if (getActivity() == null)
            return;

        if (dataInfo == null || dataInfo.deviceItem == null
                || loginInfo == null || bindInfo == null) {
            showFailure();
            return;
        }
        // Sends both tokens to the device described by deviceItem; tokenCallback receives the
        // outcome.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DuerosAccountApi.setAccessToken(dataInfo.deviceItem, loginInfo.access_token, loginInfo.refresh_token, tokenCallback);
            }
        });

    }

    class AccessTokenCallback extends ResultCallback {
        /**
         * Counts setAccessToken retries: failures one to three each call requestAccessToken again
         * and the fourth calls showFailure, so at most four attempts run. A success resets the
         * count to 0.
         */
        private int retryCount = 0;

        @Override
        public void onSuccess(Object result) {
            AppLogger.log("MUZO-UI", "Dueros setTokenCallback success");
            retryCount = 0;
            System.gc();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // fromAddr 0, 1 and 2 all lead to the success page; any other value stays on
                    // this page.
                    if (dataInfo.fromAddr == 1) {
                        showSuccess();

                    } else if (dataInfo.fromAddr == 0) {
                        showSuccess();
                    } else if (dataInfo.fromAddr == 2) {
                        showSuccess();
                    }
                }
            });
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.log("MUZO-UI", "Dueros setAccessToken failure   " + e.getLocalizedMessage());
            if (retryCount < 3) {
                retryCount++;
                requestAccessToken();
                return;
            }
            showFailure();
        }
    }

    class TokenCodeCallback implements DuerosAccountApi.DuerosLoginCallback {
        private int retryCount = 0;

        @Override
        public void onSuccess(DuerosLoginInfo info) {
            AppLogger.log("MUZO-UI", "Dueros getTokenByCode onSuccess");
            // Only a result whose requestType is "access_token" moves the flow on. Its access and
            // refresh tokens are copied into the shared loginInfo before requestAccessToken reads
            // them.
            if (info.requestType.equals("access_token")) {
                retryCount = 0;
                loginInfo.access_token = info.access_token;
                loginInfo.refresh_token = info.refresh_token;
                requestAccessToken();
            }
        }

        @Override
        public void onFailure(int code, Exception e) {
            AppLogger.log("MUZO-UI", "Dueros getTokenByCode onFailed "+code+" " + e.getLocalizedMessage());
            // Same budget as AccessTokenCallback: three re-requests with the same code, then a
            // toast showing the error code and the failure page.
            if (retryCount < 3) {
                retryCount++;
                requestTokenByCode();
                return;
            }
            WAApplication.instance.showToast(getActivity(), true, "Code = " + code);
            showFailure();
        }
    }


}
