/*
 * Keeps the signed-in account in preferences as JSON and derives access tokens, session ids and
 * subscription state from it. requestAccessToken reads the stored token and its expiry, then
 * either hands the token over or asks the callback to refresh. checkPremiumState builds on it: it
 * queries the subscription URL on an executor and records a per-user flag keyed by the user id.
 * refreshUserInfo and saveUserInfo write the account and reset the stored expiry, and
 * refreshUserInfo then runs fetchSessionId in the background to fill in the session id. Every
 * reader parses the stored JSON again, so a changed object persists only once it is passed to
 * saveUserInfo.
 */
package com.zentalia.lpmstidal.account;

import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.ExecutorHolder;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidal.bean.TidalPremiumBean;
import com.zentalia.lpmstidal.bean.TidalSession;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.utils.TidalHttpClient;
import com.zentalia.lpmstidal.utils.TidalPrefs;
import com.zentalia.lpmstidal.utils.TidalUrls;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TidalAccountManager {
    /**
     * Counts failed premium checks since the last call that passed a callback; retries stop once
     * it reaches 3. It is static, so all callers share it.
     */
    private static int premiumCheckCount = 0;

    /**
     * Returns the cached session id when present. Otherwise it calls the sessions endpoint with
     * the access token, stores the parsed id and saves the account. execute() blocks the calling
     * thread, and refreshUserInfo calls this on the executor. The returned id stays empty when the
     * request fails or the response holds none.
     */
    public static String fetchSessionId(TidalUserInfo tidalUserInfo) {
        if (tidalUserInfo != null && !TextUtils.isEmpty(tidalUserInfo.getSessionId())) {
            return tidalUserInfo.getSessionId();
        }
        String getWhat = "";
        try {
            final String url_get_sessions = TidalUrls.API_BASE + "sessions";
            final Request request = new Request.Builder()
                    .url(url_get_sessions)
                    .get()
                    .addHeader("Authorization", "Bearer " + tidalUserInfo.getAccess_token())
                    .build();
            final Call call = TidalHttpClient.getInstance().getClient().newBuilder().build().newCall(request);
            final Response execute = call.execute();
            String s = "";
            // The body can be read only once, so it is taken as a string and closed before the
            // status is checked.
            final ResponseBody body = execute.body();
            if (body != null) {
                s = body.string();
                body.close();
            }
            getWhat = "getSession : code = " + execute.code();
            if (execute.isSuccessful() && !TextUtils.isEmpty(s)) {
                final TidalSession tidalSession = GsonUtils.fromJson(s, TidalSession.class);
                CipherUtils.logLong("LPMSTidal", "has session = " + (tidalSession != null));
                if (tidalSession != null) {
                    Log.e("LPMSTidal", "session id empty = " + TextUtils.isEmpty(tidalSession.getSessionId()));
                    tidalUserInfo.setSessionId(tidalSession.getSessionId());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            getWhat = ex.getMessage();
        }

        LogDelegate.debug("LPMSTidal", getWhat);
        // Saved even after a failure, with isResetExpiry false, so the expiry recorded by the last
        // save with isResetExpiry true stays unchanged.
        saveUserInfo(tidalUserInfo, false);
        CipherUtils.logLong("LPMSTidal", "tidal user info saved");
        return tidalUserInfo.getSessionId();
    }

    /**
     * Fetches the account's subscription type and records it in TidalManager. A call with a
     * callback resets the failure count. Each failed attempt (no token, an exception, or an
     * unsuccessful or empty response) increments it and retries with a null callback while the
     * count is below 3: counts 1 and 2 retry, and 3 stops. The callback gets onPremiumResult with
     * two empty strings whether or not the check succeeded.
     */
    public static void checkPremiumState(final PremiumCallback callback) {
        LogDelegate.info("LPMSTidal", "getPremiumState count = " + premiumCheckCount);
        if(callback!=null){
            premiumCheckCount=0;
        }
        requestAccessToken(new TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                // The request blocks, so it runs on the shared executor rather than on the thread
                // that delivered the token, which still holds the class lock inside
                // requestAccessToken.
                ExecutorHolder.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        LogDelegate.info("LPMSTidal", "getPremiumState access token empty = " + TextUtils.isEmpty(token));
                        boolean b = false;
                        if (!TextUtils.isEmpty(token)) {
                            String error = "";
                            try {
                                final Request request = new Request.Builder()
                                        .url(TidalUrls.getSubscriptionUrl())
                                        .get()
                                        .addHeader("Authorization", "Bearer " + token)
                                        .build();
                                final Call call = TidalHttpClient.getInstance().getClient().newBuilder().build().newCall(request);
                                final Response execute = call.execute();
                                String s = "";
                                final ResponseBody body = execute.body();
                                if (body != null) {
                                    s = body.string();
                                    body.close();
                                }
                                CipherUtils.logLong("LPMSTidal", "getPremiumState = " + s);
                                if (execute.isSuccessful() && !TextUtils.isEmpty(s)) {
                                    final TidalPremiumBean tidalPremiumBean = GsonUtils.fromJson(s, TidalPremiumBean.class);
                                    if (tidalPremiumBean != null && tidalPremiumBean.getSubscription() != null) {
                                        TidalManager.getInstance().setSubscription(tidalPremiumBean.getSubscription().getType());
                                        // The comparison ignores case. HiFi or PREMIUM sets the
                                        // user's flag to 1, but only when getUserIntValue returns
                                        // -1, so an existing value is kept. Any other type deletes
                                        // the per-user key.
                                        if ("HiFi".equalsIgnoreCase(tidalPremiumBean.getSubscription().getType())
                                                || "PREMIUM".equalsIgnoreCase(tidalPremiumBean.getSubscription().getType())) {
                                            if (getUserIntValue() == -1) {
                                                saveUserIntValue(1);
                                            }
                                        } else {
                                            TidalPrefs.remove2(getCurrentUserId());
                                        }
                                    } else {
                                        // A response with no subscription clears both the recorded
                                        // type and the per-user key.
                                        TidalManager.getInstance().setSubscription("");
                                        TidalPrefs.remove2(getCurrentUserId());
                                    }
                                    // Any successful, non-empty response counts as success here,
                                    // including one without a subscription, so no retry follows.
                                    b = true;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                error = ex.getMessage();
                                LogDelegate.debug("LPMSTidal", "getPremiumState error = " + error);
                            }
                        }
                        if (callback != null) {
                            callback.onPremiumResult("", "");
                        }
                        if (!b) {
                            premiumCheckCount++;
                            if(premiumCheckCount<3){
                                checkPremiumState(null);
                            }
                        }
                    }
                });
            }

            @Override
            public void refreshAndRetry(TokenCallback callback1) {
                if (callback != null) {
                    callback.refreshAndRetry(callback1);
                }
            }

            @Override
            public void onError(Exception ex) {
                if (callback != null) {
                    callback.onPremiumResult("", "");
                }
                LogDelegate.debug("LPMSTidal", "getTidalAccessToken error = " + ex.getMessage());
                premiumCheckCount++;
                if(premiumCheckCount<3){
                    checkPremiumState(null);
                }
            }
        });
    }

    /**
     * Judges the stored expiry, which saveUserInfo sets ten minutes before the real one. If the
     * expiry is in the future, the token is delivered. If it passed at most five minutes ago,
     * refreshAndRetry(null) runs and the token is still delivered, since the real expiry is then
     * at least five minutes away. If it is older, refreshAndRetry(callback) runs and no token is
     * delivered. With now at 1,000,000 ms, an expiry of 900,000 exceeds 700,000 and takes the
     * middle case, while 600,000 takes the last. Callbacks run on the calling thread while the
     * class lock is held.
     */
    public synchronized static void requestAccessToken(TokenCallback callback) {
        final TidalUserInfo tidalUserInfo = getTidalUserInfo();
        Log.e("LPMSTidal", "getTidalAccessToken has account = " + (tidalUserInfo != null));
        if (tidalUserInfo != null && !TextUtils.isEmpty(tidalUserInfo.getAccess_token())) {
            final long tokenExpiry = getTokenExpiry();
            final long currentTimeMillis = System.currentTimeMillis();
            if (tokenExpiry > currentTimeMillis - 5 * 60 * 1000) {
                if (tokenExpiry <= currentTimeMillis) {
                    if (callback != null) {
                        callback.refreshAndRetry(null);
                    }
                }
                if (callback != null) {
                    callback.onTokenReceived(tidalUserInfo.getAccess_token());
                }
            } else {
                if (callback != null) {
                    callback.refreshAndRetry(callback);
                }
            }
            return;
        }
        LogDelegate.debug("LPMSTidal", "getTidalAccessToken error null account");
        if (callback != null) {
            callback.onError(new Exception("error null account"));
        }
    }

    /**
     * When the incoming account has the same user id, the stored object is kept and only its
     * access token and expires_in are updated. Its session id therefore survives, and
     * fetchSessionId returns it without a request. A different or missing stored user stores the
     * incoming account instead. Either way the expiry is reset and the session id is then fetched
     * on the executor.
     */
    public static void refreshUserInfo(TidalUserInfo userInfo) {
        final TidalUserInfo tidalUserInfo = getTidalUserInfo();
        if (tidalUserInfo != null && tidalUserInfo.getUser() != null && userInfo.getUser() != null && TextUtils.equals(tidalUserInfo.getUser().getUserId(), userInfo.getUser().getUserId())) {
            tidalUserInfo.setAccess_token(userInfo.getAccess_token());
            tidalUserInfo.setExpires_in(userInfo.getExpires_in());
            saveUserInfo(tidalUserInfo, true);
        } else {
            // Clearing first means saveUserInfo finds no stored account, so it keeps the incoming
            // refresh token instead of copying the previous user's.
            clearSession();
            saveUserInfo(userInfo, true);
        }
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fetchSessionId(getTidalUserInfo());
            }
        });
    }

    /**
     * Writes the account as JSON under tidal_user_info. When an account is already stored, its
     * refresh token is copied onto the passed object, replacing that object's own. With
     * isResetExpiry, the expiry becomes now plus (expires_in − 600) seconds, so expires_in 3600
     * gives now + 3,000,000 ms.
     */
    public synchronized static void saveUserInfo(TidalUserInfo tidalUserInfo, boolean isResetExpiry) {
        CipherUtils.logLong("LPMSTidal", "saveTidalUserInfo has info = " + (tidalUserInfo != null));
        if (tidalUserInfo == null) {
            return;
        }
        final TidalUserInfo tidalUserInfo2 = getTidalUserInfo();
        if (tidalUserInfo2 != null) {
            tidalUserInfo.setRefresh_token(tidalUserInfo2.getRefresh_token());
        }
        if (isResetExpiry) {
            // expiry is stored ten minutes early
            TidalPrefs.putLong("tidal_token_expires", System.currentTimeMillis() + (tidalUserInfo.getExpires_in() - 10 * 60L) * 1000L);
        }
        TidalPrefs.putObject("tidal_user_info", tidalUserInfo);
    }

    /**
     * Stores the per-user flag with the user id itself as the key; nothing is written when no user
     * is stored.
     */
    public synchronized static void saveUserIntValue(int isValid) {
        final String currentUserId = getCurrentUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }
        TidalPrefs.putInt(currentUserId, isValid);
    }

    private static String getCurrentUserId() {
        final TidalUserInfo tidalUserInfo = getTidalUserInfo();
        if (tidalUserInfo != null && tidalUserInfo.getUser() != null) {
            return String.valueOf(tidalUserInfo.getUser().getUserId());
        }
        return "";
    }

    /**
     * Returns -1 when no user is stored; otherwise it returns what TidalPrefs.getInt holds under
     * the user id.
     */
    public static int getUserIntValue() {
        final String currentUserId = getCurrentUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            return -1;
        }
        return TidalPrefs.getInt(currentUserId);
    }

    public static TidalUserInfo getTidalUserInfo() {
        return GsonUtils.fromJson(TidalPrefs.getString3("tidal_user_info"), TidalUserInfo.class);
    }

    /**
     * Removes the account and its expiry; per-user flags stored under user ids remain.
     */
    public static void clearSession() {
        TidalPrefs.remove2("tidal_token_expires");
        TidalPrefs.remove2("tidal_user_info");
    }

    private static long getTokenExpiry() {
        return TidalPrefs.getLong2("tidal_token_expires");
    }
}
