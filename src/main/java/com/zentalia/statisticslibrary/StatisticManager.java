/*
 * Collects app usage and connection events, keeps them in a local database and sends them to a
 * remote statistics service; it also packs log files into encrypted zips and uploads them to S3
 * storage. The singleton must be set up with init before the other calls, because init creates the
 * database helper, the model and the application reference that later calls read. init then
 * records the app start, fetches remote config when the cached copy has expired, reports
 * connection traces left from earlier sessions and hooks activity lifecycle callbacks. Events go
 * through ReportRecord_now, which sends at once and stores the row on failure, or
 * ReportRecord_delay, which stores rows and sends them in batches of SAVE_COUNT, while a handler
 * timer retries stored rows every half hour. The shared flags isCollect, isCumulation and
 * isruning_reports decide whether events are accepted, which stored rows are resent and whether a
 * new batch may start.
 */
package com.zentalia.statisticslibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.zentalia.statisticslibrary.bean.DeviceBackData;
import com.zentalia.statisticslibrary.bean.EmailMsg;
import com.zentalia.statisticslibrary.bean.EventBackData;
import com.zentalia.statisticslibrary.bean.InitDeviceBean;
import com.zentalia.statisticslibrary.bean.LocalEventData;
import com.zentalia.statisticslibrary.bean.MessageStatistic;
import com.zentalia.statisticslibrary.bean.MusicServiceBean;
import com.zentalia.statisticslibrary.bean.UpLoadMessage;
import com.zentalia.statisticslibrary.bean.UploadLogData;
import com.zentalia.statisticslibrary.model.LPPrintLogListener;
import com.zentalia.statisticslibrary.model.OnGetUpLoadMessageListener;
import com.zentalia.statisticslibrary.model.OnUpDeviceListener;
import com.zentalia.statisticslibrary.model.OnUpEventListener;
import com.zentalia.statisticslibrary.model.OnUpEventsListener;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.model.StatisticModel;
import com.zentalia.statisticslibrary.utils.BLEObserver;
import com.zentalia.statisticslibrary.utils.DBHelper;
import com.zentalia.statisticslibrary.utils.DirectLinkForeOrBackObserver;
import com.zentalia.statisticslibrary.utils.DirectLinkObserver;
import com.zentalia.statisticslibrary.utils.FileUtil;
import com.zentalia.statisticslibrary.utils.GsonCore;
import com.zentalia.statisticslibrary.utils.LPLogRecordUtil;
import com.zentalia.statisticslibrary.utils.PrintLogsUtil;
import com.zentalia.statisticslibrary.utils.ReportActionType;
import com.zentalia.statisticslibrary.utils.StatisticObservable;
import com.zentalia.statisticslibrary.utils.StatisticsAESHelper;
import com.zentalia.statisticslibrary.utils.StatisticsDBHelper;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide entry point: it holds the config state, the retry timer and the database helper,
 * and every public method works on the one eager instance.
 */
public class StatisticManager {
    /**
     * Number of stored delay rows that triggers a batch send, both in ReportRecord_delay and in
     * the timer retry in getFaliReport.
     */
    public final int SAVE_COUNT = 20;
    /**
     * Set by init and null before it, so any call that reads preferences or config through it must
     * come after init.
     */
    private Application application;

    private StatisticModel statisticModel;
    /**
     * Master switch given to init: when false the timer retry, the leftover-trace report and step
     * caching do nothing, and beginUpload refuses the app_crash log type.
     */
    private boolean isOpen;

    /**
     * Assigned as the last step of init, so isNetworkConnected returns false for any report made
     * earlier inside init.
     */
    private ConnectivityManager mConnectivityManager;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms; myTimerRun waits this long between retries after its first
     * run, which init schedules 10 seconds after start-up.
     */
    public final long GET_FAIL_TIME = 30 * 60 * 1000; //半小时获取一次云端上传失败库数据,上传
    /**
     * Starts true so events are accepted before the config request answers; each successful config
     * response overwrites it with whether the getXZentaliaCollect() value equals 1.
     */
    private boolean isCollect = true;//是否允许上传日志

    /**
     * Sent in the device config request body; beginUpload writes its own sdkVersion value of "2.2"
     * into the log upload parameters.
     */
    public String sdkVersion = "1.1";

    private String mAppName;
    /**
     * Empty until init; initAppByDevices skips the config request while it stays empty, but
     * reGetAwsMsg sends it anyway.
     */
    public String mAppId = "";
    private String mVersionCode;
    /**
     * Created when the class loads, so the instance exists before init but its fields stay unset
     * until init runs.
     */
    private static StatisticManager instance = new StatisticManager();
    private StatisticsDBHelper statisticsDBHelper;
    /**
     * Values stored in each row's report type column and used as query filters, splitting the
     * shared event table into the immediate and the batched queues.
     */
    private String report_type_now = "now";
    private String report_type_delay = "delay";

    /**
     * True when the last accepted event was a delay one and false after a now one; reGetAwsMsg
     * reads it to choose which queue to resend after new config arrives.
     */
    private boolean isCumulation;
    /**
     * Set while a batch request is in flight and cleared in every callback of reportrecords;
     * ReportRecord_delay checks it so a new batch is not started meanwhile, and getFaliReport does
     * not check it.
     */
    private boolean isruning_reports;

    /**
     * Returns the eager instance even before init has run.
     */
    public static StatisticManager getInstance() {
        return instance;
    }

    /**
     * Private so that getInstance is the only way to reach the object.
     */
    private StatisticManager() {

    }

    /**
     * 初始化
     *
     * @param application
     */


