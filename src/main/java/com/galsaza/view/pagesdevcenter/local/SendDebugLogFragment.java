/*
 * Runs a feedback page that checks a subject and description, asks for confirmation, then uploads
 * a log report built from the form fields and shows a confirmation ID. When the view is created it
 * clears old firmware logs and starts downloading fresh ones. Sending waits on the firmwareLogDone
 * flag, which a timer polls once per second for up to 60 seconds, before uploading. The upload
 * result, a failure, or a 150-second main-thread timeout all end in onFeedbackComplete, whose
 * feedbackSent guard lets only the first of them show the result dialog. One dialog field holds
 * every prompt, and dialogBlocking decides whether confirming it also leaves the page.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rxjava.rxlife.RxLife;
import com.zalsabex.SkinImages;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.ticket.TicketField;
import com.galsaza.action.log.LogCache;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.action.log.LogUploader;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.FileUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.device.ArpUtils;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.page.PageViewInitializer;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;
import config.ThemeColors;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feedback page: collects subject, e-mail and description and uploads them
 * together with the app and firmware logs.
 */
public class SendDebugLogFragment extends Fragment {
    /**
     * Kept across onCreateView calls, so the same inflated layout is reused when the fragment's
     * view is recreated.
     */
    private View rootView;

    private View headerView;
    private Resources resources;
    private Button backButton;
    private EditText subjectEdit;
    private EditText emailEdit;

    private EditText descEdit;
    private TextView titleText;
    private Button moreButton;
    private EditText phoneEdit;
    private EditText customerEdit;
    TextView timeText;
    /**
     * Taken from the application's current device when sending; null means the upload starts
     * without waiting for firmware logs.
     */
    private DeviceItem device = null;
    /**
     * Polls firmwareLogDone once per second while a send waits; cancelled when the wait ends or in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Set by the firmware log download callback on both success and failure, and by the timer on
     * timeout, so a waiting send always goes ahead.
     */
    private boolean firmwareLogDone;
    /**
     * Once true, later completion calls are ignored; nothing in this class clears it, so one
     * fragment instance shows the result dialog at most once.
     */
    private boolean feedbackSent;
    /**
     * Bound to the main looper, so the timeout message and the posted completion work run on the
     * UI thread whichever thread triggered them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == feedbackTimeoutWhat) {
                AppLogger.logInfo("Feedback", "Feedback timeout!");
                onFeedbackComplete("");
            }
        }
    };
    /**
     * Message code for the pending upload timeout; handleMessage checks it, and it is removed when
     * the upload answers first.
     */
    private final int feedbackTimeoutWhat = 0x1024;
    /**
     * 150 * 1000 ms is 150 seconds from the start of an upload before the page gives up and shows
     * a result with an empty ID.
     */
    private final int feedbackTimeoutDelay = 150 * 1000;
    /**
     * When true, leaving the page finishes the hosting activity instead of popping the fragment
     * back stack; both the back button and a non-blocking dialog confirm follow it.
     */
    private boolean finishOnBack = false;

