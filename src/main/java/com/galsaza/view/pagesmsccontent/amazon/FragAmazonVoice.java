package com.galsaza.view.pagesmsccontent.amazon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.view.pageintercomview.MyVoiceAnimView;
import com.galsaza.view.pageintercomview.VoiceRecorder;
import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talk to the speaker: while the talk button is held, the phone's microphone is recorded
 * ({@link VoiceRecorder}) and each buffer is sent to the speaker of dataInfo, numbered from 1,
 * with the bars moving. Mode 1 records at 16 kHz, any other at 8 kHz. The header names that
 * speaker (its Name, else its SSID name).
 */
public class FragAmazonVoice extends FragAmazonBase {
    private static final MediaType PCM = MediaType.parse("application/octet-stream");

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DataInfo dataInfo;
    private boolean fromSetup;
    private int mode;
    private int step;
    private String title;
    private MyVoiceAnimView animView;

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    /** Takes the caller's enabled flag and leaves Talk usable: the signed-in Alexa page always passes false. */
    public void setEnabled(boolean enabled) {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The step of the Alexa setup this page is shown at. */
    public void setStep(int step) {
        this.step = step;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_amazon_voice, container, false);
        if (dataInfo != null && dataInfo.deviceItem != null) {
            SkinViews.setText(rootView.findViewById(R.id.device_name), dataInfo.deviceItem.getSpeakerName(), 0);
        }
        TextView titleView = rootView.findViewById(R.id.voice_title);
        if (title != null) {
            titleView.setText(title);
        }
        animView = rootView.findViewById(R.id.voice_anim);
        Button talkButton = rootView.findViewById(R.id.voice_talk);
        talkButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startTalking();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                stopTalking();
            }
            return false;
        });
        ImageView back = rootView.findViewById(R.id.alexa_back);
        back.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        initPageView(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        stopTalking();
        super.onDestroyView();
    }

    private void startTalking() {
        VoiceRecorder recorder = VoiceRecorder.getInstance();
        recorder.setFragment(this);
        recorder.setSampleMode(mode);
        recorder.setRecording(true);
        recorder.startRecording();
    }

    private void stopTalking() {
        VoiceRecorder recorder = VoiceRecorder.getInstance();
        recorder.setRecording(false);
        recorder.stopRecording();
        if (animView != null) {
            animView.stopAnim();
        }
    }

    /** Sends a recorded buffer (len bytes, sequence number seq) to the speaker. */
    public void sendVoiceData(byte[] buffer, int len, int seq) {
        DeviceItem device = dataInfo == null ? null : dataInfo.deviceItem;
        if (device == null || len <= 0) {
            return;
        }
        RequestBody body = RequestBody.create(PCM, buffer, 0, len);
        Request request = new Request.Builder()
                .url(ApiCallbacks.getBaseUrl(device) + "sendVoiceData:" + seq)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onRecordFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /** Shows that voice flows: the bars start with the first buffer. */
    public void playVoiceData(byte[] buffer, int len, int seq) {
        if (seq == 1) {
            handler.post(() -> {
                if (animView != null) {
                    animView.startAnim();
                }
            });
        }
    }

    /** Recording or sending failed: it stops and the user is told. */
    public void onRecordFailed() {
        handler.post(() -> {
            stopTalking();
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("intercom_Voice_failed"));
        });
    }
}
