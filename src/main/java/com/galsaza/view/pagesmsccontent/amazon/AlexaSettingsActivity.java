/*
 * Shows a device's Alexa settings as a list of rows and keeps that list in step with the device.
 * The caller stores the device with setCurrentDevice before launching. onCreate builds the rows
 * and starts three asynchronous reads (language, sound settings, account status) behind a loading
 * dialog. It counts their answers, so the rows are filled in only after all three come back. Row
 * data lives in one settingItems list shared with the adapter: helpers change that list in place
 * and post message 0 to the handler, which reveals and redraws the list. Switch and row taps write
 * to the device, then update or reload the affected rows.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.command.CommandBuilder;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.AlexaSettingsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alexa.AlexaLanguageItem;
import com.galsaza.model.alexa.AlexaSettingItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.ReleaseVersionUtils;
import com.galsaza.view.dlg.AlexaLanguageDialog;
import com.galsaza.view.dlg.OnLanguageSelectedListener;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaSettingsActivity extends Activity {
    /**
     * Static so it can be set before the activity exists; every device call below returns early
     * when it is null. onDestroy clears it, so each launch needs a fresh setCurrentDevice call.
     */
    private static DeviceItem currentDevice = null;
    private final int baseValue = 0;
    /**
     * The adapter receives this same list object, and each refresh passes it again, so changes
     * made here are what the rows show.
     */
    List<AlexaSettingItem> settingItems = new ArrayList<>();
    AlexaSettingsAdapter adapter = null;
    View headerView;
    LinearLayout contentLayout;
    RecyclerView recyclerView;
    String status = "";
    /**
     * Raw body of the last sound-settings read, kept after parseSoundSettings has used it.
     */
    String soundSettingJson = "";
    /**
     * Display name of the device's Alexa language, written by loadAlexaLanguage and shown by
     * onLoadFinished; empty means no language to show.
     */
    String languageValue = "";
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    /**
     * Answers received so far for the current load, success or failure alike; onLoadFinished
     * compares it with totalRequests.
     */
    private int completedRequests = 0;
    /**
     * Set to 3 by loadAllData, one for each read it starts.
     */
    private int totalRequests = 0;

    /**
     * Must be called before the activity starts, or no read or write is sent.
     */
    public static void setCurrentDevice(DeviceItem device) {
        currentDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_settings_layout);
        initViews();
        // bindListeners uses the adapter that initViews creates, so the two calls must keep this
        // order.
        bindListeners();
        // Runs last so that, with the custom theme on, its colours replace the ones initPageView
        // set.
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentDevice != null) {
            // Dropping the static reference stops a finished screen from handing its device to the
            // next launch.
            currentDevice = null;
        }
        if (handler != null) {
            // Discards refresh messages still queued, so the handler does not redraw the adapter
            // of a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void initViews() {
        contentLayout = findViewById(R.id.content);
        headerView = findViewById(R.id.vheader);
        backButton = findViewById(R.id.vback);
        titleView = findViewById(R.id.vtitle);
        moreButton = findViewById(R.id.vmore);
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        moreButton.setVisibility(View.INVISIBLE);
        SkinViews.setText(titleView, SkinStrings.getString("devicelist_AMAZON_ALEXA_SETTINGS"), 0);

        recyclerView = findViewById(R.id.recycle_view);
        // initPageView reads titleView, headerView and backButton, so it must run after the
        // lookups above.
        initPageView(contentLayout);

        if (AppConfig.formatHeaderTitle) {
            String title = titleView.getText().toString();
            title = SkinStrings.formatTitle(title);
            titleView.setText(title);
        }

        adapter = new AlexaSettingsAdapter(this);
        List<AlexaSettingItem> lists = buildSettingItems();
        adapter.setItems(lists);

        LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
        linearlayoutmanager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearlayoutmanager);
        recyclerView.setAdapter(adapter);
        // Stays hidden until the handler's first refresh, so rows are not shown before any data
        // has arrived.
        recyclerView.setVisibility(View.GONE);
        // Loading starts only after the adapter is attached, because the answers post refreshes
        // that redraw it.
        loadAllData();
    }

    private void loadAllData() {
        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("content_Loading____"));
        // Set before any read starts, so each answer is counted against this load's total.
        totalRequests = 3;
        loadAlexaLanguage();
        loadDeviceSound();
        loadAlexaStatus();
    }

    /**
     * Appends to settingItems rather than replacing it, so a second call would add duplicate rows.
     * Returns the same list object.
     */
    private List<AlexaSettingItem> buildSettingItems() {
        if (settingItems == null) {
            settingItems = new ArrayList<>();
        }

        AlexaSettingItem lanItem = new AlexaSettingItem();
        lanItem.setTitle(SkinStrings.getString("alexa_Choose_Alexa_Language"));
        lanItem.setDesc("");
        // The language row starts disabled with an empty description; updateLanguageItem enables
        // it once a language name is known.
        lanItem.setInEnable(false);
        lanItem.setbVisible(true);
        lanItem.setId(AlexaSettingItem.SETTINGITEM_ID.ID_LAN);
        lanItem.setType(1);
        settingItems.add(lanItem);

        AlexaSettingItem promptItem = new AlexaSettingItem();
        promptItem.setTitle(SkinStrings.getString("alexa_Request_Sounds"));
        promptItem.setDesc(SkinStrings.getString("alexa_Play_a_sound_when_you_say_something_to_Alexa"));
        promptItem.setInEnable(false);
        promptItem.setInChecked(false);
        // The request-sound row starts hidden; parseSoundSettings is the only code that shows it.
        promptItem.setbVisible(false);
        promptItem.setId(AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
        promptItem.setType(2);
        settingItems.add(promptItem);

        // The link-skill row exists only with this flag on; otherwise every lookup of
        // ID_ENABLE_SKILL finds nothing.
        if (AppConfig.linkSkillEnabled) {
            AlexaSettingItem enAlexaItem = new AlexaSettingItem();
            enAlexaItem.setTitle("Link Skill");
            enAlexaItem.setDesc("");
            enAlexaItem.setInEnable(false);
            // Stays hidden until loadAlexaStatus sees a logged-in account.
            enAlexaItem.setbVisible(false);
            enAlexaItem.setId(AlexaSettingItem.SETTINGITEM_ID.ID_ENABLE_SKILL);
            enAlexaItem.setType(1);
            settingItems.add(enAlexaItem);
        }
        return settingItems;
    }

    /**
     * Finds the first ID_LAN row, sets its enabled flag and description, then posts a refresh.
     * With a null or empty list it returns without refreshing. For example, (true, "English")
     * enables the row and shows "English" under its title.
     */
    private void updateLanguageItem(boolean isVisible, String desc) {
        if (settingItems != null && settingItems.size() != 0) {
            int size = settingItems.size();
            for (int j = 0; j < size; j++) {
                AlexaSettingItem thiz = settingItems.get(j);
                if (thiz.getId().equals(AlexaSettingItem.SETTINGITEM_ID.ID_LAN)) {
                    thiz.setInEnable(isVisible);
                    thiz.setDesc(desc);
                    break;
                }
            }
        } else {
            return;
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Changes only the flag in the list; nothing is redrawn until something posts message 0, such
     * as onLoadFinished.
     */
    private void setItemVisible(boolean isVisible, AlexaSettingItem.SETTINGITEM_ID i) {
        if (settingItems != null && settingItems.size() != 0) {
            int size = settingItems.size();
            for (int j = 0; j < size; j++) {
                AlexaSettingItem thiz = settingItems.get(j);
                if (thiz.getId() == i) {
                    thiz.setbVisible(isVisible);
                    break;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Posts a refresh only when a row with this id exists. With linkSkillEnabled off there is no
     * ID_ENABLE_SKILL row, so the call at the end of onLoadFinished posts nothing.
     */
    private void notifyItemChanged(AlexaSettingItem.SETTINGITEM_ID i) {
        if (settingItems != null && settingItems.size() != 0) {
            int size = settingItems.size();
            for (int j = 0; j < size; j++) {
                AlexaSettingItem thiz = settingItems.get(j);
                if (thiz.getId() == i) {
                    handler.sendEmptyMessage(0);
                    break;
                }
            }
        } else {
            return;
        }
    }

    /**
     * buildSettingItems always adds the request-sound row, so this posts a refresh whenever the
     * list is non-empty.
     */
    public void refreshRequestSoundItem() {

        if (settingItems != null && settingItems.size() != 0) {
            int size = settingItems.size();
            for (int j = 0; j < size; j++) {
                AlexaSettingItem thiz = settingItems.get(j);
                if (thiz.getId().equals(AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND)) {
                    handler.sendEmptyMessage(0);
                    break;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Changes only the switch state in the list; callers follow with refreshRequestSoundItem or
     * rely on a later refresh.
     */
    private void setRequestSoundChecked(boolean isChecked) {
        if (settingItems != null && settingItems.size() != 0) {
            int size = settingItems.size();
            for (int j = 0; j < size; j++) {
                AlexaSettingItem thiz = settingItems.get(j);
                if (thiz.getId().equals(AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND)) {
                    thiz.setInChecked(isChecked);
                    break;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Sets the checked state and matching description of an ID_VOICE_CONTROL row if one is
     * present. It posts a refresh even when no row matched; buildSettingItems adds no row with
     * this id.
     */
    private void updateVoiceControlItem(boolean isChecked) {
        if (settingItems != null && settingItems.size() != 0) {
            int size = settingItems.size();
            for (int j = 0; j < size; j++) {
                AlexaSettingItem thiz = settingItems.get(j);
                if (thiz.getId().equals(AlexaSettingItem.SETTINGITEM_ID.ID_VOICE_CONTROL)) {
                    thiz.setInChecked(isChecked);
                    if (isChecked) {
                        thiz.setDesc(SkinStrings.getString("alexa_Always_ON"));
                    } else {
                        thiz.setDesc(SkinStrings.getString("alexa_ON_only_when_sound_bar_is_ON"));
                    }
                    break;
                }
            }
        } else {
            return;
        }
        handler.sendEmptyMessage(0);
    }

    public void initPageView(View view) {
        view.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.white));
        this.titleView.setTextColor(ThemeColors.colorTitle);
        if (this.headerView != null) {
            this.headerView.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (this.contentLayout != null) {
            this.contentLayout.setBackgroundColor(ThemeColors.colorSubtitle);
        }
        // back
        Drawable bmBack = SkinStrings.getStateDrawable(WAApplication.instance, "global_back_default_an", ThemeColors.colorIndicator, "global_back_highlighted_an", ThemeColors.colorTrack);
        // The state drawable combines a default and a highlighted back image. setCompoundDrawables
        // draws with the bounds already set, so they are sized to the drawable's minimum size
        // first.
        if (bmBack != null && backButton != null) {
            bmBack.setBounds(0, 0, bmBack.getMinimumWidth(), bmBack.getMinimumHeight());
            this.backButton.setCompoundDrawables(bmBack, null, null, null);
            this.backButton.setBackground(null);
        }

        // Compact header: the back area is pinned left and centred vertically with a small margin,
        // and the title is placed to its right. These params replace the ones from the layout
        // file.
        if (AppConfig.compactHeaderLayout) {
            View rl = view.findViewById(R.id.rl_back);
            if (rl != null) {
                RelativeLayout.LayoutParams rprlview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rprlview.addRule(RelativeLayout.CENTER_VERTICAL);
                rprlview.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rprlview.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                rl.setLayoutParams(rprlview);
            }

            // This local shadows the titleView field and looks up the same view again.
            View titleView = view.findViewById(R.id.vtitle);
            if (titleView != null) {
                RelativeLayout.LayoutParams rprlview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rprlview.addRule(RelativeLayout.CENTER_VERTICAL);
                rprlview.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                rprlview.addRule(RelativeLayout.RIGHT_OF, R.id.rl_back);
                titleView.setLayoutParams(rprlview);
            }
        }
    }

    /**
     * Listen to user events
     */
    public void bindListeners() {
        backButton.setOnClickListener(this::onBackClicked);

        adapter.setOnSwitchClickListener(new AlexaSettingsAdapter.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(int commPosition, AlexaSettingItem item) {
                if (item.getId() == AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND) {
                    // Toggles from the last known state: unknown (-1) gives (−1+1)%2 = 0 (off), 0
                    // gives 1, and 1 gives 0.
                    setRequestSoundPrompt((promptState + 1) % 2);
                    // Mirrors the switch state the tapped item already holds; the write's callback
                    // later sets it from the device's result.
                    setRequestSoundChecked(item.isInChecked());
                } else if (item.getId() == AlexaSettingItem.SETTINGITEM_ID.ID_VOICE_CONTROL) {
                    setVoiceControl(item.isInChecked());
                    updateVoiceControlItem(item.isInChecked());
                }
            }
        });

        adapter.setOnItemClickListener(new AlexaSettingsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int commPosition, AlexaSettingItem item) {
                AlexaSettingItem.SETTINGITEM_ID id = item.getId();
                if (id == AlexaSettingItem.SETTINGITEM_ID.ID_LAN) {
                    // Language taps do nothing when both flags are set; otherwise they open the
                    // language dialog.
                    if (AppConfig.linkSkillEnabled && AppConfig.languageSelectionLocked) {

                    } else {
                        showLanguageDialog();
                    }
                } else if (id == AlexaSettingItem.SETTINGITEM_ID.ID_ENABLE_SKILL) {
                    // Opens account login, with extras marking that it came from local settings
                    // and carrying the current device.
                    Intent it = new Intent(AlexaSettingsActivity.this, AccountLoginActivity.class);
                    it.putExtra("IOT_FROM_LOCAL_SETTING", true);
                    it.putExtra("IOT_CURRENT_DEVICE", currentDevice);
                    it.putExtra("FRAGMENT_TAG", "CONNECT TO ALEXA");
                    startActivity(it);
                } else if (id == AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND) {

                } else if (id == AlexaSettingItem.SETTINGITEM_ID.ID_VOICE_CONTROL) {
                }
            }
        });
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void showLanguageDialog() {
        AlexaLanguageDialog dialog = new AlexaLanguageDialog(this, new OnLanguageSelectedListener() {
            @Override
            public void onLanguageSelected(AlexaLanguageItem language) {
                // Forwards only the chosen item's code to the device.
                setAlexaLanguage(language.code);
            }
        });
        dialog.show();
    }

    /**
     * A null device or an empty code does nothing, and no dialog is shown. After either outcome
     * the language is reloaded, so the row shows what the device reports rather than what was
     * picked.
     */
    private void setAlexaLanguage(String bcp47) {
        if (currentDevice == null) return;
        if (!TextUtils.isEmpty(bcp47)) {
            WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("adddevice_Setting____"));
            AmazonActions.setAlexaLanguage(currentDevice, bcp47, new ResultCallback() {
                @Override
                public void onSuccess(Object obj) {
                    WAApplication.instance.showToast(AlexaSettingsActivity.this, true, SkinStrings.getString("adddevice_Successfully_Set"));
                    // This reload pushes completedRequests past totalRequests. onLoadFinished
                    // accepts that and clamps the count, so the row is redrawn.
                    loadAlexaLanguage();
                    WAApplication.instance.toggleLoadingDialog(AlexaSettingsActivity.this, false, null);
                }

                @Override
                public void onFailure(Exception err) {
                    WAApplication.instance.showToast(AlexaSettingsActivity.this, true, SkinStrings.getString("adddevice_Set_fail"));
                    loadAlexaLanguage();
                    WAApplication.instance.toggleLoadingDialog(AlexaSettingsActivity.this, false, null);
                }
            });
        }
    }

    private void loadAlexaLanguage() {
        if (currentDevice == null) return;
        // One of the three reads counted by loadAllData; it is also reused after every language
        // write.
        AmazonActions.getAlexaLanguage(currentDevice, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                completedRequests++;
                // A null response clears the language row at once and posts a refresh, before the
                // other reads may have answered.
                if (obj == null) {
                    updateLanguageItem(false, "");
                    languageValue = "";
                    onLoadFinished();
                    return;
                }
                HttpResponse response = (HttpResponse) obj;
                if (response == null) {
                    updateLanguageItem(false, "");
                    languageValue = "";
                    onLoadFinished();
                    return;
                }
                String onResponse = response.body;
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getAlexaLan:onSuccess:" + onResponse);
                // A body of "unknown command" leaves the language empty, so onLoadFinished shows
                // the row disabled with no description.
                if (onResponse.equals("unknown command")) {
                    languageValue = "";
                } else {
                    // Turns the device's language code into the display name shown under the row.
                    languageValue = AlexaLanguageItem.getDisplayName(onResponse);
                }
                onLoadFinished();
            }

            @Override
            public void onFailure(Exception error) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getAlexaLan:onFailure:" + error.getLocalizedMessage());
                // A failure still counts toward the total so the load can finish. languageValue
                // keeps whatever it held before.
                completedRequests++;
                onLoadFinished();
            }
        });
    }

    void loadAlexaStatus() {
        if (currentDevice == null) {
            return;
        }

        // Reads the "ALEXA" account status; only a status of "login" can reveal the link-skill
        // row.
        AmazonActions.getAccountStatus(currentDevice, "ALEXA", new AmazonActions.AmazonCallback() {
            @Override
            public void onSuccess(AlexaAuthCode entity) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getAlexaStatus:onSuccess:" + entity.status);
                completedRequests++;
                if (entity.status.equals("login")) {
                    // With link-skill on and a device release at least the threshold, the row
                    // stays hidden and loading finishes here.
                    if (AppConfig.linkSkillEnabled && currentDevice != null && ReleaseVersionUtils.isAtLeast(currentDevice.devStatus.release, "20201028")) {
                        onLoadFinished();
                        return;
                    }
                    // Both branches show the link-skill row; the MQTT check changes nothing in the
                    // outcome.
                    if (AppConfig.mqttSupported && currentDevice != null && TextUtils.equals(currentDevice.devStatus.mqtt_support, "1")) {
                        setItemVisible(true, AlexaSettingItem.SETTINGITEM_ID.ID_ENABLE_SKILL);
                    } else {
                        setItemVisible(true, AlexaSettingItem.SETTINGITEM_ID.ID_ENABLE_SKILL);
                    }
                }
                // Also reached when the status is not "login"; the skill row then keeps its
                // earlier visibility.
                onLoadFinished();
            }

            @Override
            public void onFailure(int statusCode, Exception error) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getAlexaStatus:onFailed:" + error.getLocalizedMessage());
                completedRequests++;
                onLoadFinished();
            }
        });
    }

    // Applies the loaded values once every pending request has answered.
    private void onLoadFinished() {
        // Example: after two answers completedRequests is 2, 2 < 3, and it returns; the third
        // answer makes it 3 and the rows are applied.
        if (completedRequests < totalRequests) {
            return;
        }
        // Clamping matters for later single reloads, such as after a language write. They raise
        // the count to 4; clamping back to 3 lets each further single answer pass the check above.
        completedRequests = totalRequests;
        WAApplication.instance.toggleLoadingDialog(this, false, null);
        LogHelper.AppLogger.log("AMAZON-ALEXA", "AlexaSettingsActivity:updateItemsValues++");

        // The language row is enabled only when a display name is known; otherwise it is reset to
        // disabled and empty.
        if (!TextUtils.isEmpty(languageValue)) {
            updateLanguageItem(true, languageValue);
        } else {
            updateLanguageItem(false, "");
        }

        // Redraws so the request-sound visibility and check state set by parseSoundSettings
        // appear.
        refreshRequestSoundItem();

        // Redraws for the link-skill row, whose visibility loadAlexaStatus may have changed.
        notifyItemChanged(AlexaSettingItem.SETTINGITEM_ID.ID_ENABLE_SKILL);
    }

    /**
     * Last known request-sound prompt: -1 unknown, 0 off, 1 on. It is set by parseSoundSettings
     * and by successful writes.
     */
    int promptState = -1;

    /**
     * Sends 0 or 1 to the device. promptState changes only on success. A failure sets the switch
     * to the opposite of the requested value, undoing the tap's optimistic change.
     */
    private void setRequestSoundPrompt(int hasPrompt) {
        if (currentDevice == null) return;
        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("alexa_Successfully_Set"));
        AmazonActions.setRequestSound(currentDevice, hasPrompt, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                promptState = hasPrompt;
                if (hasPrompt == 0) {
                    setRequestSoundChecked(false);
                } else if (hasPrompt == 1) {
                    setRequestSoundChecked(true);
                }
                refreshRequestSoundItem();
                WAApplication.instance.toggleLoadingDialog(AlexaSettingsActivity.this, false, null);
            }

            @Override
            public void onFailure(Exception error) {
                WAApplication.instance.toggleLoadingDialog(AlexaSettingsActivity.this, false, null);
                if (hasPrompt == 0) {
                    setRequestSoundChecked(true);
                } else if (hasPrompt == 1) {
                    setRequestSoundChecked(false);
                }
                refreshRequestSoundItem();
            }
        });
    }

    /**
     * Shows a 15-second countdown dialog, then writes to WAApplication.selectedDevice rather than
     * currentDevice; both must be non-null. Each path ends by calling toggleLoadingDialog to hide.
     */
    private void setVoiceControl(boolean enable) {
        if (currentDevice == null) return;
        WAApplication.instance.showCountdownDialog(this, 15000L, SkinStrings.getString("alexa_Successfully_Set"));
        DeviceItem device = WAApplication.instance.selectedDevice;
        if (device == null) {
            WAApplication.instance.toggleLoadingDialog(this, false, null);
            return;
        }

        // Sends the "voice control" command with "1" to enable or "0" to disable.
        DeviceActions.requestByValue(device, CommandBuilder.build("voice control", enable ? "1" : "0"), new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                WAApplication.instance.toggleLoadingDialog(AlexaSettingsActivity.this, false, null);
                if (obj == null) {
                    // A null response is passed on as a failure with a null error, which is why
                    // onFailure checks for null before logging.
                    onFailure(null);
                    return;
                }
                HttpResponse response = (HttpResponse) obj;
                if (response == null) {
                    onFailure(null);
                    return;
                }
                String onResponse = response.body;
                LogHelper.AppLogger.log("AMAZON-ALEXA", "setDeviceData onSuccess:" + onResponse);
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                if (error != null) {
                    LogHelper.AppLogger.log("AMAZON-ALEXA", "setDeviceData failed:" + error.getMessage());
                }
                WAApplication.instance.toggleLoadingDialog(AlexaSettingsActivity.this, false, null);
            }
        });
    }

    private void loadDeviceSound() {
        if (currentDevice == null) return;
        // The second of the three counted reads; its JSON body decides whether the request-sound
        // row shows.
        AmazonActions.getAlexaSound(currentDevice, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                completedRequests++;
                // A null response still counts but leaves the request-sound row as it was.
                if (obj == null) {
                    onLoadFinished();
                    return;
                }
                HttpResponse response = (HttpResponse) obj;
                if (response == null) {
                    onLoadFinished();
                    return;
                }
                soundSettingJson = response.body;
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getDeviceAlexaSound onSuccess:" + soundSettingJson);
                parseSoundSettings(soundSettingJson);
                onLoadFinished();
            }

            @Override
            public void onFailure(Exception error) {
                LogHelper.AppLogger.log("AMAZON-ALEXA", "getDeviceAlexaSound onFailed:" + error.getLocalizedMessage());
                completedRequests++;
                onLoadFinished();
            }
        });
    }

    /**
     * For {"hands_free":0,"have_prompt":1}, promptState becomes 1. With alwaysShowRequestSound on,
     * the row is shown and checked; with it off, the row is hidden because hands_free is not 1.
     */
    private void parseSoundSettings(String json) {
        try {
            JSONObject respObj = new JSONObject(json);
            boolean hasHandsFree = respObj.has("hands_free");
            int hands_free = -1;
            if (hasHandsFree) {
                // getInt throws JSONException when the value is not numeric; the catch below then
                // hides the row.
                hands_free = respObj.getInt("hands_free");
            }
            boolean hasPrompt = respObj.has("have_prompt");
            if (hasPrompt) {
                promptState = respObj.getInt("have_prompt");
            }

            // With this flag, only the presence of have_prompt decides visibility. Without it,
            // hands_free must also equal 1.
            if (AppConfig.alwaysShowRequestSound) {
                if (hasPrompt) {
                    setItemVisible(true, AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
                    setRequestSoundChecked(promptState == 1);
                } else {
                    setItemVisible(false, AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
                }
            } else {
                if (hasHandsFree && hands_free == 1) {
                    if (hasPrompt) {
                        setItemVisible(true, AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
                        setRequestSoundChecked(promptState == 1);
                    } else {
                        setItemVisible(false, AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
                    }
                } else {
                    setItemVisible(false, AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed body hides the row. promptState keeps any value read before the failure.
            setItemVisible(false, AlexaSettingItem.SETTINGITEM_ID.ID_REQUEST_SOUND);
        }
    }

    /**
     * A Handler built with no looper argument binds to the thread constructing the activity, the
     * main thread. Callbacks from any thread can therefore post message 0, the only one used, to
     * redraw the list safely on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (adapter != null) {
                    // The first refresh reveals the list, which initViews hid.
                    if (recyclerView.getVisibility() == View.GONE) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // Passes the same shared list again and redraws every row; no single row is
                    // updated on its own.
                    adapter.setItems(settingItems);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Only with the custom theme on: it overrides the title and header colours that initPageView
     * set. The content background becomes a solid colour or a launch image, depending on
     * solidContentBackground.
     */
    public void applyTheme() {
        if (AppConfig.customThemeEnabled) {
            if (titleView != null) {
                titleView.setTextColor(ThemeColors.colorIcon);
            }

            if (headerView != null) {
                headerView.setBackgroundColor(ThemeColors.colorDark);
            }

            Drawable drBg;
            if (AppConfig.solidContentBackground) {
                drBg = new ColorDrawable(ThemeColors.colorContentBg);
            } else {
                drBg = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
            }

            if (drBg != null) {
                contentLayout.setBackground(drBg);
            }
        }

    }
}