    public void setFinishOnBack(boolean flag) {
        finishOnBack = flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logInfo("UI", "page=" + this.getClass().getSimpleName() + ":onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained view still attached to an old parent is detached first, since a view can have
        // only one parent when it is returned here and added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_send_debug_log, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Runs on every view creation, so each visit clears the firmware log folder and restarts
        // the download before views are bound and styled.
        prepareLogs();
        bindViews();
        bindListeners();
        updateStyles();
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    View line1View;
    View line2View;
    View line3View;
    View line4View;
    View line5View;
    View editLine1View;
    View editLine2View;
    View editLine3View;
    private TextView bottomText;
    private LinearLayout contentLayout;

    TextView labelText;
    TextView timeHintText;

    /**
     * Must run after inflation and before bindListeners and updateStyles, which dereference the
     * fields set here. Texts come from SkinStrings keys. In customer support mode the label embeds
     * an inline setting icon through Html.fromHtml with an image getter.
     */
    public void bindViews() {
        resources = WAApplication.instance.getResources();


        headerView = rootView.findViewById(R.id.vheader);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        line1View = rootView.findViewById(R.id.vline1);
        labelText = (TextView) rootView.findViewById(R.id.tv_feedback_label);
        line2View = rootView.findViewById(R.id.vline2);
        line3View = rootView.findViewById(R.id.vline3);
        subjectEdit = (EditText) rootView.findViewById(R.id.et_subject);
        emailEdit = (EditText) rootView.findViewById(R.id.et_email);
        descEdit = (EditText) rootView.findViewById(R.id.et_desc);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        sendAudioproButton = (Button) rootView.findViewById(R.id.feedback_send_audiopro);
        editLine1View = rootView.findViewById(R.id.vedit_line1);
        editLine2View = rootView.findViewById(R.id.vedit_line2);
        editLine3View = rootView.findViewById(R.id.vedit_line3);
        bottomText = (TextView) rootView.findViewById(R.id.tv_feedback_bottom);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);

        if (sendAudioproButton != null) {
            sendAudioproButton.setText(SkinStrings.getString("setting_Send"));
        }
        moreButton.setVisibility(View.VISIBLE);
        if (AppConfig.customerSupportMode) {
            // The img tag names the skin image source so the image getter can draw the icon inside
            // the sentence; the %s in the format string receives this tag.
            String str = " <img src='" + SkinImages.getImageSource("icon_sourcemanage_setting_pressed") + "'/> ";
            String tips = String.format(SkinStrings.getString("We always listen to you, our users. If you‘ve any question, check FAQ at Setting (%s), or call us at 1-877-319-3757, 7:30am-4:30pm, CST, Monday-Friday. After call, pls leave the customer support's name here, we'll follow up your case."), str);
            labelText.setText(Html.fromHtml(tips, ColorUtils.getImageGetter(getActivity(), false), null));
        } else {
            labelText.setText(SkinStrings.getString("setting_We_always_listen_to_you__our_users__nIf_you_have_any_feedback_to_help_us_improve_our_app__pl"));
        }
        subjectEdit.setHint(SkinStrings.getString("setting_Subject"));
        emailEdit.setHint(SkinStrings.getString("setting_Your_email"));
        descEdit.setHint(SkinStrings.getString("setting_Please_describe_your_problem_here"));
        titleText.setText(SkinStrings.getString("setting_SEND_US_FEEDBACK").toUpperCase());
        PageViewInitializer initializer = new PageViewInitializer();
        initializer.initPageView(rootView);
        Locale cl = Locale.getDefault();
        String lanuage = cl.getLanguage();
        moreButton.setText(SkinStrings.getString("setting_Send"));
        moreButton.setBackground(null);
        // The locale read here is only logged and changes no text on the page.
        Configuration config = WAApplication.instance.getResources().getConfiguration();
        // 获取设置的配置信息
        Locale locale = config.locale;
        String currentLanguage = locale.getLanguage();
        String currentCountry = locale.getCountry();
        AppLogger.logInfo("MUZO-UI", "currentLanguage：" + currentLanguage + ", currentCountry：" + currentCountry);
    }

    /**
     * Acts only when hosted by MusicContentPagersActivity, making that activity's header visible
     * again on the way out.
     */
    public void restoreMainContent() {
        if (getActivity() == null || !(getActivity() instanceof MusicContentPagersActivity)) {
            return;
        }
        MusicContentPagersActivity content = (MusicContentPagersActivity) getActivity();
        content.setHeaderVisible(true);
    }

    /**
     * Wires the back button and both send buttons; the phone and time listeners are attached only
     * when those views are non-null.
     */
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving, so it doesn't stay open over the previous
                // page.
                hideKeyboard();
                if (AppConfig.launchImageTheme) {
                    restoreMainContent();
                }

                if (AppConfig.customLoadingIndicator) {
                    setLoadingState(false, "");
                }

                if (finishOnBack) {
                    getActivity().finish();
                } else {
                    FragmentSwitcher.popBackStack(getActivity());
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both send buttons run the same checks and confirm flow.
                submitFeedback();
            }
        });
        sendAudioproButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }

        });
        if (phoneEdit != null)
            phoneEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The time views follow the phone field: empty text hides both, any text shows
                    // both. Each view is null-checked on its own.
                    if (TextUtils.isEmpty(s)) {
                        if (timeText != null)
                            timeText.setVisibility(View.GONE);
                        if (timeHintText != null)
                            timeHintText.setVisibility(View.GONE);
                    } else {
                        if (timeText != null)
                            timeText.setVisibility(View.VISIBLE);
                        if (timeHintText != null)
                            timeHintText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        if (timeText != null)
            timeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
    }

    /**
     * Checks the subject first, then the description; an empty one shows a blocking hint and
     * stops. The email may be empty. When both checks pass, it builds a LogInfoItem and opens the
     * two-button confirm dialog, which sends only on confirm.
     */
    private void submitFeedback() {
        String subjectText = subjectEdit.getText().toString();
        String descText = descEdit.getText().toString();
        String emailText = emailEdit.getText().toString();
        if (StringUtils.isEmpty(subjectText)) {
            String title = SkinStrings.getString("setting_Hint");
            // Blocking, so confirming the hint only closes it and the user stays on the form.
            dialogBlocking = true;
            showMessageDialog(getActivity(), title, SkinStrings.getString("setting_Please_enter_the_subject_of_the_problem"), SkinStrings.getString("setting_Confirm"));
            return;
        }
        if (StringUtils.isEmpty(descText)) {
            String title = SkinStrings.getString("setting_Hint");
            dialogBlocking = true;
            showMessageDialog(getActivity(), title, SkinStrings.getString("setting_Please_describe_the_problem_you_have_"), SkinStrings.getString("setting_Confirm"));
            return;
        }
        StringUtils.isEmpty(emailText);
        LogInfoItem item = new LogInfoItem();

        item.subject = subjectText;
        item.email = emailText;
        item.desc = descText;
        // Appends extra lines to the description. Example: description "No sound", phone "123",
        // customer "Desk" gives "No sound\nphoneNumber:123\nCustomer:Desk". An empty customer
        // field stops here with a hint instead.
        if (AppConfig.customerSupportMode) {

            StringBuffer stringBuffer = new StringBuffer();
            if (phoneEdit != null) {
                String phone = phoneEdit.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    stringBuffer.append("\n" + "phoneNumber:" + phone);
                }
            }
            // The time line is added only when showTime is true, and it starts false.
            if (timeText != null && showTime) {
                stringBuffer.append("\n" + "time:" + timeText.getText().toString());
            }
            if (customerEdit != null) {
                String customer = customerEdit.getText().toString();
                if (TextUtils.isEmpty(customer)) {
                    String title = SkinStrings.getString("setting_Hint");
                    dialogBlocking = true;
                    showMessageDialog(getActivity(), title, SkinStrings.getString("Please leave the customer support name"), SkinStrings.getString("setting_Confirm"));
                    return;
                }
                stringBuffer.append("\n" + "Customer:" + customer);
            }
            item.desc = descText + stringBuffer.toString();
        }
        // Cleared so that confirming the later result dialog closes the page.
        dialogBlocking = false;
        showConfirmDialog(item, getActivity(), SkinStrings.getString("setting_Hint"), SkinStrings.getString("setting_Send_us_feedback"), SkinStrings.getString("setting_Cancel"), SkinStrings.getString("setting_Confirm"));
    }

    /**
     * Builds {"ticket":{"subject":subject,"comment":{"body":desc}}} from the item. A JSONException
     * is printed and the object built so far is returned, so the result is never null.
     * sendFeedback receives the string and logs it.
     */
    private String buildTicketJson(LogInfoItem infoItem) {
        JSONObject object = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject commentObject = new JSONObject();
            commentObject.put("body", infoItem.desc);
            JSONObject requesterObject = new JSONObject();
            requesterObject.put("locale_id", Integer.valueOf(1));
            requesterObject.put("email", infoItem.email);
            JSONArray array = buildCustomFields(infoItem.subject, infoItem.desc);
            jsonObject.put("subject", infoItem.subject);
            jsonObject.put("comment", commentObject);
            object.put("ticket", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Returns {id, value} objects for OS name, OS release, firmware and app version, in that
     * order. All four array puts come last, so if any value lookup throws, such as reading
     * firmware with no current device, the exception is swallowed and the array comes back empty.
     */
    private JSONArray buildCustomFields(String title, String desc) {
        JSONArray array = new JSONArray();
        try {
            TicketField field = findTicketField("Description");
            if (field != null) {
                JSONObject object5 = new JSONObject();
                object5.put("id", field.getId());
                object5.put("value", desc);
            }
            field = findTicketField("Subject");
            if (field != null) {
                JSONObject object5 = new JSONObject();
                object5.put("id", field.getId());
                object5.put("value", title);
            }
            JSONObject osObject = new JSONObject();
            osObject.put("id", "27316478");
            osObject.put("value", "android");
            JSONObject systemVersionObject = new JSONObject();
            systemVersionObject.put("id", "29881348");
            systemVersionObject.put("value", Build.VERSION.RELEASE);
            JSONObject firmwareObject = new JSONObject();
            firmwareObject.put("id", "27320077");
            firmwareObject.put("value", WAApplication.instance.currentDevice.devStatus.firmware);
            JSONObject appVersionObject = new JSONObject();
            appVersionObject.put("id", "27320128");
            appVersionObject.put("value", WAApplication.instance.getAppVersion());
            array.put(osObject);
            array.put(systemVersionObject);
            array.put(firmwareObject);
            array.put(appVersionObject);
        } catch (Exception e) {

        }
        return array;
    }

    /**
     * A linear scan that returns the first field whose title equals label exactly, case included.
     * It returns null when the list is null or no title matches.
     */
    private TicketField findTicketField(String label) {
        if (ticketFields == null) {
            return null;
        }

        TicketField ticketField = null;
        for (int i = 0; i < ticketFields.size(); i++) {
            if (ticketFields.get(i).getTitle().equals(label)) {
                ticketField = ticketFields.get(i);
                break;
            }
        }
        return ticketField;
    }

    private List<TicketField> ticketFields;

    /**
     * The ticket string is only logged here; uploadFeedbackLog rebuilds its item from the form.
     * With no current device, or with firmware logs already done, the upload starts at once.
     * Otherwise a timer waits for the logs.
     */
    private void sendFeedback(String ticket) {
        AppLogger.logInfo("Feedback", "sendFeedback: context = " + ticket);
        device = WAApplication.instance.currentDevice;
        if (device != null) {
            if (firmwareLogDone) {
                AppLogger.logInfo("Feedback", "FW log download finished");
                uploadFeedbackLog();
            } else {
                timer = new Timer();//设置定时器计数准备进行下载
                // The first run is immediate, then one per second. Each run below the limit
                // increments fwWaitSeconds and uploads if the logs are done. After 60 increments
                // (about 59 s), the next run near 60 s marks the logs done and uploads anyway.
                // Both paths cancel the timer, so one wait starts one upload.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (fwWaitSeconds >= maxFwWaitSeconds) {
                            firmwareLogDone = true;
                            AppLogger.logInfo("Feedback", "FW log download timeout");
                            uploadFeedbackLog();
                            timer.cancel();
                        } else {
                            fwWaitSeconds++;
                            if (firmwareLogDone) {

                                AppLogger.logInfo("Feedback", "FW log download finished");
                                uploadFeedbackLog();
                                timer.cancel();
                            }
                        }
                    }
                }, 0, 1000);
            }
        } else {
            uploadFeedbackLog();
        }
    }


    /**
     * Counts timer runs spent waiting for firmware logs; it is compared with maxFwWaitSeconds.
     */
    private int fwWaitSeconds = 0;
    private final int maxFwWaitSeconds = 60;

    /**
     * Deletes the previous firmware log folder before downloading, so files from an earlier
     * download are gone before the new one starts. Both callbacks only set firmwareLogDone, which
     * ends the wait in sendFeedback whether or not the download worked.
     */
    private void prepareLogs() {
        FileUtils.deleteFiles(LogReportHelper.firmwareLogDir);
        List<DeviceInfoParam> list = fetchDeviceParams();
        LogUploader.getInstance().downloadFirmwareLogs(list, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse response) {
                firmwareLogDone = true;
            }

            @Override
            public void onFailure(Exception e) {
                firmwareLogDone = true;
            }
        });

    }

    /**
     * Starts the ARP read on an io thread, tied through RxLife to this fragment's lifecycle. It
     * returns the device info list right away without waiting for that read.
     */
    private List<DeviceInfoParam> fetchDeviceParams() {
        // Logs the ARP table in the background for diagnostics
        Flowable.just(true).map(aBoolean -> ArpUtils.getArpItems())
                .subscribeOn(Schedulers.io()).as(RxLife.as(this)).subscribe(arpList -> {
                    AppLogger.logDebug("Feedback", "SendDebugLogFragment:arpList=" + arpList);
                }
        );
        return LogReportHelper.getDeviceInfoListWithFallback();
    }

    /**
     * Builds the upload item from the current form text, not from the item confirmed in the
     * dialog, and repeats the customer support additions, including the stop when the customer
     * name is empty. The 150-second timeout is armed just before the upload starts.
     */
    private void uploadFeedbackLog() {
        String appName = WAApplication.instance.getAppName().replaceAll(" ", "");
        LogInfoItem item = new LogInfoItem();
        item.feedback_type = "FeedbackDebug";
        item.appName = appName;
        item.subject = subjectEdit.getText().toString();
        item.email = emailEdit.getText().toString();
        item.desc = descEdit.getText().toString();
        item.issueType = "custom_feedback";
        item.filePath = LogReportHelper.logDir;
        if (AppConfig.customerSupportMode) {
            StringBuffer stringBuffer = new StringBuffer();
            if (phoneEdit != null) {
                String phone = phoneEdit.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    stringBuffer.append("\n" + "phoneNumber:" + phone);
                }
            }
            if (timeText != null && showTime) {
                stringBuffer.append("\n" + "time:" + timeText.getText().toString());
            }
            if (customerEdit != null) {
                String customer = customerEdit.getText().toString();
                if (TextUtils.isEmpty(customer)) {
                    String title = SkinStrings.getString("setting_Hint");
                    dialogBlocking = true;
                    showMessageDialog(getActivity(), title, SkinStrings.getString("Please leave the customer support name"), SkinStrings.getString("setting_Confirm"));
                    return;
                }
                stringBuffer.append("\n" + "Customer:" + customer);
            }
            item.desc = descEdit.getText().toString() + stringBuffer.toString();
        }
        // Removes any earlier pending timeout, so only one is armed per upload.
        if (handler.hasMessages(feedbackTimeoutWhat)) {
            handler.removeMessages(feedbackTimeoutWhat);
        }
        handler.sendEmptyMessageDelayed(feedbackTimeoutWhat, feedbackTimeoutDelay);
        // On success the uploaded log folder is deleted and the response body becomes the
        // confirmation ID. On failure the item is kept in LogCache and an empty ID is shown. Both
        // paths remove the timeout first so it can't also fire.
        LogUploader.getInstance().uploadLogs(item, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse response) {
                if (handler.hasMessages(feedbackTimeoutWhat)) {
                    handler.removeMessages(feedbackTimeoutWhat);
                }
                FileUtils.deleteFiles(LogReportHelper.logDir);
                onFeedbackComplete(response.body);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (handler.hasMessages(feedbackTimeoutWhat)) {
                    handler.removeMessages(feedbackTimeoutWhat);
                }
                LogCache.getInstance().addCache(item);
                onFeedbackComplete("");
            }
        });
    }

    /**
     * Synchronized together with feedbackSent, so the success, failure and timeout paths, which
     * can run on different threads, produce only one completion. The UI work is posted to the
     * main-thread handler.
     */
    private synchronized void onFeedbackComplete(final String msg) {
        if (feedbackSent) {
            return;
        }
        feedbackSent = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.customLoadingIndicator) {
                    setLoadingState(false, "");
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                TextUtils.isEmpty(msg);
                // Flushed after every completion, including the failure path that has just added
                // the item to the cache.
                LogCache.getInstance().flush();
                showConfirmation(msg);
            }
        });
    }

    /**
     * A null or empty ID becomes "", so the formatted message never shows "null". The dialog
     * follows dialogBlocking as the sender left it, which after a normal send means confirming
     * leaves the page.
     */
    private void showConfirmation(String ticketid) {
        if (TextUtils.isEmpty(ticketid)) {
            ticketid = "";
        }
        String message = SkinStrings.getString("setting_Thanks_for_your_feedback_") + "\n" + String.format(SkinStrings.getString("setting_Your_confirmation_ID_is___"), ticketid);

        String title = SkinStrings.getString("setting_Hint");
        showMessageDialog(getActivity(), title, message, SkinStrings.getString("OK"));
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever field has focus;
     * does nothing without an activity.
     */
    protected void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null & im.isActive()) {
            im.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Gates the time line in the support-mode description.
     */
    boolean showTime = false;


    public void updateStyles() {
        refreshTheme();
    }

    //region ============== Theme refresh ==============

    private void refreshTheme() {
        applyThemeColors();
    }

    /**
     * Chooses colors by AppConfig.launchImageTheme. With it, the background is a solid content
     * color or a launch image and the texts use the overlay color. Without it, plain theme colors
     * and black text are used. Every view is null-checked except rootView and backButton.
     */
    private void applyThemeColors() {
        // Background
        if (AppConfig.launchImageTheme) {
            Drawable bg = null;
            if (AppConfig.useColorBackground) {
                bg = new ColorDrawable(ThemeColors.colorContentBg);
            } else {
                bg = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
            }
            if (bg != null) rootView.setBackground(bg);
        } else {

            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }
        if (headerView != null) {
            if (AppConfig.launchImageTheme) {
                headerView.setBackgroundColor(ThemeColors.colorDark);
            } else {
                headerView.setBackgroundColor(ThemeColors.colorBackdrop);
            }
        }

        // Text colors
        if (titleText != null) {
            if (AppConfig.launchImageTheme) {
                titleText.setTextColor(ThemeColors.colorIcon);
            } else {
                titleText.setTextColor(ThemeColors.colorTitle);
            }
        }

        // Back button
        Drawable backDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        backDrawable = SkinStrings.wrapDrawable(backDrawable);
        // Tints the back icon and text with the same state list; they are applied only when both
        // the list and the drawable exist.
        ColorStateList backColors = SkinStrings.createColorStateList(ThemeColors.colorIndicator, ThemeColors.colorTrack);
        if (backColors != null && backDrawable != null) {
            backDrawable = SkinStrings.tintDrawable(backDrawable, backColors);
            backButton.setTextColor(backColors);
            backButton.setBackground(backDrawable);
        }

        // Label and input texts
        if (AppConfig.launchImageTheme) {
            if (labelText != null) labelText.setTextColor(ThemeColors.colorOverlay);
            if (subjectEdit != null) subjectEdit.setTextColor(ThemeColors.colorOverlay);
            if (emailEdit != null) emailEdit.setTextColor(ThemeColors.colorOverlay);
            if (descEdit != null) descEdit.setTextColor(ThemeColors.colorOverlay);
            if (phoneEdit != null) phoneEdit.setTextColor(ThemeColors.colorOverlay);
        } else {
            if (labelText != null) labelText.setTextColor(ThemeColors.colorBlack);
            if (subjectEdit != null) subjectEdit.setTextColor(ThemeColors.colorBlack);
            if (emailEdit != null) emailEdit.setTextColor(ThemeColors.colorBlack);
            if (descEdit != null) descEdit.setTextColor(ThemeColors.colorBlack);
            if (phoneEdit != null) phoneEdit.setTextColor(ThemeColors.colorBlack);
            if (customerEdit != null) customerEdit.setTextColor(ThemeColors.colorBlack);
        }
        if (timeText != null) timeText.setTextColor(ThemeColors.colorBlack);
        if (timeHintText != null) timeHintText.setTextColor(ThemeColors.colorLabel);

        // More button
        ColorStateList moreColors = SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary);
        if (moreButton != null && moreColors != null) {
            moreButton.setTextColor(moreColors);
        }

        // Lines
        if (line1View != null) line1View.setBackgroundColor(ThemeColors.colorAccent);
        if (line2View != null) line2View.setBackgroundColor(ThemeColors.colorAccent);
        if (line3View != null) line3View.setBackgroundColor(ThemeColors.colorAccent);
        if (line4View != null) line4View.setBackgroundColor(ThemeColors.colorAccent);
        if (line5View != null) line5View.setBackgroundColor(ThemeColors.colorAccent);
    }

    private void setLoadingState(boolean show, String text) {

    }
    //endregion


    //region ============== Dialogs ==============
    MessageDialog dialog;
    private Button sendAudioproButton;
    private boolean dialogBlocking = false;


    /**
     * Replaces any showing dialog with a one-button message that can't be cancelled. Confirm
     * closes it, then leaves the page (finish or pop, per finishOnBack) unless dialogBlocking is
     * set.
     */
    private void showMessageDialog(Context context, String title, String message, String confirmText) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setConfirmTextAndColor(confirmText, ThemeColors.colorAccent);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (dialogBlocking) {
                    return;
                }
                if (finishOnBack) {
                    getActivity().finish();
                } else {
                    FragmentSwitcher.popBackStack(getActivity());
                }
            }
        });
    }

    /**
     * Two-button variant that replaces any showing dialog. Cancel only closes it; confirm closes
     * it and starts the send with the item checked in submitFeedback.
     */
    private void showConfirmDialog(LogInfoItem item, Context context, String title, String message,
                                   String cancelText, String optionText) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelTextAndColor(cancelText, ThemeColors.colorPrimary);
        dialog.setOptionTextAndColor(optionText, ThemeColors.colorPrimary);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                sendFeedbackAfterConfirm(item);
            }
        });
    }

    /**
     * Shows the loading state, either the custom indicator or the app loading dialog with a wait
     * text, before sending; onFeedbackComplete or onDestroy hides it.
     */
    private void sendFeedbackAfterConfirm(LogInfoItem item) {
        String ticketJson = buildTicketJson(item);
        if (AppConfig.customLoadingIndicator) {
            setLoadingState(true, "");
        } else {
            WAApplication.instance.toggleLoadingDialog(this.getActivity(), true, SkinStrings.getString("setting_Please_wait"));
        }
        sendFeedback(ticketJson);
    }
    //endregion

    @Override
    public void onDestroy() {
        // Stops the firmware wait, so no upload starts after the page is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (AppConfig.customLoadingIndicator) {
            setLoadingState(false, "");
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
        // Removes a pending timeout, so handleMessage doesn't run completion for a destroyed page.
        if (handler.hasMessages(feedbackTimeoutWhat)) {
            handler.removeMessages(feedbackTimeoutWhat);
        }
        super.onDestroy();
    }
}
