/*
 * Uploads analytics events to an AWS-signed endpoint, and fetches device and upload settings from
 * a second server that uses its own request signing. reportEvent and reportEvents first read the
 * stored AWS message through ToolUtils.ReadAwsMsg, and that message must carry an endpoint,
 * content type, id, cert and stream name. They wrap the events in an UpEventBean, post it through
 * a client that AwsInterceptor signs, and route the reply to onSuccess, onExpire or onError.
 * initDevice and getUpMessage post a JSON parameter string through ZentaLiaInterceptor and parse
 * the reply into DeviceBackData or UpLoadMessage. Requests are enqueued, so their listeners run on
 * an OkHttp worker thread rather than the caller's thread.
 */
package com.zentalia.statisticslibrary.model;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.DeviceBackData;
import com.zentalia.statisticslibrary.bean.EventBackData;
import com.zentalia.statisticslibrary.bean.UpEventBean;
import com.zentalia.statisticslibrary.bean.UpLoadMessage;
import com.zentalia.statisticslibrary.utils.AwsInterceptor;
import com.zentalia.statisticslibrary.utils.GsonCore;
import com.zentalia.statisticslibrary.utils.LPLogRecordUtil;
import com.zentalia.statisticslibrary.utils.ZentaLiaInterceptor;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StatisticModel {

    private static String SECOND_TAG = "StatisticModel";
    /**
     * Holds the Application passed to the constructor and hands it to ToolUtils.ReadAwsMsg on
     * every report, so the stored AWS settings are read again on each call rather than cached
     * here.
     */
    private Context context;

    public StatisticModel(Application context) {
        this.context = context;
    }

    /**
     * Sends one event as a batch holding a single record. onExpire receives jsonData exactly as
     * passed in, without the newline that is added to the uploaded copy.
     */
    public void reportEvent(String jsonData, OnUpEventListener onUpEventListener) {

        // The uploaded record is the event JSON plus a trailing newline; only this copy gets the
        // newline.
        final String data = jsonData + "\n";
        final DeviceBackData.ApiBean.DataBean awsMsg = ToolUtils.ReadAwsMsg(context);

        // All five checked fields must be non-empty before anything is sent. Service, region,
        // target and token are not checked and are passed on as they are.
        if (awsMsg != null && !TextUtils.isEmpty(awsMsg.getEndpoint()) &&
                !TextUtils.isEmpty(awsMsg.getContent_type()) &&
                !TextUtils.isEmpty(awsMsg.getId()) &&
                !TextUtils.isEmpty(awsMsg.getCert()) &&
                !TextUtils.isEmpty(awsMsg.getStreamname())) {

            // The provider builds new BasicAWSCredentials from the stored id and cert each time
            // the signer asks. refresh does nothing, so new credentials only arrive through a
            // stored message that a later call reads.
            final AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
                @Override
                public AWSCredentials getCredentials() {
                    return new BasicAWSCredentials(awsMsg.getId(), awsMsg.getCert());
                }

                @Override
                public void refresh() {
                }
            };

            //使用定制的拦截器对请求签名
            AwsInterceptor awsInterceptor = new AwsInterceptor(awsCredentialsProvider, awsMsg.getService(), awsMsg.getRegion());
            // A new client is built for each call. The interceptor is an application interceptor,
            // so it sees the request with the headers set below already on it.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(awsInterceptor)
                    .build();

            Request.Builder mRequest = new Request.Builder();

            // The batch is addressed to the stored stream name and, in this method, holds exactly
            // one record.
            UpEventBean upEventBean = new UpEventBean(awsMsg.getStreamname());
            List<UpEventBean.RecordsBean> recordsBeans = new ArrayList<>();
            UpEventBean.RecordsBean recordsBean = new UpEventBean.RecordsBean();

            // NO_WRAP keeps the Base64 text on one line so it fits inside a JSON string. getBytes
            // uses the platform default charset, which is UTF-8 on Android.
            recordsBean.setData(Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
            recordsBeans.add(recordsBean);
            upEventBean.setRecords(recordsBeans);

            // A null media type means the body adds no Content-Type of its own, so the
            // Content-Type header below, taken from the stored message, is the one that is sent.
            RequestBody body = FormBody.create(null, GsonCore.toJson(upEventBean));
            client.newCall(mRequest
                    .url(awsMsg.getEndpoint())
                    .addHeader("X-Amz-Target", awsMsg.getAmz_target())
                    .addHeader("Content-Type", awsMsg.getContent_type())
                    .addHeader("X-Amz-Security-Token", awsMsg.getToken())
                    .post(body)
                    .build())
                    .enqueue(new Callback() {
                        // Connection failures, timeouts and cancellations all arrive here, and the
                        // exception message is the only detail passed on.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            onUpEventListener.onError(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // result stays empty when there is no body, so the error text then
                            // ends with "msg = ".
                            String result = "";

                            if (response.body() != null) {
                                try {
                                    result = response.body().string();
                                } catch (IOException e) {
                                    // A failure to read the body is reported the same way as a
                                    // transport failure. The return stops onError from being
                                    // called a second time below.
                                    onFailure(call, e);
                                    return;
                                }
                                // Replies are sorted by their text. A 2xx body containing
                                // FailedPutCount is parsed into EventBackData for onSuccess, and
                                // any per-record failures are left for the listener to read from
                                // it. A 2xx body containing the security-token message goes to
                                // onExpire. Everything else, including a null body, falls through
                                // to onError, for example "error code = 400 msg = {...}".
                                if (response.isSuccessful() && !TextUtils.isEmpty(result)) {
                                    if (result.contains("FailedPutCount")) {
                                        EventBackData eventBackData = GsonCore.fromJson(result, EventBackData.class);
                                        onUpEventListener.onSuccess(eventBackData);
                                        return;
                                    } else if (result.contains("The security token included")) {
                                        //过期
                                        onUpEventListener.onExpire(jsonData);
                                        return;
                                    }
                                }
                            }

                            onUpEventListener.onError("error code = " + response.code() + " msg = " + result);
                        }
                    });
        } else {
            // The error says only whether the stored message is absent or incomplete. A new AWS
            // message is requested only when none is stored, not when the stored one is
            // incomplete.
            onUpEventListener.onError("reportEvent: awsMsg = " + (awsMsg == null ? "null" : "incomplete"));
            if (awsMsg == null) {
                StatisticManager.getInstance().reGetAwsMsg(null);
            }
        }
    }

    /**
     * Sends the whole list as one batch with one record per string, in list order. onExpire
     * receives the caller's list itself.
     */
    public void reportEvents(final List<String> jsonData, OnUpEventsListener onUpEventListener) {
        // A null or empty list is rejected before the AWS message is read. GsonCore renders these
        // two cases as "reportEvents jsons = null" and "reportEvents jsons = []".
        if (jsonData == null || jsonData.isEmpty()) {
            onUpEventListener.onError("reportEvents jsons = " + GsonCore.toJson(jsonData));
            return;
        }

        final DeviceBackData.ApiBean.DataBean awsMsg = ToolUtils.ReadAwsMsg(context);

        if (awsMsg != null && !TextUtils.isEmpty(awsMsg.getEndpoint()) &&
                !TextUtils.isEmpty(awsMsg.getContent_type()) &&
                !TextUtils.isEmpty(awsMsg.getId()) &&
                !TextUtils.isEmpty(awsMsg.getCert()) &&
                !TextUtils.isEmpty(awsMsg.getStreamname())) {

            final AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
                @Override
                public AWSCredentials getCredentials() {
                    return new BasicAWSCredentials(awsMsg.getId(), awsMsg.getCert());
                }

                @Override
                public void refresh() {
                }
            };

            //使用定制的拦截器对请求签名
            AwsInterceptor awsInterceptor = new AwsInterceptor(awsCredentialsProvider, awsMsg.getService(), awsMsg.getRegion());
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(awsInterceptor)
                    .build();

            Request.Builder mRequest = new Request.Builder();

            UpEventBean upEventBean = new UpEventBean(awsMsg.getStreamname());
            List<UpEventBean.RecordsBean> recordsBeans = new ArrayList<>();
            for (int i = 0; i < jsonData.size(); ++i) {
                UpEventBean.RecordsBean recordsBean = new UpEventBean.RecordsBean();
                // Uses the same record encoding as reportEvent: each string gets its own trailing
                // newline before Base64, so three strings give three records.
                recordsBean.setData(Base64.encodeToString((jsonData.get(i) + "\n").getBytes(), Base64.NO_WRAP));
                recordsBeans.add(recordsBean);
            }

            upEventBean.setRecords(recordsBeans);

            RequestBody body = FormBody.create(null, GsonCore.toJson(upEventBean));
            client.newCall(mRequest
                    .url(awsMsg.getEndpoint())
                    .addHeader("X-Amz-Target", awsMsg.getAmz_target())
                    .addHeader("Content-Type", awsMsg.getContent_type())
                    .addHeader("X-Amz-Security-Token", awsMsg.getToken())
                    .post(body)
                    .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            onUpEventListener.onError(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = "";

                            if (response.body() != null) {
                                try {
                                    result = response.body().string();
                                } catch (IOException e) {
                                    onFailure(call, e);
                                    return;
                                }
                                if (response.isSuccessful() && !TextUtils.isEmpty(result)) {
                                    // Replies are sorted the same way as in reportEvent; only the
                                    // listener type and the onExpire argument differ.
                                    if (result.contains("FailedPutCount")) {
                                        EventBackData eventBackData = GsonCore.fromJson(result, EventBackData.class);
                                        onUpEventListener.onSuccess(eventBackData);
                                        return;
                                    } else if (result.contains("The security token included")) {
                                        //过期
                                        onUpEventListener.onExpire(jsonData);
                                        return;
                                    }
                                }
                            }

                            onUpEventListener.onError("error code = " + response.code() + " msg = " + result);
                        }
                    });
        } else {
            onUpEventListener.onError("reportEvents: awsMsg = " + (awsMsg == null ? "null" : "incomplete"));
            if (awsMsg == null) {
                StatisticManager.getInstance().reGetAwsMsg(null);
            }
        }
    }

    public void getDeviceStatus(Map<String, Object> params) {
    }

    /**
     * 获取 aws 用户信息
     *
     * @param url
     * @param origin
     * @param request_parameters
     * @param uuid
     * @param onUpDeviceListener
     */
    public void initDevice(String url, String origin, String request_parameters, String uuid, final OnUpDeviceListener onUpDeviceListener) {
        // The caller's origin becomes the interceptor's project name, the fixed "android" becomes
        // its origin, and uuid seeds the signing key. Errors thrown while the request is being
        // built, such as an invalid url rejected by Request.Builder.url, are caught and reported
        // to onError on the caller's thread.
        try {

            //使用定制的拦截器对请求签名
            final ZentaLiaInterceptor zentaLiaInterceptor = new ZentaLiaInterceptor
                    (origin, "android", uuid, request_parameters);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(zentaLiaInterceptor)
                    .build();

            // The body and the interceptor's X-Zentalia-Content hash both come from
            // request_parameters, so they describe the same text.
            RequestBody body = FormBody.create
                    (MediaType.parse("application/json"), request_parameters);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            onUpDeviceListener.onError(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only status 200 counts as success. Any other code, including other
                            // 2xx codes, closes the response and reports a fixed failure text
                            // without the body.
                            if (response.code() == 200) {
                                final String result;
                                try {
                                    result = response.body().string();
                                } catch (IOException e) {
                                    onFailure(call, e);
                                    return;
                                }
                                // the response carries AWS credentials, so its body is not logged
                                LPLogRecordUtil.d("initDevice: success");
                                // GsonCore returns null for JSON it cannot parse, so onSuccess can
                                // receive null.
                                DeviceBackData deviceBackData = GsonCore.fromJson(result
                                        , DeviceBackData.class);
                                onUpDeviceListener.onSuccess(deviceBackData);
                            } else {
                                response.close();
                                onUpDeviceListener.onError("获取失败");
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onUpDeviceListener.onError(e.getMessage());
        }
    }

    /**
     * 获取上传的数据
     *
     * @param origin                   项目厂家 例如fc
     * @param request_parameters<br/>  post 发送json 对象
     *                                 "duid":"bbbbbbbbbbb",
     *                                 "device_id":2323,
     *                                 "mcu_version":"2323",
     *                                 "device_name":"232dfsdf",
     *                                 "device_intname":"23ff33",
     *                                 "fw_build_version":"234",
     *                                 "mac":"3827493843",
     *                                 "bssid":"base64"
     * @param fetchable_type_id
     */
    public void getUpMessage(String url, String origin, String request_parameters, String fetchable_type_id
            , final OnGetUpLoadMessageListener onUpLoadMessageImp) {
        //使用定制的拦截器对请求签名
        final ZentaLiaInterceptor zentaLiaInterceptor = new ZentaLiaInterceptor(origin, "android", fetchable_type_id, request_parameters);
        // Signs with ZentaLiaInterceptor as initDevice does, but fetchable_type_id fills the uuid
        // slot, so it seeds the signing key and becomes X-Zentalia-Uuid.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(zentaLiaInterceptor)
                .build();

        RequestBody body = FormBody.create(MediaType.parse("application/json"), request_parameters);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Code 0 marks a transport failure that never received an HTTP status.
                        onUpLoadMessageImp.onFaile(e, 0);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = "";
                        // This default error is used when the response has no body; onFaile then
                        // gets an empty message together with the real status code.
                        Exception e = new Exception("");
                        if (response.body() != null) {
                            try {
                                result = response.body().string();
                            } catch (IOException readError) {
                                onFailure(call, readError);
                                return;
                            }
                            LPLogRecordUtil.d("getUpMessage:  onResponse" + result);

                            // Checks run in order. A parameter string without the text "id" fails
                            // whatever the status. Next, a non-2xx status fails. A 2xx reply
                            // succeeds only if it parses with a non-null api and api data.
                            if (!request_parameters.contains("id")) {
                                e = new Exception("服务器数据异常 = " + result);
                            } else if (response.isSuccessful()) {
                                UpLoadMessage upLoadMessage = GsonCore.fromJson(result, UpLoadMessage.class);

                                if (upLoadMessage != null && upLoadMessage.getApi() != null && upLoadMessage.getApi().getData() != null) {
                                    onUpLoadMessageImp.onSuccess(upLoadMessage);
                                    return;
                                } else {
                                    e = new Exception("null upload message = " + result);
                                }
                            } else {
                                e = new Exception("获取失败 = " + result);
                            }
                        }
                        // Every path that did not return above ends here with the chosen exception
                        // and the HTTP status code.
                        onUpLoadMessageImp.onFaile(e, response.code());
                    }
                });
    }
}