    public void init(Application application, String appId, boolean isOpen, LPPrintLogListener listener) {
        // The listener is registered first so the log lines written during the rest of init
        // already reach it.
        LPLogRecordUtil.setListener(listener);
        LPLogRecordUtil.i("init: appid = " + appId + " isOpen = " + isOpen);
        this.isOpen = isOpen;
        this.mAppId = appId;
        // The helper must exist before onAppStart, initAppByDevices and getFailUploadModel run
        // below, since all of them read or write the event and step tables.
        statisticsDBHelper = new StatisticsDBHelper(DBHelper.me(application));
        // First retry of stored events runs 10 seconds after init; myTimerRun then reposts itself
        // every GET_FAIL_TIME.
        TimerHandler.postDelayed(myTimerRun, 10 * 1000);

        this.application = application;
        // The model performs the network requests for config, single events, batches and upload
        // credentials used throughout this class.
        statisticModel = new StatisticModel(application);
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            mVersionCode = packageInfo.versionCode + "";
            //获取app名字
            int labelRes = packageInfo.applicationInfo.labelRes;
            mAppName = application.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The name is also used in request headers and log folder names, so an empty label falls
        // back to "unknow" here.
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = "unknow";
        }
        // The device id is created once with ToolUtils.randomHexString(16) and saved in config, so
        // later launches read the same id, and every event payload and request carries it.
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = ToolUtils.randomHexString(16);
            ToolUtils.WriteConfigData(application, "UUID_KEY", uuid);
        }
        LPLogRecordUtil.d("init: versionCode = " + mVersionCode + " appName = " + mAppName + " uuid = " + uuid);

        // Runs before the config request below, so the OPEN_APP event is filtered by whatever
        // level list was cached from an earlier launch.
        onAppStart();
        this.initAppByDevices();
        getFailUploadModel();
        registerActivityLifecycleCallbacks();
        // Example: with isOpen false, the OPEN_APP report above saw a null manager, so both
        // negations in the guard of ReportRecord_now held and it returned without sending.
        mConnectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns true only when a manager exists and its active network reports connected; a missing
     * manager or no active network gives false.
     */
    private boolean isNetworkConnected() {
        if (mConnectivityManager != null) {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    //开始计时
    private Handler TimerHandler = new Handler();
    //计时器线程
    private Runnable myTimerRun = new Runnable() {

        @Override
        public void run() {
            // Retries stored rows through getFaliReport; exceptions are caught here so the repost
            // below still happens.
            try {
                getFaliReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The runnable reposts itself on the handler created with the instance, so retries
            // keep running for the life of the process and nothing in this class cancels them.
            TimerHandler.postDelayed(this, GET_FAIL_TIME);
        }

    };

    /**
     * Preference key that holds an override config address; getLocalUrl uses it when present.
     */
    private static final String DEBUG_URL = "debug_url";

    /**
     * Stores or removes the override address and then re-requests config from the chosen address,
     * so a switch takes effect at once and stored rows are resent on success; it needs init to
     * have set the application.
     */
    public void setSwitchDebug(boolean switchDebug) {
        LPLogRecordUtil.d("setSwitchDebug: switchDebug = " + switchDebug);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // True selects the development address; false removes the key so getLocalUrl falls back to
        // the production address.
        if (switchDebug) {
            //dev
            edit.putString(DEBUG_URL, "https://api-dev.statistics.example/datav2/app/device/info");
        } else {
            //pro
            edit.remove(DEBUG_URL);
        }
        edit.apply();
        // Passing null is fine because reGetAwsMsg does not read its argument.
        reGetAwsMsg(null);
    }

    /**
     * Returns the stored override when the key exists and holds a non-empty value; an empty stored
     * value falls back to the production address.
     */
    private String getLocalUrl() {
        String localUrl = "";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(DEBUG_URL)) {
                localUrl = sharedPreferences.getString(DEBUG_URL, "");
            }
        }
        if (TextUtils.isEmpty(localUrl)) {
            localUrl = "https://api.statistics.example/datav2/app/device/info";
        }
        return localUrl;
    }

    /**
     * app启动
     */
    private void onAppStart() {
        //启动directlink前台
        MessageStatistic messageStatistic = new MessageStatistic();
        // Observers registered under direct-link keys get the foreground signal before the
        // OPEN_APP event is sent.
        messageStatistic.setType("DIRECTLINK_FORE");
        StatisticObservable.me().notify(messageStatistic);
        //启动app实时上报
        ReportRecord_now("INFO", ReportActionType.OPEN_APP, null);
    }

    /**
     * 获取上次没有上报的后台服务
     */
    private void getFailUploadModel() {
        // Rows still in the step tables at start-up were never cleared by a success or fail
        // report, so they are sent now with an extra appKill step marking where the trace stopped.
        if (!isOpen) {
            return;
        }

        //query db
        List<BLEConnectModel> modelList = statisticsDBHelper.queryAllModelData();
        // Traced: AddModule stores the ERROR appKill step, matches none of the module names and
        // reaches the ERROR branch, which reports BLEConnectFail; that report bundles all cached
        // steps and clears the table.
        if (modelList != null && modelList.size() > 0) {
            BLEConnectModel connectModel = new BLEConnectModel();
            connectModel.setLevel("ERROR");
            connectModel.setModule("appKill");
            connectModel.setPayload(ToolUtils.getNowTime());
            AddModule(connectModel);
        }

        // Same pattern for direct-link steps: AddMoudle_Direct ends in a DirectLinkFail report
        // that bundles and then removes the cached direct steps.
        List<ActionMoudleBean> directModelKist = statisticsDBHelper.queryAllDirectModelData();
        if (directModelKist != null && directModelKist.size() > 0) {
            ActionMoudleBean actionMoudleBean = new ActionMoudleBean();
            actionMoudleBean.setLevel("ERROR");
            actionMoudleBean.setModule("appKill");
            actionMoudleBean.setPayload(ToolUtils.getNowTime());
            AddMoudle_Direct(actionMoudleBean);
        }
    }

    /**
     * Tracks visible activities through a started-minus-stopped count; going from 0 to 1 reports
     * foreground and going from 1 to 0 reports background.
     */
    private void registerActivityLifecycleCallbacks() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Example: activity A starts (count 0 → 1, FOREGROUND_APP sent), B starts on
                    // top (1 → 2), A stops (2 → 1), so moving between screens sends nothing.
                    if (activityCount == 0) {
                        onAppForeground();
                    }
                    activityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {


                }

                @Override
                public void onActivityPaused(Activity activity) {


                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Decrement first, so the background report fires only when the last started
                    // activity stops.
                    activityCount--;
                    if (activityCount == 0) {
                        if (instance != null) {
                            instance.onAppStop();
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {


                }
            });
        }
    }

    /**
     * Shared by the lifecycle callbacks above; it starts at 0 when the instance is built.
     */
    private int activityCount;

    /**
     * 判断配置是否过期，过期则再次请求aws配置信息
     */
    public void initAppByDevices() {
        // Requests config only when the cached config has expired according to ToolUtils.isExpire,
        // and returns quietly when no app id was given.
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            boolean expire = ToolUtils.isExpire(application);
            LPLogRecordUtil.d("initAppByDevices: uuid = " + uuid + " isExpire = " + expire);
            if (expire) {
                if (TextUtils.isEmpty(mAppId)) {
                    //如果没有，不进入
                    return;
                }
                // The same request body is built in reGetAwsMsg; it carries platform, version
                // code, app name, OS release, model, device id, sdk version and app id.
                String json = GsonCore.toJson(new InitDeviceBean("android", mVersionCode, mAppName, Build.VERSION.RELEASE, Build.MODEL, uuid, 1, sdkVersion, mAppId));
                LPLogRecordUtil.d("initAppByDevices: json = " + json);
                statisticModel.initDevice(getLocalUrl(), mAppName, json, uuid, new OnUpDeviceListener() {

                    @Override
                    public void onSuccess(DeviceBackData deviceBackData) {
                        try {
                            // Only a response whose message contains "success" changes state; any
                            // other answer leaves the cached config and flags as they were.
                            if (deviceBackData == null || deviceBackData.getMessage() == null || !deviceBackData.getMessage().contains("success")) {
                                return;
                            }
                            DeviceBackData.ApiBean.DataBean dataBean = deviceBackData.getApi().getData();
                            if (dataBean != null) {
                                // isCollect is updated before the config is saved, so a response
                                // of 0 stops both report paths straight away.
                                isCollect = dataBean.getXZentaliaCollect() == 1;
                                ToolUtils.SaveAwsMsg(application, deviceBackData.getApi().getData());
                                if (dataBean.getAppLevel() != null) {
                                    // The level list arrives as a JSON string of level names;
                                    // ReportRecord_delay and ReportRecord_now drop any event whose
                                    // level is missing from it, e.g. with ["ERROR"] stored every
                                    // INFO event is dropped.
                                    List<String> appLevel = GsonCore.fromModelJson(dataBean.getAppLevel(), new TypeToken<List<String>>() {
                                    });
                                    ToolUtils.setNeedLoadLevel(application, appLevel);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LPLogRecordUtil.d("initAppByDevices: initDevice: onSuccess error = " + e.getMessage());
                        }

                    }

                    @Override
                    public void onError(String error) {
                        LPLogRecordUtil.d("initAppByDevices: initDevice: error = " + error);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LPLogRecordUtil.d("initAppByDevices: error = " + e.getMessage());
        }
    }

    public void reGetAwsMsg(final Object eventMsg) {
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            String json = GsonCore.toJson(new InitDeviceBean("android", mVersionCode, mAppName, Build.VERSION.RELEASE, Build.MODEL, uuid, 1, sdkVersion, mAppId));
            LPLogRecordUtil.d("reGetAwsMsg: uuid = " + uuid + " json = " + json);
            // Sends the config request without the expiry or app-id checks; unlike
            // initAppByDevices it does not refresh the stored level list.
            statisticModel.initDevice(getLocalUrl(), mAppName, json, uuid, new OnUpDeviceListener() {

                @Override
                public void onSuccess(DeviceBackData deviceBackData) {
                    try {
                        // A response without "success" leaves the stored rows in place for the
                        // timer retry.
                        if (deviceBackData == null || deviceBackData.getMessage() == null || !deviceBackData.getMessage().contains("success")) {
                            return;
                        }
                        DeviceBackData.ApiBean.DataBean dataBean = deviceBackData.getApi().getData();
                        if (dataBean != null) {
                            isCollect = dataBean.getXZentaliaCollect() == 1;
                            ToolUtils.SaveAwsMsg(application, deviceBackData.getApi().getData());
                            // After a delay event the whole delay queue is sent as a batch
                            // whatever its size; after a now event the now queue is sent.
                            if (isCumulation) {
                                List<LocalEventData> localEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
                                reportrecords(localEventDataList, false);
                            } else {
                                List<LocalEventData> localEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_now);
                                // Example: three stored now rows go out as one batch, a single row
                                // goes through reportRecord, and zero rows send nothing.
                                if (localEventDataList.size() > 1) {
                                    reportrecords(localEventDataList, false);
                                } else if (localEventDataList.size() == 1) {
                                    reportRecord(localEventDataList.get(0));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LPLogRecordUtil.d("initAppByDevices: initDevice: onSuccess error = " + e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    LPLogRecordUtil.d("initAppByDevices: initDevice: error = " + error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LPLogRecordUtil.d("initAppByDevices: error = " + e.getMessage());
        }
    }

    /**
     * app结束,通知现在app没有activity了，应该停止记录模块了
     * 只在整个app显示在后台的时候调用
     */
    private void onAppStop() {
        //通知观察者 app不在屏幕中显示了
        MessageStatistic messageStatistic = new MessageStatistic();
        // Observers get the background signal before the BACKGROUND_APP event is sent.
        messageStatistic.setType("DIRECTLINK_BACK");
        StatisticObservable.me().notify(messageStatistic);
        //启动实时上报
        ReportRecord_now("INFO", ReportActionType.BACKGROUND_APP, null);
    }

    /**
     * app活跃
     */
    private void onAppForeground() {

        // Sent each time the started-activity count rises from 0, as well as on launch if init ran
        // before the first activity started.
        ReportRecord_now("INFO", ReportActionType.FOREGROUND_APP, null);
    }

    /**
     * 延迟上报，累计到一定数量后一起上传
     *
     * @param level
     * @param action
     * @param map
     */


    public void ReportRecord_delay(String level, String action, Map<String, String> map) {
        // The guard returns only when isOpen is false and there is no connection; with isOpen
        // false but a network up the event is still stored.
        if (!isOpen && !isNetworkConnected()) {
            LPLogRecordUtil.d("ReportRecord_delay: not open");
            return;
        }
        try {
            // With collection turned off the event is dropped and not stored.
            if (!isCollect) {
                LPLogRecordUtil.d("ReportRecord_delay: Collecting");
                return;
            }
            // A null level list drops every event; this holds until a config response has stored
            // one.
            List<String> needloads = ToolUtils.getNeedLoadLevel(application);
            if (needloads == null || !needloads.contains(level)) {
                LPLogRecordUtil.d("ReportRecord_delay: level = " + level + " needloads = " + GsonCore.toJson(needloads));
                return;
            }
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            // Marks the delay queue as the one to resend if the next batch or single send asks for
            // new config.
            isCumulation = true;
            LocalEventData localEventData = new LocalEventData();
            Map<String, Object> tempMap = new HashMap<>();
            // The stored payload holds format version, device id, origin, time, action and
            // optional data; unlike ReportRecord_now it has no level field.
            tempMap.put("formatVersion", "2");
            tempMap.put("uuid", uuid);
            tempMap.put("origin", "android");
            tempMap.put("currentTime", ToolUtils.getNowTime());
            tempMap.put("action", action);
            if (map != null) {
                tempMap.put("data", map);
            }

            localEventData.setReport_content(GsonCore.toJson(tempMap));
            localEventData.setReport_type(report_type_delay);
            // The millisecond timestamp string is the key that reportrecords and reportRecord pass
            // to removeLocalEventData.
            localEventData.setReport_date(System.currentTimeMillis() + "");
            statisticsDBHelper.addLocalEventData(localEventData);
            // While a batch is pending the new row just stays stored and is picked up by a later
            // batch or by the timer.
            if (isruning_reports) {
                return;
            }
            List<LocalEventData> localEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
            // Example: with 19 rows stored nothing is sent; the 20th call sends all 20 rows as one
            // batch.
            if (localEventDataList.size() >= SAVE_COUNT) {
                reportrecords(localEventDataList, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LPLogRecordUtil.d("ReportRecord_delay: error = " + e.getMessage());
        }

    }

    /**
     * Builds the payload and sends it straight away; the row is written to the database only if
     * the send fails or the config has expired.
     */
    public void ReportRecord_now(String level, String action, Map<String, Object> map) {
        if (!isOpen && !isNetworkConnected()) {
            LPLogRecordUtil.d("ReportRecord_now: not open");
            return;
        }
        try {
            if (!isCollect) {
                LPLogRecordUtil.d("ReportRecord_now: Collecting");
                return;
            }
            List<String> needloads = ToolUtils.getNeedLoadLevel(application);
            if (needloads == null || !needloads.contains(level)) {
                LPLogRecordUtil.d("ReportRecord_now: level = " + level + " needloads = " + GsonCore.toJson(needloads));
                return;
            }

            LocalEventData localEventData = new LocalEventData();
            // Marks the now queue as the one reGetAwsMsg resends after new config.
            isCumulation = false;

            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put("formatVersion", "2");
            tempMap.put("uuid", ToolUtils.ReadConfigStringData(application, "UUID_KEY", ""));
            tempMap.put("origin", "android");
            tempMap.put("currentTime", ToolUtils.getNowTime());
            tempMap.put("action", action);
            tempMap.put("level", level);
            // A BLE result bundles every cached step as the payload, together with the last
            // version set by AddModule, the last module name and the device set by
            // SetNowOptionDevice.
            if (action.equals("BLEConnectSuccess") || action.equals("BLEConnectFail")) {
                List<BLEConnectModel> modelList = statisticsDBHelper.queryAllModelData();
                List<String> levels = statisticsDBHelper.queryAllModelLevel();
                Map<String, Object> data = new HashMap<>();
                data.put("payload", modelList);
                String bleVersion = ToolUtils.getBLEVersion(application);
                data.put("destVersion", bleVersion);

                String last_moudle = statisticsDBHelper.queryLastModule();
                // Example: cached steps INFO, WARNING, INFO with a BLEConnectSuccess reported at
                // INFO are sent with level WARNING.
                if (levels.contains("WARNING")) {
                    tempMap.put("level", "WARNING");
                }
                tempMap.put("module", last_moudle);
                String nowOpenDevice = ToolUtils.getNowOptionDevice(application);
                tempMap.put("deviceUid", nowOpenDevice);
                tempMap.put("data", data);

                // The cached steps are removed right after the payload is built, so the next
                // connection starts with an empty trace; the steps survive only inside this
                // event's content.
                statisticsDBHelper.removeUploadModel();
            } else if (action.equals("DirectLinkSuccess") || action.equals("DirectLinkFail")) {
                // Observers are removed before the trace is read; direct results do not raise the
                // level to WARNING.
                removeAllObservable();

                List<ActionMoudleBean> actionMoudleBeans = statisticsDBHelper.queryAllDirectModelData();
                Map<String, Object> data = new HashMap<>();
                data.put("payload", actionMoudleBeans);

                String directLinkVersion = ToolUtils.getDirectVersion(application);
                data.put("destVersion", directLinkVersion);

                String last_moudle = statisticsDBHelper.queryLastModule();
                tempMap.put("module", last_moudle);

                String nowOpenDevice = ToolUtils.getNowOptionDevice(application);
                tempMap.put("deviceUid", nowOpenDevice);
                tempMap.put("data", data);

                statisticsDBHelper.removeDirectModel();
            } else {
                //普通的一般日志
                tempMap.put("module", "");
                // General events keep the caller's map as data; deviceUid comes from its deviceID
                // entry through string concatenation, so a null value is sent as "null".
                if (map != null) {
                    tempMap.put("data", map);
                    if (map.containsKey("deviceID")) {
                        tempMap.put("deviceUid", map.get("deviceID") + "");
                    } else {
                        tempMap.put("deviceUid", "");
                    }
                } else {
                    tempMap.put("deviceUid", "");
                }

            }


            // Tagged as a now row so that, if it has to be stored, the timer retry sends it
            // regardless of queue size.
            localEventData.setReport_content(GsonCore.toJson(tempMap));
            localEventData.setReport_type(report_type_now);
            localEventData.setReport_date(System.currentTimeMillis() + "");
            // Sends at once; on failure or expiry reportRecord stores the row for later.
            reportRecord(localEventData);
        } catch (Exception e) {
            e.printStackTrace();
            LPLogRecordUtil.d("ReportRecord_now: error = " + e.getMessage());
        }


    }

    public void reportrecords(final List<LocalEventData> localEventDataList, final boolean isFromFail) {
        // Set before the request so ReportRecord_delay does not start another batch until a
        // callback below clears it.
        isruning_reports = true;

        List<String> saveJsonsByLocalEvent = getSaveJsonsByLocalEvent(localEventDataList);
        statisticModel.reportEvents(saveJsonsByLocalEvent, new OnUpEventsListener() {
            @Override
            public void onSuccess(EventBackData eventBackData) {
                // Removes each sent row by its timestamp key; rows stored after this list was read
                // stay queued.
                for (LocalEventData localEventData : localEventDataList) {
                    statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                }
                isruning_reports = false;
            }

            @Override
            public void onExpire(List<String> eventMsgs) {
                // The rows stay stored; reGetAwsMsg fetches new config and on success resends the
                // queue chosen by isCumulation.
                LPLogRecordUtil.d("reportrecords: onExpire:  eventMsgs = " + GsonCore.toJson(eventMsgs));
                reGetAwsMsg(eventMsgs);
                isruning_reports = false;
            }

            @Override
            public void onError(String error) {
                LPLogRecordUtil.d("reportrecords: error = " + error + " isFromFail" + isFromFail);
                isruning_reports = false;
                // Rows from the timer retry are deleted after a failed send, while rows from a
                // fresh batch are kept for the next retry.
                if (isFromFail) {
                    //来源是从fail来的，全部删除
                    for (LocalEventData localEventData : localEventDataList) {
                        statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                    }
                }
            }
        });
    }

    /**
     * 上报单条事件
     *
     * @param localEventData
     */
    private void reportRecord(final LocalEventData localEventData) {
        // Sends one stored payload; success deletes any row with this timestamp, while error and
        // expiry store the row as it stands so the timer can retry it.
        statisticModel.reportEvent(localEventData.getReport_content(), new OnUpEventListener() {
            @Override
            public void onSuccess(EventBackData eventBackData) {
                // For an event that was never stored, the removal finds no row with this
                // timestamp.
                statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
            }

            @Override
            public void onError(String error) {
                // On network or server error the event is kept as a now row, and getFaliReport
                // sends it within the next timer round.
                statisticsDBHelper.addLocalEventData(localEventData);
                LPLogRecordUtil.d("reportRecord: error = " + error);
            }

            @Override
            public void onExpire(String eventMsg) {
                // Stored first, then new config is requested; a successful config answer resends
                // the now queue, which includes this row.
                statisticsDBHelper.addLocalEventData(localEventData);
                reGetAwsMsg(eventMsg);
                LPLogRecordUtil.d("reportRecord: onExpire:  eventMsg = " + eventMsg);
            }
        });
    }


    /**
     * 从集合中取出整条目
     *
     * @param localEventDataList
     */
    private List<String> getSaveJsonsByLocalEvent(List<LocalEventData> localEventDataList) {
        // Keeps the list order, so the batch body lists events in the order the query returned
        // them.
        List<String> eventMsgs = new ArrayList<>();
        for (int i = 0; i < localEventDataList.size(); i++) {
            eventMsgs.add(localEventDataList.get(i).getReport_content());
        }
        return eventMsgs;

    }


    /**
     * Returns the app-specific external files folder for the given type with a trailing separator,
     * or an empty string when external storage is unavailable.
     */
    private String getAppLogDirPath(String type) {
        File dir = application.getExternalFilesDir(type);
        String dirPath = "";
        if (dir != null) {
            dirPath = dir.getAbsolutePath();
        }
        System.out.println(dirPath);
        if (TextUtils.isEmpty(dirPath)) {
            return "";
        }
        // Takes the last character, or the whole path when it is one character long, e.g.
        // ".../Log" gets a separator added while ".../Log/" is returned unchanged.
        String tag = dirPath.length() == 1 ? dirPath : dirPath.substring(dirPath.length() - 1);
        if (tag.contains(File.separator)) {
            return dirPath;
        } else {
            return dirPath + File.separator;
        }
    }

    /**
     * 上传日志
     *
     * @param uploadMap
     * @param onUpLoadLogListener
     */
    public synchronized void beginUpload(Map<String, String> uploadMap, OnUpLoadLogListener onUpLoadLogListener) {

        // A null map or an empty logType fails at once through the listener, before any file work.
        if (uploadMap == null) {
            onFeedbackFailed(new Exception("上传参数不能为空"), onUpLoadLogListener);
            return;
        }
        if (TextUtils.isEmpty(uploadMap.get("logType"))) {
            onFeedbackFailed(new Exception("日志类型不能为空"), onUpLoadLogListener);
            return;
        }
        // With isOpen false only the app_crash log type is refused; every other type is still
        // uploaded.
        if (isOpen || !"app_crash".equalsIgnoreCase(uploadMap.get("logType"))) {
            try {
                final UploadLogData uploadLogData = new UploadLogData();

                //拼接指令
                int i = (int) (Math.random() * 0xFFFF + 1);
                String confirmationID = Integer.toHexString(i);
                uploadMap.put("confirmationID", confirmationID);

                //日志文件不存在的报error
                if (TextUtils.isEmpty(uploadMap.get("FILE_PATH"))) {
                    onFeedbackFailed(new Exception("上传文件路径不能为空"), onUpLoadLogListener);
                    return;
                }
                final File f = new File(uploadMap.get("FILE_PATH"));
                // A missing source file does not stop the upload: the reason is written to a fresh
                // log and that log folder is uploaded instead.
                boolean errorLog = !f.exists();

                String fileError = null;
                if (errorLog) {
                    // The reason text depends on whether the storage write permission is granted,
                    // to tell a wrong path from a permission problem.
                    if (ContextCompat.checkSelfPermission(application.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        fileError = "传入的文件路径不存在";
                    } else {
                        fileError = "用户没有打开读写权限";
                    }
                }

                if (!TextUtils.isEmpty(fileError)) {

                    // The reason log goes under the app Log folder with prefix App, and FILE_PATH
                    // is then pointed at that folder so the copy step below takes it.
                    PrintLogsUtil.init(application.getApplicationContext(), getAppLogDirPath(mAppName + "Log") + "App");
                    PrintLogsUtil.i("Upload", fileError);
                    uploadMap.put("FILE_PATH", getAppLogDirPath(mAppName + "Log"));
                }
                // Overrides any sdkVersion the caller passed.
                uploadMap.put("sdkVersion", "2.2");
                // Serialised after every put, so the confirmation id, any replaced FILE_PATH and
                // the sdk version all reach the upload request.
                uploadLogData.setUpload_params(GsonCore.toJson(uploadMap));

                //保存的zip生成的文件路径
                String s3LogDir = getAppLogDirPath(mAppName) + "S3Logs" + File.separator + uploadMap.get("uuid") + File.separator + uploadMap.get("logType");

                // Layout is <app dir>/S3Logs/<uuid>/<logType>/<millis>/ with encrypt/ for copies
                // and zip/log.zip for the archive; a missing uuid entry shows up as "null" in the
                // path.
                String s3LogDir_path = s3LogDir + File.separator + System.currentTimeMillis();
                final String s3LogDir_zip = s3LogDir_path + File.separator + "zip" + File.separator + "log.zip";
                String newFilePath = s3LogDir_path + File.separator + "encrypt" + File.separator;
                //crash日志拷贝到encrypt下的Crash子目录，压缩时仍以encrypt目录为根
                String copyFilePath = newFilePath;
                // Crash logs go to a Crash subfolder, but the zip below still starts at encrypt,
                // so the archive keeps that subfolder.
                if ("app_crash".equalsIgnoreCase(uploadMap.get("logType"))) {
                    copyFilePath += "Crash" + File.separator;
                }
                //拷贝、加密、打成zip包
                try {
                    //文件夹拷贝
                    ToolUtils.copy(uploadMap.get("FILE_PATH"), copyFilePath);
                    //加密文件
                    StatisticsAESHelper statisticsAESHelper = new StatisticsAESHelper();
                    // Copy and encryption run on the caller's thread; any failure reports through
                    // the listener and stops before the zip thread starts.
                    statisticsAESHelper.encrypt(copyFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFeedbackFailed(e, onUpLoadLogListener);
                    return;
                }
                final String finalNewFilePath = newFilePath;
                // Zipping and the upload request run on a new thread, so beginUpload returns
                // before the result and the listener is called later from other threads.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ToolUtils.makeZIP(finalNewFilePath, s3LogDir_zip);
                            uploadLogData.setUpload_file_path(s3LogDir_zip);
                            // The app dir is passed as basePath and removed after a completed
                            // transfer, which also clears the S3Logs copies made above.
                            upload(getAppLogDirPath(mAppName), uploadLogData, onUpLoadLogListener, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFeedbackFailed(new Exception("zip error = " + e.getMessage()), onUpLoadLogListener);
                        }
                    }
                }).start();

            } catch (Exception e) {
                e.printStackTrace();
                onFeedbackFailed(new Exception("文件处理异常 e=" + e.getMessage()), onUpLoadLogListener);
                return;
            }
        } else {
            onFeedbackFailed(new Exception("目前关闭了app_crash日志的上传"), onUpLoadLogListener);
        }


    }

    /**
     * Logs the message when there is one and tolerates a null listener, so every failure path can
     * call it directly.
     */
    private void onFeedbackFailed(Exception e, OnUpLoadLogListener onUpLoadLogListener) {
        if (e != null) {
            LPLogRecordUtil.d("onFeedbackFailed:  error = " + e.getMessage());
        }
        if (onUpLoadLogListener != null) {
            onUpLoadLogListener.onFailed(e);
        }

    }

    /**
     * 获取云端上传配置
     * 上传到s3
     * 回调给客户端上传的信息
     *
     *
     */
    public synchronized void upload(final String basePath, final UploadLogData uploadLogData, final OnUpLoadLogListener onUpLoadLogListener, final int type) {
        // Fetches temporary credentials and a file key from the server, uploads the zip with
        // TransferUtility and reports each outcome as an UPLOAD_LOG event; beginUpload passes type
        // 0, and type 1 skips the email metadata.
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        // The parameters are read back from the JSON saved in the upload data, so the confirmation
        // id used in reports matches the one sent to the server.
        final Map<String, String> upParams = GsonCore.fromModelJson(uploadLogData.getUpload_params(), new TypeToken<Map<String, String>>() {
        });
        // The upload address stands on the config address's host, e.g.
        // https://api.statistics.example/datav2/log/upload.
        String uploadUrl = java.net.URI.create(getLocalUrl()).resolve("/datav2/log/upload").toString();
        // Because the address comes from getLocalUrl, the debug switch also moves the upload
        // endpoint to the development host.
        statisticModel.getUpMessage(uploadUrl, mAppName, uploadLogData.getUpload_params(), uuid, new OnGetUpLoadMessageListener() {
            @Override
            public void onSuccess(final UpLoadMessage upLoadMessage) {
                // A response without its api part returns without calling the listener, so the
                // caller gets no callback in that case.
                if (upLoadMessage == null || upLoadMessage.getApi() == null) {
                    return;
                }
                final String[] reportKey = {""};
                try {
                    final File file = new File(uploadLogData.getUpload_file_path());
                    // The zip is checked before any S3 work; a missing zip is reported with type
                    // "1" and no file key.
                    if (!file.exists() || !file.isFile()) {
                        onFeedbackFailed(new Exception("upload: log文件找不到"), onUpLoadLogListener);
                        reportUploadLogs("0", "", upParams.get("confirmationID"), 0, 0, 0, "log文件不存在", "1");
                        return;
                    }
                    // The server-chosen key becomes the object name in the bucket and is kept for
                    // the failure report in the catch below.
                    final String path = upLoadMessage.getApi().getData().getFileKey();
                    reportKey[0] = path;
                    final long start_time = System.currentTimeMillis();
                    //初始化AmazonS3Client
                    AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials(upLoadMessage.getApi().getData().getId(),
                            upLoadMessage.getApi().getData().getCert(),
                            upLoadMessage.getApi().getData().getToken()), Region.getRegion(upLoadMessage.getApi().getData().getBucketRegion()));
                    // A custom endpoint also switches to path-style access, putting the bucket in
                    // the request path instead of the host name.
                    if (!TextUtils.isEmpty(upLoadMessage.getApi().getData().getEndpoint())) {
                        s3.setEndpoint(upLoadMessage.getApi().getData().getEndpoint());
                        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                    }
                    //初始化传输工具类，然后上传文件
                    TransferUtility transferUtility = TransferUtility.builder()
                            .s3Client(s3)
                            .context(application)
                            .build();
                    TransferObserver observer;
                    // Email metadata is attached only when EMAIL_MSG was supplied and type is not
                    // 1.
                    if (upParams.get("EMAIL_MSG") != null && (type != 1)) {
                        //邮件上报
                        try {
                            // Values come from convertEmailMsg, which returns null when the
                            // EMAIL_MSG JSON fails to parse.
                            ObjectMetadata objectMetadata = convertEmailMsg(upLoadMessage, upParams.get("confirmationID"), upParams.get("EMAIL_MSG"));
                            observer = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(), path, file, objectMetadata);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFeedbackFailed(new Exception("邮件内容格式有问题"), onUpLoadLogListener);
                            // The listener has already received onFailed here, yet the plain
                            // upload still runs and may later call onSuccess as well.
                            observer = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(), path, file);
                        }

                    } else {
                        //普通上报
                        observer = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(), path, file);
                    }

                    observer.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            if (TransferState.COMPLETED == state) {
                                // Duration is in milliseconds and size in bytes; reportUploadLogs
                                // turns bytes into whole kilobytes, e.g. 5000 bytes gives 4.
                                reportUploadLogs("1", path, upParams.get("confirmationID"), System.currentTimeMillis() - start_time, file.length(), 0, "", "");
                                // Both the reason-log folder and the whole app log dir are deleted
                                // before the listener hears of success.
                                FileUtil.deleteFile(getAppLogDirPath(mAppName + "Log"));
                                FileUtil.deleteFile(basePath);

                                Map<String, Object> map = new HashMap<>();
                                String confirmationID = upParams.get("confirmationID");
                                String downloadUrl = upLoadMessage.getApi().getData().getDownloadUrl();
                                map.put("confirmationID", confirmationID + "");
                                map.put("downloadUrl", downloadUrl);
                                LPLogRecordUtil.d("upload:  onStateChanged: success commit id = " + confirmationID);
                                //通知客户端上传成功
                                if (onUpLoadLogListener != null) {
                                    onUpLoadLogListener.onSuccess(map);
                                }
                            } else if (TransferState.FAILED == state) {
                                // A failed transfer state is reported with type "2", marking a
                                // failure during the S3 transfer.
                                onFeedbackFailed(new Exception("log文件上传失败failed"), onUpLoadLogListener);
                                reportUploadLogs("0", path, upParams.get("confirmationID"), 0, 0, 0, "TransferState = " + state, "2");
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            ex.printStackTrace();
                            reportUploadLogs("0", path, upParams.get("confirmationID"), 0, 0, 0, ex.getMessage(), "2");
                            onFeedbackFailed(new Exception("setTransferListener: onError: " + ex.toString()), onUpLoadLogListener);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reports the file key when it was read before the exception, otherwise the
                    // empty starting value.
                    reportUploadLogs("0", reportKey[0], upParams.get("confirmationID"), 0, 0, 0, e.getMessage(), "2");
                    onFeedbackFailed(new Exception("上传到s3失败 e= " + e.toString()), onUpLoadLogListener);
                }
            }

            @Override
            public void onFaile(Exception e, int code) {
                e.printStackTrace();
                // A failed credential request is reported with type "1" and the HTTP-style code
                // that the model passed back.
                reportUploadLogs("0", "", upParams.get("confirmationID"), 0, 0, code, e.getMessage(), "1");
                onFeedbackFailed(new Exception("getUpMessage: onFaile: error code = " + code + " msg = " + e.getMessage()), onUpLoadLogListener);
            }
        });
    }


    private ObjectMetadata convertEmailMsg(UpLoadMessage upLoadMessage, String confirmationId, String emailMsg) {
        try {
            Map<String, String> userMeta = new HashMap<>();
            ObjectMetadata objectMetadata = new ObjectMetadata();
            // The server sends three user-metadata header names in the order content, subject,
            // recipients; an index outside the list throws, which this catch does not handle, so
            // it falls to the caller's catch.
            String content = (String) upLoadMessage.getApi().getData().getS3Metadata().get(0);
            String subject = (String) upLoadMessage.getApi().getData().getS3Metadata().get(1);
            String recipients = (String) upLoadMessage.getApi().getData().getS3Metadata().get(2);
            // EMAIL_MSG may carry a "json=" prefix, which is removed before parsing.
            EmailMsg emailMsg1 = GsonCore.fromJson(emailMsg.replace("json=", ""), EmailMsg.class);
            for (int msg = 0; msg < emailMsg1.getParameter().size(); msg++) {
                EmailMsg.ParameterBean parameterBean = emailMsg1.getParameter().get(msg);
                if (parameterBean.getName().equals("content")) {
                    // The content value joins the confirmation id, the user's text and a
                    // "|downloadUrl|" placeholder, Base64-encoded without line breaks so it fits
                    // in one header.
                    userMeta.put(content, Base64.encodeToString(("ConfirmationID:" + confirmationId + "\n\n" +
                            parameterBean.getValue() + "\n\n" +
                            "\nDownloadUri:" + "|downloadUrl|").getBytes(), Base64.NO_WRAP));
                }
                if (parameterBean.getName().equals("subject")) {
                    userMeta.put(subject, Base64.encodeToString(parameterBean.getValue().getBytes(), Base64.NO_WRAP));
                }
                // An empty recipients value is left out of the metadata.
                if (parameterBean.getName().equals("recipients") && !parameterBean.getValue().equals("")) {
                    userMeta.put(recipients, Base64.encodeToString(parameterBean.getValue().getBytes(), Base64.NO_WRAP));
                }
            }
            objectMetadata.setUserMetadata(userMeta);
            return objectMetadata;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            LPLogRecordUtil.d("convertEmailMsg: error =" + e.getMessage());
        }
        // Reached only after a JSON syntax error; the caller then passes null metadata to the
        // transfer.
        return null;
    }

    private void reportUploadLogs(String result, String fileKey, String confirmID, long duration, long logSize, int code, String message, String type) {
        if (fileKey == null) {
            return;
        }
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        Map<String, Object> uploadLogMessages = new HashMap<>();
        uploadLogMessages.put("confirmID", confirmID);
        uploadLogMessages.put("duration", duration);
        // Integer division by 1024 turns bytes into kilobytes, e.g. 2047 bytes becomes 1.
        uploadLogMessages.put("logSize", logSize / 1024);
        uploadLogMessages.put("uuid", uuid);
        uploadLogMessages.put("fileKey", fileKey);
        uploadLogMessages.put("result", result);
        uploadLogMessages.put("code", code);
        uploadLogMessages.put("message", message);
        uploadLogMessages.put("type", type);
        // The outcome goes through the normal immediate path, so it is also dropped when INFO is
        // not in the stored level list or collection is off.
        ReportRecord_now("INFO", ReportActionType.UPLOAD_LOG, uploadLogMessages);
    }

    /**
     * 及时补传
     * 把本地所有的now记录上传，delay记录累计到20条以上时上传
     */
    public void getFaliReport() {
        // Timer entry point: it does nothing while isOpen is false and runs regardless of
        // isruning_reports.
        if (!isOpen) {
            LPLogRecordUtil.d("getFaliReport: isOpen =" + isOpen);
            return;
        }
        // Both queues are read first; each send passes isFromFail true, so rows that fail this
        // retry are deleted.
        List<LocalEventData> localEventDataListNOW = statisticsDBHelper.queryAllLocalEventData(report_type_now);
        List<LocalEventData> localEventDataListDelay = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
        // Any number of now rows is resent, e.g. a single stored now row goes out as a batch of
        // one.
        if (localEventDataListNOW.size() > 0) {
            reportrecords(localEventDataListNOW, true);
        }
        // Delay rows wait for SAVE_COUNT, e.g. 12 stored rows stay until more arrive.
        if (localEventDataListDelay.size() >= SAVE_COUNT) {
            reportrecords(localEventDataListDelay, true);
        }
    }


    /**
     * 设置当前正在操作的设备信息
     */
    public void SetNowOptionDevice(String deviceUdn) {
        // The stored device is sent as deviceUid in later BLE and direct-link result reports.
        if (!isOpen) {
            return;
        }
        // Kept in config, so the value lasts until the next call replaces it.
        ToolUtils.setNowOptionDevice(application, deviceUdn);
    }

    /**
     * 添加当前模块的数据到缓存中,如果是startSearch的事件的话，要清空缓存
     */
    public void AddModule(BLEConnectModel bleConnectModel) {
        // Every step is stored before its module name is checked, and the checks run in order, so
        // a named module never reaches the ERROR branch.
        if (!isOpen) {
            return;
        }
        statisticsDBHelper.addUploadModel(bleConnectModel);

        // A new search removes cached BLE and direct steps and any observers, then registers the
        // BLE observer for the new attempt.
        if (bleConnectModel.getModule().equals("startSearch")) {
            clearCacheModel();
            removeAllObservable();
            startConnectBLE();
        } else if (bleConnectModel.getModule().equals("cancelBLEConnect")) {
            removeAllObservable();
        } else if (bleConnectModel.getModule().equals("version")) {
            //version
            try {
                // The payload must be a JSON object; a null or missing version stores an empty
                // string, and a non-JSON payload leaves the stored version unchanged.
                JSONObject jsonObject = new JSONObject("" + bleConnectModel.getPayload());

                // The version stored here becomes destVersion in the next BLE result report.
                String destVersion = (jsonObject.isNull("version") ? "" : jsonObject.getString("version"));
                ToolUtils.setBLEVersion(application, destVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (bleConnectModel.getLevel().equals("ERROR")) {
            // Any other ERROR step ends the attempt at once: the fail report bundles every cached
            // step, including this one, and clears them.
            ReportRecord_now("ERROR", "BLEConnectFail", null);
        }
    }

    /**
     * Same flow as AddModule for direct-link steps, with its own table, observers and version key.
     */
    public void AddMoudle_Direct(ActionMoudleBean actionMoudleBean) {
        if (!isOpen) {
            return;
        }
        statisticsDBHelper.addDirectModel(actionMoudleBean);
        // Starting a direct connection removes observers and cached steps of both kinds before
        // registering the fore/back observer.
        if (actionMoudleBean.getModule().equals("startConnectDirect")) {
            removeAllObservable();
            clearCacheModel();
            startConnectDirect();
        } else if (actionMoudleBean.getModule().equals("connectAP")) {
            //开始监听
            startDirectLink();
        } else if (actionMoudleBean.getModule().equals("cancelConnectDirect")) {
            removeAllObservable();
        } else if (actionMoudleBean.getModule().equals("version")) {
            //version
            try {
                JSONObject jsonObject = new JSONObject("" + actionMoudleBean.getPayload());

                String destVersion = (jsonObject.isNull("version") ? "" : jsonObject.getString("version"));
                ToolUtils.setDirectVersion(application, destVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (actionMoudleBean.getLevel().equals("ERROR")) {
            // Reports DirectLinkFail, which removes observers and sends and clears the cached
            // direct steps.
            ReportRecord_now("ERROR", "DirectLinkFail", null);
        }
    }

    /**
     * 开始一个新的连接的时候，清空原来的缓存信息
     */
    private void clearCacheModel() {
        // Both tables are cleared, so starting a BLE search also drops a pending direct-link trace
        // and the other way round.
        if (statisticsDBHelper != null) {
            statisticsDBHelper.removeUploadModel();
            statisticsDBHelper.removeDirectModel();
        }
    }

    private void startConnectBLE() {
        // Registered under the key BLECONNECT; removeAllObservable removes it along with all the
        // others.
        StatisticObservable.me().add("BLECONNECT", new BLEObserver());
    }

    private void startConnectDirect() {
        // Registered when a direct connection starts; startDirectLink adds a second observer later
        // at the connectAP step.
        StatisticObservable.me().add("DIRECTLINK_FORE_OR_BACK", new DirectLinkForeOrBackObserver());
    }

    public void startDirectLink() {
        // Public, so callers can start listening outside the connectAP step; no existing observer
        // is removed first.
        StatisticObservable.me().add("DIRECTLINK", new DirectLinkObserver());
    }


    /**
     * 结束观察者模式，移除所有的观察者
     */
    public void removeAllObservable() {
        // Called on cancel, on new attempts and before a direct-link result is built, so observers
        // last only for one attempt.
        StatisticObservable.me().removeAll();
    }


    public void notifyDirectLink(MessageStatistic messageStatistic) {
        // Passes the message to every registered observer, the same route onAppStart and onAppStop
        // use.
        StatisticObservable.me().notify(messageStatistic);

    }


    /**
     * 记录用户启动打开播放器的数据
     *
     * @param musicServiceBean
     */
    public void startPlayMusic(MusicServiceBean musicServiceBean) {
        // The deviceID key is picked up by ReportRecord_now as the event's deviceUid.
        Map<String, Object> map = new HashMap<>();
        map.put("isLogin", musicServiceBean.getIsLogin());
        map.put("deviceID", musicServiceBean.getDeviceUid());
        map.put("userID", musicServiceBean.getUserId());
        map.put("version", musicServiceBean.getVersion());
        map.put("source", musicServiceBean.getSource());
        ReportRecord_now("INFO", ReportActionType.MUSIC_SERVICE, map);
    }


    /**
     * xmly激活成功后
     */
    public void activateXMLY() {
        Map<String, Object> map = new HashMap<>();
        // Unix time in whole seconds, e.g. 1,700,000,123,456 ms becomes "1700000123".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        map.put("timestamp", timestamp);
        ReportRecord_now("INFO", ReportActionType.XMLA_ACTIVATED, map);
    }


    public void closeDB() {
        if (statisticsDBHelper != null) {
            // Closes the helper's database but keeps the field assigned, so later calls still go
            // to the same helper.
            statisticsDBHelper.StatisticCloseDB();
        }
    }

}
