package com.galsaza.action.prime;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.zentalia.amazonmusic_library.bean.ErrorReportData;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.common.LoadingListener;
import com.zentalia.amazonmusic_library.utils.FragmentUtils;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.JsonUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.view.account.AMLogin;

import org.json.JSONObject;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of the Amazon Music (Prime) pages: messages and dialogs, the explicit songs
 * setting and sign-out on the current speaker, and playing nodes there as a queue; and what the
 * speaker reports of Prime (a sign-out, a play error, other events).
 */
public class PrimeMusicHelper implements GlobalCallbacks.HostCallback, GlobalCallbacks.PlayListener {

    private static DeviceItem device() {
        return WAApplication.instance.currentDevice;
    }

    private static void command(String command, ResultCallback callback) {
        DeviceItem device = device();
        if (device == null) {
            return;
        }
        ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + command, callback);
    }

    /** The explanation in an error report (JSON), or the text itself when it is none. */
    private static String explanation(String report) {
        try {
            ErrorReportData data = JsonUtils.fromJson(report, ErrorReportData.class);
            if (data != null && !TextUtils.isEmpty(data.getExplanation())) {
                return data.getExplanation().replaceAll("&#x2F;", "/");
            }
        } catch (RuntimeException e) {
            LogHelper.AppLogger.log("PRIMEMUSIC", "not an error report: " + report);
        }
        return report;
    }

    /** The speaker signed out of Prime: the phone forgets the account too. */
    public static void onLogout() {
        LogUtils.clearToken();
        PrimeSession.loginChecked = false;
    }

    /** The speaker could not play a track; shows the explanation of its error report. */
    public static void showPlayError(FragmentActivity activity, String report) {
        WAApplication.instance.showToast(activity, true, explanation(report));
    }

    /** Another Prime event of the speaker: its explanation or message, when it has one, is shown. */
    public static void handleMessage(FragmentActivity activity, String message) {
        LogHelper.AppLogger.log("PRIMEMUSIC", "event: " + message);
        try {
            JSONObject json = new JSONObject(message);
            String text = json.optString("explanation", json.optString("message"));
            if (!TextUtils.isEmpty(text)) {
                WAApplication.instance.showToast(activity, true, text);
            }
        } catch (Exception e) {
            LogHelper.AppLogger.log("PRIMEMUSIC", "not JSON: " + message);
        }
    }

    @Override
    public void showMessage(FragmentActivity activity, String message) {
        WAApplication.instance.showToast(activity, true, message);
    }

    @Override
    public void showError(FragmentActivity activity, String error) {
        WAApplication.instance.showToast(activity, true, explanation(error));
    }

    @Override
    public void reportError(FragmentActivity activity, String report) {
        WAApplication.instance.showToast(activity, true, explanation(report));
    }

    @Override
    public void showConfirmDialog(final FragmentActivity activity, String title, String message, String cancel,
                                  String confirm, final int explicit, final LoadingListener listener) {
        DialogHelper.showDialog(activity, title, message, cancel, confirm, new DialogHelper.DialogCallback() {
            @Override
            public void onConfirm() {
                LogUtils.saveExplicitSetting(activity, explicit);
                setExplicitState(activity, explicit);
                listener.onStart();
            }

            @Override
            public void onClose() {
                listener.onFinish();
            }
        });
    }

    /** Tells the speaker whether to block explicit songs (1) or not (0). */
    @Override
    public void setExplicitState(FragmentActivity activity, int explicit) {
        command("setPrimeExplicit:" + explicit, null);
    }

    /** Signs the speaker and the phone out of Prime, and opens the sign-in page in the frame. */
    @Override
    public void logout(FragmentActivity activity, int frameId) {
        command("primeLogout", null);
        onLogout();
        AMLogin login = new AMLogin();
        login.setFrameId(frameId);
        DeviceItem device = device();
        login.setUuid(device == null ? "" : device.devStatus.uuid);
        FragmentUtils.replace(activity, frameId, login, false);
    }

    @Override
    public void onBackClick(FragmentActivity activity) {
        activity.onBackPressed();
    }

    @Override
    public void onFragmentStart(boolean showHeader) {
        FragMenuContentCT.setHeaderVisible(showHeader);
    }

    /**
     * Makes the nodes the speaker's queue, named after the list (loadType), and plays it from the
     * node at index; url and the page number (playAll) tell the speaker where it loads more.
     */
    @Override
    public void refreshAndPlay(FragmentActivity activity, NodeInfo playNode, NodeInfo prevNode, int index,
                               int playAll, String url, int page, String loadType) {
        DeviceItem device = device();
        if (device == null || playNode == null) {
            return;
        }
        DlnaServiceProvider service = ServiceManager.getInstance().getService(device.uuid);
        if (service == null) {
            return;
        }
        List<NodeInfo> nodes = new ArrayList<>();
        nodes.add(playNode);
        if (prevNode != null) {
            nodes.add(prevNode);
        }
        SourceItemBase source = new SourceItemBase();
        source.Name = loadType == null ? "Prime" : loadType;
        source.Source = "Prime";
        source.SearchUrl = url;
        source.CurrentPage = playAll;
        int current = Math.max(index, 0);
        String queue = PlayListXmlBuilder.nodeListToPlaylistXml(source, nodes, current);
        service.createQueue(queue, "", source.Name, current + 1);
    }
}
