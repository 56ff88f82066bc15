package com.galsaza.action.iheartradio;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.newiheartradio.IHRLoginItem;
import com.galsaza.model.newiheartradio.IHRLoginResult;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.json.JSONObject;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import java.util.Map;

/**
 * Signs a speaker in to and out of iHeartRadio and asks which account it holds. The speaker keeps
 * the account: the requests go to its PlayQueue service (UserLogin, GetUserInfo, UserLogout) with
 * the source name ("iHeartRadio") as AccountSource, and the speaker answers in JSON.
 */
public class IHeartRadioAction {

    private static IHeartRadioAction instance;

    /** Told what the speaker answered to a sign-in or sign-out, or why it failed. */
    public interface DeviceLoginCallback {
        void onSuccess(IHRLoginResult result);

        void onFailure(Throwable error);
    }

    /** Told the account the speaker holds, or why it could not be asked. */
    public interface IHeartRadioCallback {
        void onSuccess(NIHeartRadioGetUserInfoItem item);

        void onFailure(Throwable error);
    }

    public static synchronized IHeartRadioAction getInstance() {
        if (instance == null) {
            instance = new IHeartRadioAction();
        }
        return instance;
    }

    /** Asks the speaker which account it holds for the source. */
    public void getUserInfo(DeviceItem device, String source, final IHeartRadioCallback callback) {
        UpnpActionRunner.run(playQueue(device), "GetUserInfo", UpnpActionRunner.inputs("AccountSource", source),
                new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        String answer = answer(map);
                        NIHeartRadioGetUserInfoItem item;
                        try {
                            item = NIHeartRadioGetUserInfoItem.fromJson(new JSONObject(answer));
                        } catch (Exception e) {
                            item = new NIHeartRadioGetUserInfoItem();
                            item.msg = answer;
                        }
                        callback.onSuccess(item);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Signs the speaker in to the source with the e-mail and the encrypted password. The answer
     * is an IHRLoginItem; its sessionId is empty when the speaker refused the account.
     */
    public void login(DeviceItem device, String source, String email, String password, String code,
                      final DeviceLoginCallback callback) {
        UpnpActionRunner.run(playQueue(device), "UserLogin", UpnpActionRunner.inputs("AccountSource", source,
                "UserName", email, "PassWord", password, "SavePass", new UnsignedIntegerFourBytes(0L),
                "Code", code, "Proxy", ""), new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        String answer = answer(map);
                        IHRLoginItem item;
                        try {
                            item = IHRLoginItem.fromJson(new JSONObject(answer));
                        } catch (Exception e) {
                            item = new IHRLoginItem();
                            item.msg = answer;
                        }
                        callback.onSuccess(item);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    /** Signs the speaker out of the source and marks the account kept for it as signed out. */
    public void logout(final DeviceItem device, String source, final DeviceLoginCallback callback) {
        UpnpActionRunner.run(playQueue(device), "UserLogout", UpnpActionRunner.inputs("AccountSource", source),
                new ServiceCallback() {
                    @Override
                    public void onSuccess(Map map) {
                        IHRLoginResult result = new IHRLoginResult();
                        result.msg = answer(map);
                        NIHeartRadioGetUserInfoItem signedOut = new NIHeartRadioGetUserInfoItem();
                        signedOut.msg = "not login";
                        IHeartRadioUserManager.getInstance().saveUserInfo(signedOut, device.uuid);
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        callback.onFailure(error);
                    }
                });
    }

    private static Service playQueue(DeviceItem device) {
        return device == null ? null : UpnpActionRunner.playQueue(DeviceModelStore.getInstance().getDevice(device.uuid));
    }

    /** The speaker's answer: the value of the action's output (it has one), or "" when none. */
    private static String answer(Map map) {
        for (Object value : map.values()) {
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }
}
