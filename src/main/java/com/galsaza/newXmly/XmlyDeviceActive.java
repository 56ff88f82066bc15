/*
 * A fragment that activates the device with a code the user enters. setCredentials must supply the
 * app key, secret and device id first. The id is shown on screen, and all three feed a signed POST
 * to the activation endpoint. A reply with code 201 and "device activated", or code 0 and
 * "success", opens the music fragment. Any other reply, or a request error, closes the loading
 * dialog and shows XmlyActiveDialog. A timer on the main thread also closes the loading dialog
 * after ten seconds.
 */
package com.galsaza.newXmly;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.setup.WiFiSetupManager;
import com.galsaza.action.signing.ApiRequestSigner;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.DeviceActiveBean;
import com.galsaza.utils.IotResponses.ApiCallbacks.NameValuePair;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.dlg.XmlyActiveDialog;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.xmlyactivation.XmlyActivation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XmlyDeviceActive extends Fragment {


    private String appKey;
    private String secret;
    private String deviceId;

    /**
     * Bound to the main looper and used only for the dialog timeout. onDestroyView clears it, so
     * the timeout cannot fire after the view is gone.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private View rootView;
    private TextView uuidView;
    private EditText codeEdit;
    private View backView;
    private View activeButton;
    private View getCodeButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.xmly_device_active, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupListeners();
        showDeviceId();
    }

    @Override
    public void onDestroyView() {
        mainHandler.removeCallbacksAndMessages(null);
        // Also closes the loading dialog, so leaving during a request does not leave it shown.
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        super.onDestroyView();
    }

    public void setCredentials(String appKey, String secret, String deviceId) {
        this.appKey = appKey;
        this.secret = secret;
        this.deviceId = deviceId;
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        backView = rootView.findViewById(R.id.xmly_device_active_back);
        uuidView = rootView.findViewById(R.id.xmly_device_uuid);
        codeEdit = rootView.findViewById(R.id.xmly_active_code_et);
        activeButton = rootView.findViewById(R.id.xmly_active_btn);
        getCodeButton = rootView.findViewById(R.id.xmly_active_code_get);
    }

    private void setupListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In MusicContentPagersActivity, going back shows the browse page; in any other
                // host the activity is finished.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                } else {
                    getActivity().finish();
                }
            }
        });

        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeEdit.getText().toString();
                // An empty code sends no request and gives no feedback.
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                activateDevice(code);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = WAApplication.instance.getAppName();
                String url = "";
                // The help page is chosen by app name, ignoring case, from two pairs of names. Any
                // other name opens nothing.
                if ("iEAST".equalsIgnoreCase(name) || "iEastPlay".equalsIgnoreCase(name)) {
                    url = "https://www.vendor-one.example/app/get-ximalaya-license";
                } else if ("AudioCast".equalsIgnoreCase(name) || "AudioCastPro".equalsIgnoreCase(name)) {
                    url = "https://vendor-two.example/app/get-ximalaya-license";
                }
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void showDeviceId() {

        if (uuidView != null) {
            // Shows whatever deviceId holds, which is null if setCredentials was not called first.
            uuidView.setText("设备序列号：" + deviceId);
        }
    }

    public void activateDevice(String code) {
        List<NameValuePair> params = new ArrayList<>();
        // sorted map so the signature is computed over the parameters in key order
        Map<String, String> body = new TreeMap<>();
        body.put("app_key", appKey);
        // Each request gets a new random nonce and the current time in milliseconds, so repeated
        // taps produce different signatures.
        body.put("nonce", WiFiSetupManager.getInstance().randomString());
        body.put("timestamp", System.currentTimeMillis() + "");
        body.put("deviceCode", code);
        body.put("deviceId", deviceId);

        // The signature covers the five body entries before sign is added, so sign is not part of
        // what is signed.
        String sign = ApiRequestSigner.getInstance().signWithSecret(body, secret);
        // Parameters go out in the TreeMap's key order: app_key, deviceCode, deviceId, nonce,
        // timestamp, and then sign last.
        for (Map.Entry<String, String> entry : body.entrySet()) {
            params.add(new NameValuePair(entry.getKey(), entry.getValue()));
        }

        params.add(new NameValuePair("sign", sign));

        String hint = SkinStrings.get("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, hint);

        // Clearing pending callbacks restarts the ten-second timeout on every tap, so only the
        // latest tap's timer can close the dialog.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);

        HttpClient.getInstance().post(XmlyActivation.getInstance().getBaseUrl() + "/api/device/activate", new ResultCallback() {
            @Override
            public void onSuccess(Object responseObject) {
                super.onSuccess(responseObject);
                HttpResponse response = (HttpResponse) responseObject;
                String activate = response.body;

                CipherUtils.logLong("xxxx", "activate = " + activate);

                DeviceActiveBean bean = GsonUtils.fromJson(activate, DeviceActiveBean.class);
                // A null bean counts as a rejected reply. Code and message must match exactly,
                // with case: code 201 with "device activated" passes, but code 201 with "success"
                // does not.
                if (bean != null
                        && ((bean.getCode() == 201 && TextUtils.equals("device activated", bean.getMsg()))
                        || (bean.getCode() == 0 && TextUtils.equals("success", bean.getMsg())))
                ) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                    XmlyActivation.getInstance().showMusicFragment(getActivity());

                } else {
                    // A rejected reply goes through the same handler as a request error, so the
                    // user sees the same dialog in both cases.
                    onError(new Exception("activate error: = " + activate));
                }
            }

            @Override
            public void onError(final Exception e) {
                // A detached fragment gets no dialog and no change to the loading dialog.
                if (getActivity() == null) {
                    return;
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                e.printStackTrace();
                new XmlyActiveDialog(getActivity()).show();
            }

        }, params);
    }
}
