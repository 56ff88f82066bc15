package com.galsaza.action.rhapsody;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyLoginDetail;
import com.galsaza.model.rhapsody.RhapsodyLoginResult;
import com.galsaza.model.rhapsody.RhapsodyLogoutResult;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.json.JSONObject;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.teleal.cling.support.playqueue.callback.GetUserInfo;
import org.teleal.cling.support.playqueue.callback.UserLogin;
import org.teleal.cling.support.playqueue.callback.UserLogout;

/**
 * Signs a speaker in to and out of Napster and asks which account it holds. The speaker keeps the
 * account: the requests go to its PlayQueue service (UserLogin, GetUserInfo, UserLogout) by the
 * speaker's uuid, with the source name ("Rhapsody" or "AldiLife") as AccountSource.
 */
public class RhapsodyAction {

    private static RhapsodyAction instance;

    /** Told the account the speaker holds, or why it could not be asked. */
    public interface RhapsodyCallback {
        void onSuccess(RhapsodyGetUserInfoItem item);

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
        }
    }

    /** Told what the speaker answered to a sign-in, or why it failed. */
    public interface LoginCallback {
        void onSuccess(RhapsodyLoginResult result);

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
        }
    }

    /** Told that the speaker signed out, or why it failed. */
    public interface LogoutCallback {
        void onSuccess(RhapsodyLogoutResult result);

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
        }
    }

    public static synchronized RhapsodyAction getInstance() {
        if (instance == null) {
            instance = new RhapsodyAction();
        }
        return instance;
    }

    /** Asks the speaker which account it holds for the source. */
    public void getUserInfo(String deviceKey, String source, final RhapsodyCallback callback) {
        Service service = playQueue(deviceKey);
        if (service == null) {
            callback.onFailure(new Exception("GetUserInfo: speaker not found"));
            return;
        }
        execute(new GetUserInfo(service, source) {
            @Override
            public void success(ActionInvocation invocation) {
                String answer = firstOutput(invocation);
                RhapsodyGetUserInfoItem item;
                try {
                    item = RhapsodyGetUserInfoItem.fromJson(new JSONObject(answer));
                } catch (Exception e) {
                    item = new RhapsodyGetUserInfoItem();
                    item.msg = answer;
                }
                callback.onSuccess(item);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.onFailure(new Exception(defaultMsg));
            }
        }, callback::onFailure);
    }

    /** Signs the speaker in to the source with the user name and password. */
    public void login(String deviceKey, String source, String username, String password, String code,
                      final LoginCallback callback) {
        Service service = playQueue(deviceKey);
        if (service == null) {
            callback.onFailure(new Exception("UserLogin: speaker not found"));
            return;
        }
        execute(new UserLogin(service, source, username, password, code, "") {
            @Override
            public void success(ActionInvocation invocation) {
                String answer = firstOutput(invocation);
                RhapsodyLoginDetail detail = new RhapsodyLoginDetail();
                detail.result = answer;
                try {
                    JSONObject json = new JSONObject(answer);
                    detail.id = json.optString("id");
                    detail.name = json.optString("name");
                } catch (Exception e) {
                    // a plain answer carries no id or name
                }
                callback.onSuccess(detail);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.onFailure(new Exception(defaultMsg));
            }
        }, callback::onFailure);
    }

    /** Signs the speaker out of the source. */
    public void logout(String deviceKey, String source, final LogoutCallback callback) {
        Service service = playQueue(deviceKey);
        if (service == null) {
            callback.onFailure(new Exception("UserLogout: speaker not found"));
            return;
        }
        execute(new UserLogout(service, source) {
            @Override
            public void success(ActionInvocation invocation) {
                RhapsodyLogoutResult result = new RhapsodyLogoutResult();
                result.result = firstOutput(invocation);
                callback.onSuccess(result);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.onFailure(new Exception(defaultMsg));
            }
        }, callback::onFailure);
    }

    private static Service playQueue(String deviceKey) {
        return UpnpActionRunner.playQueue(DeviceModelStore.getInstance().getDevice(deviceKey));
    }

    /** The text of the action's first output, or "" when it has none. */
    private static String firstOutput(ActionInvocation invocation) {
        ActionArgumentValue[] outputs = invocation.getOutput();
        if (outputs == null || outputs.length == 0 || outputs[0].getValue() == null) {
            return "";
        }
        return outputs[0].getValue().toString();
    }

    /** Sends the action through the app's control point; a missing one is reported as a failure. */
    private static void execute(ActionCallback action, java.util.function.Consumer<Throwable> onFailure) {
        if (WAApplication.instance == null || WAApplication.instance.upnpService == null) {
            onFailure.accept(new IllegalStateException("UPnP service not connected"));
            return;
        }
        WAApplication.instance.upnpService.getControlPoint().execute(action);
    }
}
