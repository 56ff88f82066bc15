/*
 * Runs the Wi-Fi provisioning step of the device-add flow and shows a looping animation while it
 * works. On resume the fragment registers as an EasyLinkObservable observer and starts a
 * background thread; that thread sends ssdp:easylink searches once a second while a SmartLinker
 * sends the network password. If no device reports within 100 s, a toast is shown and the activity
 * gets LINK_FAILED. The first DEVICE_ON_LINE notice stops linking and stores the security mode;
 * the fragment then either opens a status fragment or polls UpnpDeviceManager for up to 40 s for
 * the device. stopLink is the shared teardown, and results reach LinkDeviceAddActivity through
 * showStep.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidwiimusdk.library.smartlinkver2.NotifyType;
import com.androidwiimusdk.library.smartlinkver2.SmartLinkCallback;
import com.androidwiimusdk.library.smartlinkver2.SmartLinkListener;
import com.androidwiimusdk.library.smartlinkver2.SmartLinker;
import com.androidwiimusdk.library.smartlinkver2.matcheasylink.bc18983.ProductType;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.security.SecurityModeAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.STEPLINK;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.message.header.STEasyLinkHeader;

//联网配置提示页面
//显示动画
public class FragFabriqEasyLinkConfig extends FragEasyLinkBackBase implements Observer {
    // UI相关
    private View 					rootView = null;
    private Resources 				resources = null;
    private ImageView 				imageView1 = null;
    private ImageView 				imageView2 = null;
    /**
     * Holds imageView1's background frame animation, which updateBackground sets to loop.
     */
    private AnimationDrawable 		animation = null;
    /**
     * Bound to the looper of the thread that builds the fragment; observer and timer callbacks
     * post their UI steps through it.
     */
    Handler handler = new Handler();
    TextView titleText, subtitleText;
    private Button cancelButton;

    //easyLink
    private AtomicBoolean handled = new AtomicBoolean(false);

    /**
     * Poll timer created by checkDeviceOnline; cancelled on a match, after 40 s, or in onDestroy.
     */
    private Timer checkTimer = null;
    /**
     * Ticks once a second into checkTimeout; cancelled by stopLink and replaced each time
     * startRunnable runs.
     */
    Timer ssdpTimer = null;
    /**
     * Epoch millis when sending begins; stays 0 until startRunnable runs.
     */
    long startTime = 0;
    /**
     * Static, so one linker is shared by every instance; initViews and stopLink stop it and clear
     * it.
     */
    public static SmartLinker smartLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated tree is kept and returned again on later calls, but initViews still runs
        // each time and creates a new SmartLinker.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_fabriq_link_config, null);
        }

        // Must run first, because setListeners and setupBackground read cancelButton, the image
        // views and resources set here.
        initViews();
        setListeners();
        setupBackground();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the thread starts so that device info from the linker callback reaches
        // update; java.util.Observable ignores a second add of the same observer on a later
        // resume.
        org.teleal.cling.android.EasyLinkObservable.getInstance().addObserver(this);
        // After stopLink has cleared smartLink, a resume still restarts the SSDP searches and the
        // timeout but sends no password.
        startEasyLinkThread();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopLink unregisters and stops sending, but the device poll timer is separate, so it is
        // cancelled here as well.
        stopLink();

        if(checkTimer != null){
            checkTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Linking is torn down before the fragment is popped so no timer keeps searching behind
        // the previous page.
        stopLink();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    // 初始化所有UI
    public void initViews() {
        resources = WAApplication.instance.getResources();
        titleText = (TextView) rootView.findViewById(R.id.vtxt1);
        subtitleText =(TextView) rootView.findViewById(R.id.vtxt2) ;
        imageView1 = (ImageView) rootView.findViewById(R.id.vimg1);
        imageView2 = (ImageView) rootView.findViewById(R.id.vimg2);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel) ;
        if(titleText != null)
            titleText.setText(SkinStrings.getString("Connecting your speaker to the Wi-fi network."));
        if( subtitleText != null)
            subtitleText.setText( SkinStrings.getString("This might take a minute..."));
        cancelButton.setText(SkinStrings.getString("adddevice_Cancel"));
        // Builds a state drawable from alexa_button8 and, when a color list can be made, tints it
        // with the active and selected theme colors.
        Drawable combinedDrawable = SkinStrings.toStateDrawable(resources.getDrawable(R.drawable.alexa_button8));
        ColorStateList csl2 = SkinStrings.createColorStateList(ThemeColors.colorActive,ThemeColors.colorSelected);
        if (csl2 != null) {
            combinedDrawable = SkinStrings.applyTint(combinedDrawable, csl2);
        }
        if(combinedDrawable != null && cancelButton != null)
        	cancelButton.setBackgroundDrawable(combinedDrawable);
        // Because smartLink is static, a linker left by an earlier instance may still be running;
        // it is stopped before this activity gets its own.
        if( smartLink != null )
        {
            smartLink.stop();
            smartLink = null;
        }
        smartLink = new SmartLinker(getActivity());
    }

    //开始easylink线程，发包
    private void startEasyLinkThread() {
        // Each call starts a new thread, so network setup stays off the UI thread.
        new Thread(startRunnable).start();
    }

    //发包runnable
    final Runnable startRunnable = new Runnable() {

        @Override
        public void run() {
            // Cancels the timer from an earlier run so that repeated resumes do not leave two
            // timers sending searches.
            if(ssdpTimer != null){
                ssdpTimer.cancel();
            }
            LogHelper.AppLogger.info("EZLINK","开始发 ssdp:easylink");
            //开始发     ssdp:easylink
            sendSsdpEasyLink();
            // The 100 s window in checkTimeout is measured from this moment, before the first tick.
            startTime =  System.currentTimeMillis();
            ssdpTimer = new Timer();
            // The first tick runs at once and later ticks every 1000 ms; each tick sends another
            // search until the 100 s window ends.
            ssdpTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    LogHelper.AppLogger.debug("EZLINK","uitimer.scheduleAtFixedRate...");
                    checkTimeout();
                }
            }, 0, 1000);
            // Reset so that this run accepts the next DEVICE_ON_LINE notice in update.
            handled.set(false);

            if(getActivity() == null){
                return;
            }
            // The title that LinkDeviceAddActivity holds is what smartLink.start sends as the
            // password; the cast requires that host activity.
            String password = ((LinkDeviceAddActivity)getActivity()).getLinkTitle();

            if(smartLink == null)
                return;

            // Both branches forward onDeviceInfo maps to EasyLinkObservable.notifyDeviceOnline,
            // which feeds update; they differ only in product type and listener interface, and
            // onMessage is ignored.
            if (AppConfig.ALIBABA_LINK){
                smartLink.setProductType(ProductType.ALIBABA);
                smartLink.setListener(new SmartLinkCallback() {


                    @Override
                    public void onDeviceInfo(Map map) {
                        org.teleal.cling.android.EasyLinkObservable.getInstance().notifyDeviceOnline(map);
                    }

                    @Override
                    public void onMessage(String s) {


                    }
                });
                //开始发密码
                LogHelper.AppLogger.info("EZLINK","开始发密码");
            } else {
                smartLink.setProductType(ProductType.MAINMUZO);
                smartLink.setListener(new SmartLinkListener() {

                    @Override
                    public void onDeviceInfo(Map map) {
                        org.teleal.cling.android.EasyLinkObservable.getInstance().notifyDeviceOnline(map);
                    }

                });
                //开始发密码
                LogHelper.AppLogger.info("EZLINK","开始发密码");
            }
            // Started after the listener is set so that device info has a callback to arrive at.
            smartLink.start(password);
        }
    };

    private void checkTimeout(){
        // With startTime 10,000 ms, a tick at 110,000 ms gives exactly 100,000, which is not
        // greater, so it sends again; a tick at 110,001 ms times out.
        if((System.currentTimeMillis() - startTime > 100000L) )
        {
            LogHelper.AppLogger.info("EZLINK","MAX_DURATION 超时 停止发  ssdp:easylink  ，恢复 ssdp:wiimudevice");
            WAApplication.instance.stopUpnpSearchTimer();
            // Cancels ssdpTimer from inside its own tick, so this tick is the last.
            stopLink();
            {
                if(getActivity() != null){
                    String s = SkinStrings.getString("adddevice_Wi_Fi_Setup_Timeout");
                    // The timeout toast is shown only while the fragment is attached; the failure
                    // step is still attempted below.
                    WAApplication.instance.showToast(getActivity(), true, s );
                }
            }
            //notify failure to activity
            notifyLinkFailed();
        }else{
            //继续发 ssdp:easylink
            sendSsdpEasyLink();
        }
    }

    //发 ssdp:easylink
    private void sendSsdpEasyLink(){

        // With no UPnP service the tick sends nothing, but the timeout check above still runs.
        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if(upnpService != null)
        {
            upnpService.getControlPoint().search(new STEasyLinkHeader());//ssdp:easylink
        }
    }

    /*
     * 通知activity联网失败
     */
    private void notifyLinkFailed() {

        if(getActivity() == null){
            return;
        }
        if(getActivity() instanceof LinkDeviceAddActivity){
            ((LinkDeviceAddActivity)getActivity()).showStep(STEPLINK.LINK_FAILED);
        }
    }

    private void stopLink() {
        // smartLink is released and cleared, so a later resume starts no released linker; initViews
        // makes a new one when the view is made again.
        org.teleal.cling.android.EasyLinkObservable.getInstance().deleteObserver(this);
        if (ssdpTimer != null)
            ssdpTimer.cancel();
        if (smartLink != null) {
            smartLink.stop();
            smartLink.stopReceiver();
            smartLink.clearListeners();
            smartLink.release();
            smartLink = null;
        }

    }

    String targetUuid = "";
    @Override
    public synchronized  void update(Observable observable, Object data) {
        // Together with synchronized, the handled flag lets only the first DEVICE_ON_LINE notice
        // after a start proceed; later notices see true and are dropped.
        if (data instanceof org.teleal.cling.android.EasyLinkObservable.Notice) {

            org.teleal.cling.android.EasyLinkObservable.Notice  rsp= (org.teleal.cling.android.EasyLinkObservable.Notice)data;
            NotifyType type =  rsp.getType();
            final boolean get = handled.get();
            if(type == NotifyType.DEVICE_ON_LINE && !get)
            {
                final Map<String, String> map = rsp.getInfo();

                String uuid = map.get("UUID");
                String ip = map.get("IP");

                handled.set(true);

                // Stops the password and search traffic and unregisters this observer as soon as
                // one device has reported.
                stopLink();
                String sm = map.get("SECURITY_MODE");
                // A missing or empty SECURITY_MODE is stored as "" for that IP.
                if(TextUtils.isEmpty(sm))
                    sm = "";

                SecurityModeAction.setSecurityMode(ip, sm.toString());

                // The flag chooses between handing ip and uuid to a status fragment on the handler
                // thread and polling for the device here.
                if (AppConfig.SHOW_DEVICE_STATUS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FragFabriqEasyLinkDeviceStatus statuFragment= new FragFabriqEasyLinkDeviceStatus();
                            statuFragment.setIp(ip);
                            statuFragment.setUuid(uuid);
                            ((LinkDeviceAddActivity)getActivity()).replaceFragment(statuFragment, true);

                        }
                    });
                } else {
                    scheduleDeviceCheck(ip, uuid);
                }
            }
        }
    }

    /**
     * Poll setup is posted to the handler; if it throws (for example a null uuid failing at
     * contains), the activity opens music content instead.
     */
    private void scheduleDeviceCheck(String ip, String uuid) {
        Runnable deviceCheckRunnable =     new Runnable() {

            @Override
            public void run() {
                try {
                    checkDeviceOnline(uuid, ip);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    if(getActivity() != null){
                        ((LinkDeviceAddActivity)getActivity()).openMusicContent();
                    }
                }
            }
        };

        handler.post(deviceCheckRunnable);
    }

    private void checkDeviceOnline(String uuid, String ip){
        LogHelper.AppLogger.info("EZLINK","收到设备的IP后，切换为 ssdp:wiimudevice   " + uuid);
        WAApplication.instance.stopUpnpSearchTimer();

        // Normalises to the prefixed form: "abc" becomes "uuid:abc", while "uuid:abc" stays as it
        // is.
        if(!uuid.contains("uuid:")){
            targetUuid = "uuid:" + uuid;
        }else{
            targetUuid = uuid;
        }

        //等待设备上线并过滤
        final long startMillis = System.currentTimeMillis();
        checkTimer = new Timer();
        // Ticks run every 2000 ms from 0; checks run at 0, 2, …, 40 s (21 in all, since 40,000 is
        // not greater than the limit), and the tick near 42 s posts a retry.
        checkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(System.currentTimeMillis() - startMillis > 40000L) {
                    LogHelper.AppLogger.info("EZLINK","MAX_CHECKING_DURATION  超时");
                    if(checkTimer != null){
                        checkTimer.cancel();
                    }
                    //通知activity重试
                    notifyLinkRetry();
                }else
                {
                    // The device must match both the prefixed uuid and the IP that came with the
                    // notice.
                    String checkUuid = !uuid.contains("uuid:") ? "uuid:" + uuid : uuid;

                    DeviceItem device = UpnpDeviceManager.getInstance().findDeviceByUuid(checkUuid);
                    if (null != device && device.IP.equals(ip)
                            ) {
                        LogHelper.AppLogger.info("EZLINK","设备上线了 connected  " + device.ssidName);
                        if(checkTimer != null){
                            checkTimer.cancel();
                        }
                        // Runs on the Timer thread; onDeviceConnected reaches the UI through
                        // notifyLinkSuccess's post.
                        WAApplication.instance.toggleLoadingDialog(getActivity(),false,null);
                        onDeviceConnected(device);
                    }
                    // Called after every check, matched or not.
                    WAApplication.instance.stopUpnpSearchTimer();
                }
            }
        }, 0, 2000);
    }
    /**
     * Saves the found device on the activity before the success step is shown.
     */
    private void onDeviceConnected(DeviceItem device){

        if(getActivity() == null){
            return;
        }
        ((LinkDeviceAddActivity)getActivity()).setCurrentDevice(device);
        //通知activity联网成功
        notifyLinkSuccess();
    }
    /*
     * 通知Activity联网成功
     */
    private void notifyLinkSuccess() {

        if(getActivity() == null){
            return;
        }
        // Posted because the caller is the poll timer's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LinkDeviceAddActivity)getActivity()).showStep(STEPLINK.LINK_SUCCESS);
            }
        });
    }
    /*
     * 通知Activity重试
     */
    private void notifyLinkRetry() {

        // Posted to the handler because the caller is the poll timer's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LinkDeviceAddActivity)getActivity()).showStep(STEPLINK.LINK_RETRY);
            }
        });

    }
    // 设置所有监听
    public void setListeners() {
        // The device list is read before stopLink; if any device is known the activity finishes,
        // otherwise the flow returns to the device search step.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    List<DeviceItem> deviceList = UpnpDeviceManager.getInstance().getDeviceList();
                    stopLink();

                    if (deviceList != null && deviceList.size() > 0) {
                        getActivity().finish();
                    } else {
                        ((LinkDeviceAddActivity)getActivity()).showStep(STEPLINK.LINK_DEVICES_SEARCH, false);
                    }

                }

            }
        });
    }

    public void setupBackground() {
        updateBackground();

    }

    private void updateBackground() {
        if (rootView == null) {
            return;
        }
        // The imageView1 background is cast to AnimationDrawable and looped until the view goes
        // away.
        animation = (AnimationDrawable) imageView1.getBackground();
        if (animation != null) {
            animation.setOneShot(false);
            animation.start();
        }

        Drawable drawable = null;
        // The inherited linkMode picks a skin drawable by name for 1 or 2; any other value, or a
        // drawable that fails to load, leaves imageView2 transparent.
        if (linkMode == 1) {
            drawable = SkinStrings.loadDrawable(WAApplication.instance,
                    0, "deviceaddflow_connectprocess_fabriq_005");
        } else if (linkMode == 2) {
            drawable = SkinStrings.loadDrawable(WAApplication.instance,
                    0, "deviceaddflow_connectprocess_fabriq_005_1");
        }
        if (drawable != null) {
            imageView2.setBackgroundDrawable(drawable);
        } else {
            imageView2.setBackgroundColor(resources
                    .getColor(R.color.transparent));
        }
    }
}
