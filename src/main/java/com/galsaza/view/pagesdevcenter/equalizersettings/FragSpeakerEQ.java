/*
 * Runs the equalizer screen for the application's selected device: it sets up the layout for the
 * device's project and exchanges EQ commands with the device through the PlayerClient found by the
 * device's uuid. onCreateView binds the views, then attaches listeners, then applies theme
 * colours. onResume registers on the default EventBus and requests the current state, and onPause
 * unregisters. Dial steps, switch changes, preset picks and reset send commands to the device, and
 * EqStatusEvent reports for the same uuid decide which panels show and what the dials, switches
 * and preset label display. The static maxLevel and the two send timestamps link the outgoing and
 * incoming paths.
 */
package com.galsaza.view.pagesdevcenter.equalizersettings;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zentalia.uart.client.PlayerClient;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.EqPresetDialog;
import com.galsaza.view.pagesdevcenter.equalizersettings.command.EqualizerCommand;
import com.galsaza.view.pagesdevcenter.equalizersettings.event.EqStatusEvent;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * rootView and handler are inherited, not declared here. rootView is kept across onCreateView
 * calls, and handler runs every delayed step below.
 */
public class FragSpeakerEQ extends FragSpeakerBase {
    private TextView titleView = null;
    private Button backButton = null;
    private CircleSeekbar trebleSeekbar = null;
    private CircleSeekbar bassSeekbar = null;
    private Button setButton;
    private Button resetButton;
    private RelativeLayout bassTrebleLayout;
    private RelativeLayout circleSeekbarLayout;
    private TextView noEqText;
    private LinearLayout modeLayout;
    private TextView sound3dLabel;
    private TextView bassBoostLabel;
    private Switch sound3dSwitch;
    private Switch bassBoostSwitch;

    /**
     * Highest dial step. It is static, so every instance shares it. applyDeviceMode sets it to 10
     * or 13 before bindViews passes it to setMaxProgress, and resetEq centres on maxLevel / 2 (10
     * gives 5, 13 gives 6 by integer division). Cast and unmatched projects keep whatever value an
     * earlier screen left.
     */
    public static int maxLevel = 10;// treble bass 最大级别

    /**
     * Read again on every onCreateView. Its project picks the layout and preset list, and its uuid
     * picks the command channel and filters incoming events.
     */
    private DeviceItem deviceItem = null;

    /**
     * Built in bindViews from buildPresetList. findPresetByValue and findPresetByCode search its
     * items, so they rely on it existing.
     */
    EqPresetDialog presetDialog;
    /**
     * Id of the preset shown on the set button, handed to the dialog so that entry is marked. It
     * stays empty until a preset is chosen or reported.
     */
    String selectedPreset = "";
    private TextView presetTitle;
    private TextView subTitle;

    RelativeLayout seekbarLayout;
    RelativeLayout seteqLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout only on the first call. Later calls detach the cached rootView from its
     * old parent, because Android refuses to add a view that already has a parent. bindViews must
     * run before setListeners, since the listeners go onto views and the dialog that bindViews
     * sets up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceItem = WAApplication.instance.selectedDevice;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_speaker_eq, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        bindViews();
        setListeners();
        setupTheme();
        return rootView;
    }

    /**
     * Looks up every view, then, if a device is selected, applies the per-model layout, labels,
     * dial range and icons, and builds the preset dialog. Called again on the reused rootView, it
     * finds the same views and replaces presetDialog with a new one.
     */
    public void bindViews() {
        this.backButton = (Button) rootView.findViewById(R.id.vback);
        this.titleView = (TextView) rootView.findViewById(R.id.vtitle);
        this.setButton = (Button) rootView.findViewById(R.id.btn_set);
        this.resetButton = (Button) rootView.findViewById(R.id.btn_reset);
        this.seekbarLayout = (RelativeLayout) rootView.findViewById(R.id.seekbar_layout);
        this.seteqLayout = (RelativeLayout) rootView.findViewById(R.id.seteq_layout);
        this.noEqText = (TextView) rootView.findViewById(R.id.txt_no_eq_function);
        this.bassTrebleLayout = (RelativeLayout) rootView.findViewById(R.id.bass_trable_layout);
        this.circleSeekbarLayout = (RelativeLayout) rootView.findViewById(R.id.circle_seekbar_layout);
        this.presetTitle = (TextView) rootView.findViewById(R.id.vtxt2);
        this.subTitle = (TextView) rootView.findViewById(R.id.vtxt3);
        this.trebleSeekbar = (CircleSeekbar) rootView.findViewById(R.id.circle_seekbar1);
        this.bassSeekbar = (CircleSeekbar) rootView.findViewById(R.id.circle_seekbar2);
        this.modeLayout = (LinearLayout) rootView.findViewById(R.id.mode1_layout);
        this.sound3dLabel = (TextView) rootView.findViewById(R.id.vtxt_3d_sound);
        this.bassBoostLabel = (TextView) rootView.findViewById(R.id.vtxt_bass_boost);
        this.sound3dSwitch = (Switch) rootView.findViewById(R.id.sw_set_3d_sound);
        this.bassBoostSwitch = (Switch) rootView.findViewById(R.id.sw_set_bass_boost);

        // Everything below reads deviceItem.project. With no device it stops here and presetDialog
        // stays null.
        if (deviceItem == null)
            return;
        // Runs before setMaxProgress below, so the dials get the maxLevel chosen for this model.
        applyDeviceMode();

        String trebleLabel = SkinStrings.getString("devicelist_Treble___");
        String bassLabel = SkinStrings.getString("devicelist_Bass___");

        // The skin text may contain a %s placeholder; it is removed and the rest trimmed, so the
        // dial shows only the label words.
        if (trebleLabel != null && trebleLabel.contains("%s")) {
            trebleLabel = trebleLabel.replace("%s", "").trim();
        }

        if (bassLabel != null && bassLabel.contains("%s")) {
            bassLabel = bassLabel.replace("%s", "").trim();
        }

        if (sound3dLabel != null)
            sound3dLabel.setText(SkinStrings.getString("devicelist_3D_Sound"));
        if (bassBoostLabel != null)
            bassBoostLabel.setText(SkinStrings.getString("devicelist_Bass_Boost"));

        trebleSeekbar.setLabel(trebleLabel);
        bassSeekbar.setLabel(bassLabel);

        trebleSeekbar.setMaxProgress(maxLevel);
        bassSeekbar.setMaxProgress(maxLevel);

        // Skin icons are cast to BitmapDrawable, so another drawable type would throw here. A
        // missing icon just skips the setter.
        Drawable drawableMinus = SkinStrings.getDrawable("ieast_minus");
        if (drawableMinus != null) {
            trebleSeekbar.setBmpMinus(((BitmapDrawable) drawableMinus).getBitmap());
            bassSeekbar.setBmpMinus(((BitmapDrawable) drawableMinus).getBitmap());
        }

        Drawable drawablePlus = SkinStrings.getDrawable("ieast_plus");
        if (drawablePlus != null) {
            trebleSeekbar.setBmpPlus(((BitmapDrawable) drawablePlus).getBitmap());
            bassSeekbar.setBmpPlus(((BitmapDrawable) drawablePlus).getBitmap());
        }

        setLabels();
        // Created only once the device is known, because the preset list depends on its project.
        presetDialog = new EqPresetDialog(getActivity(), buildPresetList());
    }

    /**
     * Sets the starting state per project before any device report arrives. Checks run in order,
     * so a project that passes isCastModel never reaches the OEM or trunk checks. Every branch
     * hides the bass/treble area, the circle dials and the mode switches and shows the no-EQ text;
     * onEQStatusChanged or fetchEqFromAudioCast reveal panels later. Only the cast branch leaves
     * the set button enabled, and it leaves the reset button and dial touch untouched.
     */
    private void applyDeviceMode() {
        if (DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
            if (seekbarLayout != null)
                seekbarLayout.setVisibility(View.GONE);
            if (seteqLayout != null) {
                // The cast requires seteqLayout to sit in a LinearLayout. With seekbarLayout gone,
                // the top margin is cleared so the layout moves up.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) seteqLayout.getLayoutParams();
                params.topMargin = 0;
                seteqLayout.setLayoutParams(params);
            }

            {
                // This runs from bindViews before setListeners. On a freshly inflated view no
                // change listener is attached yet, so these defaults send nothing to the device.
                sound3dSwitch.setChecked(false); // 关闭
                bassBoostSwitch.setChecked(true); // 开启
                setBassTrebleVisible(false);
                setCircleSeekbarVisible(false);
                setNoEqVisible(true);
                setSetButtonEnabled(true);
                setSeekbarLayoutVisible(false);
                setModeLayoutVisible(false);
            }

        } else if (DeviceProperty.OemModels.isPrimary(deviceItem.project)) {
            // The primary OEM family uses dial mode 1 with 10 steps; the secondary family below
            // uses mode 2 with 13.
            maxLevel = 10;
            trebleSeekbar.setMode_type(1);
            bassSeekbar.setMode_type(1);

            sound3dSwitch.setChecked(false); // 关闭
            bassBoostSwitch.setChecked(true); // 开启

            setBassTrebleVisible(false);
            setCircleSeekbarVisible(false);
            setNoEqVisible(true);
            setEqControlsEnabled(false);
            setSetButtonEnabled(false);
            setSeekbarLayoutVisible(false);
            setModeLayoutVisible(false);
        } else if (DeviceProperty.OemModels.isSecondary(deviceItem.project)) {
            maxLevel = 13;
            trebleSeekbar.setMode_type(2);
            bassSeekbar.setMode_type(2);

            setBassTrebleVisible(false);
            setCircleSeekbarVisible(false);
            setNoEqVisible(true);
            setEqControlsEnabled(false);
            setSetButtonEnabled(false);
            setSeekbarLayoutVisible(false);
            setModeLayoutVisible(false);
        } else if (DeviceProperty.CastModels.isTrunkSpeaker(deviceItem.project)) {
            // Utrunk跟A-Cast相似
            maxLevel = 10;
            trebleSeekbar.setMode_type(1);
            bassSeekbar.setMode_type(1);

            sound3dSwitch.setChecked(false); // 关闭
            bassBoostSwitch.setChecked(true); // 开启

            setBassTrebleVisible(false);
            setCircleSeekbarVisible(false);
            setNoEqVisible(true);
            setEqControlsEnabled(false);
            setSetButtonEnabled(false);
            setSeekbarLayoutVisible(false);
            setModeLayoutVisible(false);
        } else {
            // Projects matching no check keep every control locked, and buildPresetList gives them
            // an empty preset list.
            setBassTrebleVisible(false);
            setCircleSeekbarVisible(false);
            setNoEqVisible(true);
            setEqControlsEnabled(false);
            setSetButtonEnabled(false);
            setSeekbarLayoutVisible(false);
            setModeLayoutVisible(false);

        }
    }

    private void setNoEqVisible(boolean isVisible) {
        if (noEqText != null) {
            noEqText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setBassTrebleVisible(boolean isVisible) {
        if (bassTrebleLayout != null) {
            bassTrebleLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setCircleSeekbarVisible(boolean isVisible) {
        if (circleSeekbarLayout != null) {
            circleSeekbarLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toggles seteqLayout (seekbarLayout is never changed here). It hides with INVISIBLE, which
     * keeps the space reserved, unlike the GONE used by the two helpers above.
     */
    private void setSeekbarLayoutVisible(boolean isVisible) {
        if (seteqLayout != null) {
            seteqLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        }
    }

    /**
     * Also hides with INVISIBLE. onEQStatusChanged shows this row as soon as a 3D-sound or
     * bass-boost value is reported.
     */
    private void setModeLayoutVisible(boolean isVisible) {
        if (modeLayout != null) {
            modeLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        }
    }

    /**
     * Enabled buttons get eq_set_default tinted colorAccent for the set button and colorBlack for
     * others; disabled buttons get eq_set_disable tinted colorLabel. A null view or a null tint
     * result leaves the background as it was.
     */
    private void setButtonBackground(View btn, boolean isEnable) {
        if (btn == null) {
            return;
        }
        if (isEnable) {
            Drawable drable_normal = WAApplication.instance.getResources().getDrawable(R.drawable.eq_set_default);
            int fTextColorId = ThemeColors.colorBlack;
            if (btn == setButton) {
                fTextColorId = ThemeColors.colorAccent;
            }
            Drawable drawable = SkinStrings.tintDrawable(WAApplication.instance, drable_normal, fTextColorId);
            if (drawable != null) {
                btn.setBackground(drawable);
            }
        } else {
            Drawable drable_normal = WAApplication.instance.getResources().getDrawable(R.drawable.eq_set_disable);
            Drawable drawable = SkinStrings.tintDrawable(WAApplication.instance, drable_normal, ThemeColors.colorLabel);
            if (drawable != null) {
                btn.setBackground(drawable);
            }
        }
    }

    /**
     * Switches the reset button and touch on both dials together and recolours dial progress
     * (accent when live, dark grey when locked), so reset and dials are always in the same state.
     * Nothing here checks for null, so it must only run after bindViews.
     */
    private void setEqControlsEnabled(boolean isEnable) {
        if (isEnable) {
            resetButton.setEnabled(true);
            resetButton.setTextColor(ThemeColors.colorBlack);
            setButtonBackground(resetButton, true);
            /**
             * make treblebar bassbar clickable
             */
            trebleSeekbar.setbTouch(true);
            bassSeekbar.setbTouch(true);
            trebleSeekbar.setProgressForColor(ThemeColors.colorAccent);
            bassSeekbar.setProgressForColor(ThemeColors.colorAccent);
        } else {
            resetButton.setEnabled(false);
            resetButton.setTextColor(ThemeColors.colorLabel);
            setButtonBackground(resetButton, false);
            /**
             * make treblebar bassbar unclickable
             */
            trebleSeekbar.setbTouch(false);
            bassSeekbar.setbTouch(false);
            trebleSeekbar.setProgressForColor(Color.DKGRAY);
            bassSeekbar.setProgressForColor(Color.DKGRAY);
        }
    }

    /**
     * Unlike setEqControlsEnabled it tolerates a missing set button, and setButtonBackground also
     * returns on null.
     */
    private void setSetButtonEnabled(boolean isEnable) {
        if (isEnable) {
            if (setButton != null) {
                setButton.setEnabled(true);
                setButton.setTextColor(ThemeColors.colorBlack);
            }

            setButtonBackground(setButton, true);
        } else {
            if (setButton != null) {
                setButton.setEnabled(false);
                setButton.setTextColor(ThemeColors.colorLabel);
            }
            setButtonBackground(setButton, false);
        }
    }

    /**
     * The set button starts with the 'nothing' string plus a '>' marker. applyPreset and the event
     * handlers later replace it with the current preset name.
     */
    private void setLabels() {
        titleView.setText(SkinStrings.getString("EQ"));
        presetTitle.setText(SkinStrings.getString("devicelist_Preset_sound_effect"));
        subTitle.setText("");

        setButton.setText(SkinStrings.getString("devicelist_Nothing") + ">");
        resetButton.setText(SkinStrings.getString("devicelist_Reset"));
    }

    /**
     * Shared by the reset and set buttons; onButtonClick tells them apart by identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };
    /**
     * Times of the last treble and bass commands. onEQStatusChanged drops a reported treble or
     * bass value that arrives within echoIgnoreMillis (1000 ms) of the matching send, so a report
     * right after a step does not overwrite the dial the user just moved.
     */
    private long lastSeekbar1SendTime = 0;
    private long lastSeekbar2SendTime = 0;
    private long echoIgnoreMillis = 1000;

    /**
     * Connects user input to device commands. The preset listener is attached only if presetDialog
     * already exists at this point.
     */
    public void setListeners() {
        resetButton.setOnClickListener(clickListener);
        setButton.setOnClickListener(clickListener);
        if (presetDialog != null) {
            presetDialog.setOnItemSelectedListener(new EqPresetDialog.OnItemSelectedListener() {

                @Override
                public void onItemSelected(int position) {
                    // The item is taken by position from the dialog's own list, and its id becomes
                    // selectedPreset before the preset is sent.
                    EqPreset preset = presetDialog.getItems().get(position);
                    FragSpeakerEQ.this.selectedPreset = preset.id;
                    applyPreset(preset);
                }
            });
        }
        // Device levels are one above dial progress. Each handler treats the passed value as the
        // current progress. A step up from 4 shows 5 and sends 6; a step down from 4 shows 3 and
        // sends 4. In both cases the new progress plus one is sent, and onEQStatusChanged
        // subtracts that one again. Type 0 selects the treble command.
        trebleSeekbar.setOnTouchListener(new CircleSeekbar.OnStepListener() {

            @Override
            public void onIncrease(int progress) {
                trebleSeekbar.setProgress(progress + 1);
                sendEqCommand(0, progress + 2);
            }

            @Override
            public void onDecrease(int progress) {
                trebleSeekbar.setProgress(progress - 1);
                sendEqCommand(0, progress);
            }
        });
        // Same mapping as the treble dial; type 1 routes to the bass command.
        bassSeekbar.setOnTouchListener(new CircleSeekbar.OnStepListener() {

            @Override
            public void onIncrease(int progress) {
                bassSeekbar.setProgress(progress + 1);
                sendEqCommand(1, progress + 2);
            }

            @Override
            public void onDecrease(int progress) {
                bassSeekbar.setProgress(progress - 1);
                sendEqCommand(1, progress);
            }
        });

        // Back closes the hosting activity instead of returning to another fragment.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragSpeakerEQ.this.getActivity().finish();
            }
        });

        this.sound3dSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change while the switch is not clickable is ignored and sends nothing.
                if (!buttonView.isClickable())
                    return;

                // 320 and 300 lie in the 300-399 range that onEQStatusChanged decodes as 3D sound,
                // where 300 reads back as off and anything above as on.
                if (isChecked) {
                    // 开启3D Sound
                    sendPresetCommand(320);
                } else {
                    // 关闭3D Sound
                    sendPresetCommand(300);
                }

            }
        });

        this.bassBoostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isClickable())
                    return;

                // 407 and 400 lie in the range from 400 up that is decoded as bass boost: 400
                // reads back as off and 407 as on.
                if (isChecked) {
                    // 开启bass Boost
                    sendPresetCommand(407);
                } else {
                    // 关闭bass Boost
                    sendPresetCommand(400);
                }

            }
        });
    }

    /**
     * Called once from onCreateView after the listeners are attached; it passes through
     * refreshTheme to applyThemeColors.
     */
    public void setupTheme() {
        refreshTheme();
    }

    private void refreshTheme() {
        applyThemeColors();
    }

    /**
     * Colours the header, title, labels and root background, tints the back button with separate
     * normal and pressed colours, and gives both switches the shared thumb plus a track whose
     * colour follows the checked state. Views that were not found are skipped.
     */
    private void applyThemeColors() {
        // header
        View header = rootView.findViewById(R.id.vheader);
        if (header != null) {
            header.setBackgroundColor(ThemeColors.colorBackdrop);
        }

        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorTitle);
        }

        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }

        if (presetTitle != null) {
            presetTitle.setTextColor(ThemeColors.colorBlack);
        }

        if (subTitle != null) {
            subTitle.setTextColor(ThemeColors.colorBlack);
        }

        if (sound3dLabel != null) {
            sound3dLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (bassBoostLabel != null) {
            bassBoostLabel.setTextColor(ThemeColors.colorBlack);
        }

        Drawable normalBack = WAApplication.appResources.getDrawable(R.drawable.select_icon_menu_back);
        Drawable backDrawable = SkinStrings.wrapDrawable(normalBack);
        backDrawable = SkinStrings.tintWithColorList(backDrawable,
                SkinStrings.getPressedColorList(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if (backDrawable != null) {
            if (backButton != null)
                backButton.setBackground(backDrawable);
        }

        if (sound3dSwitch != null) {
            sound3dSwitch.setBackground(null);
            int selectTextColor = ThemeColors.colorAccent;

            sound3dSwitch.setThumbResource(
                    R.drawable.global_switch_thumb);

            // The track is fetched by name from the skin. Without a colour list the untinted
            // drawable is used, and a null drawable leaves the current track in place.
            Drawable drawable = SkinStrings.getDrawableByName(WAApplication.instance, 0, "global_switch_track");
            ColorStateList trackItemColor = SkinStrings.getCheckedColorList(ThemeColors.colorSecondary, selectTextColor);
            if (trackItemColor != null) {
                drawable = SkinStrings.tintWithColorList(drawable, trackItemColor);
            }
            if (drawable != null) {
                sound3dSwitch.setTrackDrawable(drawable);
            }
        }

        if (bassBoostSwitch != null) {
            bassBoostSwitch.setBackground(null);
            int selectTextColor = ThemeColors.colorAccent;

            bassBoostSwitch.setThumbResource(
                    R.drawable.global_switch_thumb);
            Drawable drawable = SkinStrings.getDrawableByName(WAApplication.instance, 0, "global_switch_track");
            ColorStateList trackItemColor = SkinStrings.getCheckedColorList(ThemeColors.colorSecondary, selectTextColor);
            if (trackItemColor != null) {
                drawable = SkinStrings.tintWithColorList(drawable, trackItemColor);
            }
            if (drawable != null) {
                bassBoostSwitch.setTrackDrawable(drawable);
            }
        }
    }

    /**
     * Type 0 sends the treble setting and type 1 the bass setting at the given device level, each
     * followed by a get command to read the state back. Any other type sends nothing, and nothing
     * is sent when the provider has no PlayerClient. The send time is stored between the two
     * commands so onEQStatusChanged can ignore the report that follows.
     */
    private void sendEqCommand(int type, int level) {
        PlayerClient service = ServiceManager.getInstance().getProvider(deviceItem.uuid).getCancelHandler();
        if (service == null) {
            return;
        }
        if (type == 0) // treble
        {
            String command = EqualizerCommand.buildSetting1Command(level);
            LogHelper.AppLogger.log("cmd:" + command);
            service.sendCommand(command);
            lastSeekbar1SendTime = System.currentTimeMillis();
            service.sendCommand(EqualizerCommand.buildEqGetCommand());
        } else if (type == 1) // bass
        {
            String command = EqualizerCommand.buildSetting2Command(level);
            LogHelper.AppLogger.log("cmd:" + command);
            service.sendCommand(command);
            lastSeekbar2SendTime = System.currentTimeMillis();
            service.sendCommand(EqualizerCommand.buildEqGetCommand());
        }
    }

    /**
     * 应用所选的预设
     */
    private void applyPreset(EqPreset preset) {
        // Puts the preset name on the set button and sends the preset. Cast projects go through
        // DeviceActions.setEqMode with the preset id and no callback. Other projects first set
        // dial and reset state from the id, then send the preset command followed by the set
        // command. Without a PlayerClient it returns early on both paths and even the label stays
        // unchanged.
        PlayerClient service = ServiceManager.getInstance().getProvider(deviceItem.uuid).getCancelHandler();
        if (service == null) {
            return;
        }
        setButton.setText(preset.name + " >");

        if (DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
            DeviceActions.setEqMode(deviceItem, preset.id, null);
        } else {
            if (preset.id.equals("A")) {
                // 打开更改Settings1、Settings2区域的触摸功能
                setEqControlsEnabled(true);
            } else {
                // 关闭更改Settings1、Settings2区域的触摸功能
                setEqControlsEnabled(false);
            }

            service.sendCommand(EqualizerCommand.buildEqCommand(preset.id));
            service.sendCommand(EqualizerCommand.buildEqSetCommand());
        }
    }

    /**
     * 发送高级音道命令
     */
    private void sendPresetCommand(int resultPreset) {
        // Sends one raw numeric code (300 or 320 for 3D sound, 400 or 407 for bass boost) followed
        // by a get command, so the device reports the resulting state.
        PlayerClient service = ServiceManager.getInstance().getProvider(deviceItem.uuid).getCancelHandler();
        if (service == null) {
            return;
        }
        String command = EqualizerCommand.buildRawCommand(resultPreset);
        LogHelper.AppLogger.log("cmd:" + command);
        service.sendCommand(command);
        service.sendCommand(EqualizerCommand.buildEqGetCommand());
    }

    /**
     * Buttons are matched by identity; clicks from any other view do nothing.
     */
    private void onButtonClick(View v) {
        if (v == resetButton) {
            resetEq();
        } else if (v == setButton) {
            showPresetDialog();
        }
    }

    /**
     * Both OEM families get eleven entries: the customise preset with id "A" and code "10", then
     * ids "0" to "9" with codes "00" to "09". They differ only in names and order. Cast projects
     * get ids "0" to "10" with three-digit codes "000" to "010". Any other project gets an empty
     * list. The OEM checks come first here, the reverse of the order in applyDeviceMode.
     */
    private List<EqPreset> buildPresetList() {
        List<EqPreset> presetList = new ArrayList<EqPreset>();
        if (DeviceProperty.OemModels.isPrimary(deviceItem.project)) {
            /**
             * A-Cast
             */
            EqPreset preset = new EqPreset();
            preset = new EqPreset();
            preset.id = "A";
            preset.code = "10";
            preset.name = SkinStrings.getString("devicelist_Customize");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "0";
            preset.code = "00";
            preset.name = SkinStrings.getString("devicelist_Classic");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "1";
            preset.code = "01";
            preset.name = SkinStrings.getString("devicelist_Vocal");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "2";
            preset.code = "02";
            preset.name = SkinStrings.getString("devicelist_Flat");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "3";
            preset.code = "03";
            preset.name = SkinStrings.getString("devicelist_Bass_Booster");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "4";
            preset.code = "04";
            preset.name = SkinStrings.getString("devicelist_Bass_Reducer");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "5";
            preset.code = "05";
            preset.name = SkinStrings.getString("devicelist_Treble_Booster");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "6";
            preset.code = "06";
            preset.name = SkinStrings.getString("devicelist_Treble_Reducer");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "7";
            preset.code = "07";
            preset.name = SkinStrings.getString("devicelist_Popular");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "8";
            preset.code = "08";
            preset.name = SkinStrings.getString("devicelist_Rock");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "9";
            preset.code = "09";
            preset.name = SkinStrings.getString("devicelist_Jazzy");
            presetList.add(preset);
        } else if (DeviceProperty.OemModels.isSecondary(deviceItem.project)) {
            EqPreset preset = new EqPreset();
            preset = new EqPreset();
            preset.id = "A";
            preset.code = "10";
            preset.name = SkinStrings.getString("devicelist_Customize");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "0";
            preset.code = "00";
            preset.name = SkinStrings.getString("devicelist_Classic");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "1";
            preset.code = "01";
            preset.name = SkinStrings.getString("devicelist_Popular");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "2";
            preset.code = "02";
            preset.name = SkinStrings.getString("devicelist_Jazzy");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "3";
            preset.code = "03";
            preset.name = SkinStrings.getString("devicelist_Vocal");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "4";
            preset.code = "04";
            preset.name = SkinStrings.getString("devicelist_Rock");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "5";
            preset.code = "05";
            preset.name = SkinStrings.getString("devicelist_Heavy");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "6";
            preset.code = "06";
            preset.name = SkinStrings.getString("devicelist_Dancy");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "7";
            preset.code = "07";
            preset.name = SkinStrings.getString("devicelist_Disc");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "8";
            preset.code = "08";
            preset.name = SkinStrings.getString("devicelist_Soft");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "9";
            preset.code = "09";
            preset.name = SkinStrings.getString("devicelist_Party");
            presetList.add(preset);
        } else if (DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
            EqPreset preset = new EqPreset();
            preset.id = "0";
            preset.code = "000";
            preset.name = SkinStrings.getString("null"); // Nothing
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "1";
            preset.code = "001";
            preset.name = SkinStrings.getString("Classic");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "2";
            preset.code = "002";
            preset.name = SkinStrings.getString("Pop");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "3";
            preset.code = "003";
            preset.name = SkinStrings.getString("Jazzy");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "4";
            preset.code = "004";
            preset.name = SkinStrings.getString("Rock");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "5";
            preset.code = "005";
            preset.name = SkinStrings.getString("Heavy");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "6";
            preset.code = "006";
            preset.name = SkinStrings.getString("Dancy");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "7";
            preset.code = "007";
            preset.name = SkinStrings.getString("Disc");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "8";
            preset.code = "008";
            preset.name = SkinStrings.getString("Soft");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "9";
            preset.code = "009";
            preset.name = SkinStrings.getString("Live");
            presetList.add(preset);

            preset = new EqPreset();
            preset.id = "10";
            preset.code = "010";
            preset.name = SkinStrings.getString("Max");
            presetList.add(preset);
        }

        return presetList;
    }

    /**
     * 根据设备返回的值查找预设，"A" 对应 10
     */
    private EqPreset findPresetByValue(int index) {
        // Maps a numeric value reported by the device to a preset, counting id "A" as 10 and
        // parsing every other id as an integer. The first match in list order wins. Null comes
        // back for an empty list or no match. For example, 10 finds "A" in an OEM list and "10" in
        // a cast list, and 3 finds id "3" in either.
        List<EqPreset> list = presetDialog.getItems();
        if (list == null || list.size() == 0) {
            return null;
        }

        int size = list.size();
        EqPreset temp = null;
        for (int i = 0; i < size; i++) {
            temp = list.get(i);
            int number = temp.id.equals("A") ? 10 : Integer.parseInt(temp.id);
            if (index == number) {
                return temp;
            }
        }

        return null;
    }

    /**
     * 根据更新 code 获取 Equalize 名称
     */
    private EqPreset findPresetByCode(int code) {
        // Same search, but on the code parsed as an integer, so leading zeros do not matter: 7
        // matches "07" or "007", and 10 matches "10" (OEM customise) or "010" (cast).
        List<EqPreset> list = presetDialog.getItems();
        if (list == null || list.size() == 0) {
            return null;
        }

        int size = list.size();
        EqPreset temp = null;
        for (int i = 0; i < size; i++) {
            temp = list.get(i);
            int number = Integer.parseInt(temp.code);
            if (code == number) {
                return temp;
            }
        }

        return null;
    }

    /**
     * Builds the dialog if bindViews did not. A dialog already on screen is dismissed and shown
     * again with selectedPreset marked.
     */
    private void showPresetDialog() {
        if (presetDialog == null) {
            presetDialog = new EqPresetDialog(getActivity(), buildPresetList());
        }
        if (presetDialog.isShowing()) {
            presetDialog.dismiss();
        }
        presetDialog.setSelectedId(selectedPreset);
        presetDialog.show();
    }

    /**
     * 恢复 treble/bass 的中间值以及默认的预设
     */
    private void resetEq() {
        // reset setting1 setting2

        trebleSeekbar.setProgress(maxLevel / 2);
        // Returns both dials to the middle and sends that as device level maxLevel / 2 + 1, for
        // example progress 5 and level 6 when maxLevel is 10. The treble command goes at once and
        // the bass command 500 ms later.
        bassSeekbar.setProgress(maxLevel / 2);

        // reset sound 3D bass boost
        if (DeviceProperty.OemModels.isPrimary(deviceItem.project) ||
                DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
            // The switch listeners are attached by now, so a clickable switch whose state actually
            // changes already sends its code here, in addition to the delayed sends below.
            sound3dSwitch.setChecked(false); // 关闭
            bassBoostSwitch.setChecked(true); // 开启
        }

        //执行 setting1
        sendEqCommand(0, maxLevel / 2 + 1);

        //延迟执行 setting2
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendEqCommand(1, maxLevel / 2 + 1);
            }
        }, 500);

        // The three tasks below use the same 500 ms delay as the bass command and are posted after
        // it, so they run in posting order: bass, default preset, 3D off (300), bass boost on
        // (407).
        if (DeviceProperty.OemModels.isPrimary(deviceItem.project) ||
                DeviceProperty.CastModels.isCastModel(deviceItem.project)) {

            // 延迟执行 selection Eqn
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Which item counts as default is decided by the dialog. selectedPreset is
                    // updated first so the dialog marks it next time.
                    EqPreset preset = presetDialog.getDefaultItem();
                    if (preset != null) {
                        selectedPreset = preset.id;
                        applyPreset(preset);
                    }
                }
            }, 500);

            // 延迟执行 sound 3D off
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendPresetCommand(300);
                }
            }, 500);

            // 延迟执行 // bass boost on
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendPresetCommand(407);
                }
            }, 500);
        }
    }

    /**
     * Registers for EqStatusEvent while the screen is visible. It pairs with unregister in
     * onPause, because EventBus rejects registering the same subscriber twice. It then asks for
     * the current state: cast projects through DeviceActions, others through PlayerClient
     * commands.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
            fetchEqFromAudioCast();
        } else {
            fetchEqFromDevice();
        }
    }

    /**
     * fetch the current eq preset through the device actions
     */
    private void fetchEqFromAudioCast() {
        // Shows a wait dialog, asks DeviceActions for the EQ mode and hides the dialog on success
        // or failure. A success whose result is an HttpResponse with a numeric body is matched
        // with findPresetByValue. Only when a preset matches are the set button and its layout
        // shown, the no-EQ text hidden, and the label and selectedPreset updated. Any other answer
        // leaves the screen as applyDeviceMode set it.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("content_Please_wait"));

        DeviceActions.getEqMode(deviceItem, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (!(result instanceof HttpResponse)) {
                    return;
                }

                HttpResponse rs = (HttpResponse) result;
                String eqValue = rs.body;
                LogHelper.AppLogger.logWithTag("SOUND-UI", "getEQAudioCast result: " + eqValue);

                if (!StringUtils.isNumeric(eqValue)) {
                    return;
                }
                int index = Integer.parseInt(eqValue);
                final EqPreset preset = findPresetByValue(index);
                if (preset == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSetButtonEnabled(true);
                        setSeekbarLayoutVisible(true);
                        setNoEqVisible(false);
                        if (setButton != null) {
                            setButton.setText(preset.name + ">");
                            selectedPreset = preset.id;
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    /**
     * fetch the eq status through the player client
     */
    private void fetchEqFromDevice() {
        // Requests state over the PlayerClient and shows a wait dialog that a 3 s timer hides. It
        // touches no control itself. It returns silently, with no dialog, when the provider or its
        // PlayerClient is missing. A cast project gets only a query command. Other projects get a
        // get and a set command now and another get when the timer fires.
        DlnaServiceProvider serviceProvider = ServiceManager.getInstance().getProvider(deviceItem.uuid);
        if (serviceProvider == null) {
            return;
        }
        final PlayerClient service = serviceProvider.getCancelHandler();
        if (service == null) {
            return;
        }
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("content_Please_wait"));
        if (DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
            service.sendCommand(EqualizerCommand.buildEqQueryCommand());
            // 关闭等待状态对话框
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 3000);
            return;
        }
        service.sendCommand(EqualizerCommand.buildEqGetCommand());
        service.sendCommand(EqualizerCommand.buildEqSetCommand());

        // 关闭等待状态对话框
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    service.sendCommand(EqualizerCommand.buildEqGetCommand());
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 3000);

    }

    /**
     * After this no events arrive; the next onResume registers again and fetches the state anew.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEQStatusChanged(EqStatusEvent event) {
        // Runs on the main thread for each EqStatusEvent. Events are dropped once the fragment is
        // detached or when they are for another uuid. The command string picks the handling:
        // "MCU+PAS+" carries a dial or switch value, while "MCU+PAS+S" and "MCU+EQS+" carry a
        // preset code that is looked up with findPresetByCode.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (deviceItem == null || !deviceItem.uuid.equals(event.getUuid())) {
            return;
        }

        LogHelper.AppLogger.log("receive EQ:" + event.getValue());
        // First reveals the panels for the device family, then decodes the value, so the
        // visibility changes happen even when the value is later dropped as an echo. The primary
        // OEM branch leaves reset and dial touch as they were.
        if (event.getCommand().equals("MCU+PAS+")) {
            if (DeviceProperty.OemModels.isSecondary(deviceItem.project)) {
                setBassTrebleVisible(true);
                setCircleSeekbarVisible(true);
                setNoEqVisible(false);

                setEqControlsEnabled(true);
                setSetButtonEnabled(false);
                setModeLayoutVisible(false);

            } else if (DeviceProperty.CastModels.isCastModel(deviceItem.project)) {
                setBassTrebleVisible(false);
                setCircleSeekbarVisible(false);
                setSeekbarLayoutVisible(true);
                setNoEqVisible(false);

                setEqControlsEnabled(true);
                setSetButtonEnabled(false);
                setModeLayoutVisible(false);
            } else if (DeviceProperty.OemModels.isPrimary(deviceItem.project)) {
                setBassTrebleVisible(true);
                setCircleSeekbarVisible(true);
                setNoEqVisible(false);

            } else if (DeviceProperty.CastModels.isTrunkSpeaker(deviceItem.project)) {
                setEqControlsEnabled(true);
                setBassTrebleVisible(true);
                setCircleSeekbarVisible(true);
                setNoEqVisible(false);

            }

            // 100-199: treble, 200-299: bass, 300-399: 3D sound, >=400: bass boost
            int value = event.getValue();
            // For example, 106 sets treble progress 5 (undoing the plus-one of the step
            // listeners), 213 sets bass progress 12, 300 turns 3D off and 320 turns it on, and 400
            // turns bass boost off and 407 turns it on. Values below 100 match no branch and
            // change nothing.
            if (value >= 100 && value < 200) {
                if (System.currentTimeMillis() - lastSeekbar1SendTime < echoIgnoreMillis)
                    return;
                // A treble value within 1000 ms of the last treble send never reaches this point;
                // the return above ends handling of that event.
                int progress = value - 100 - 1;
                trebleSeekbar.setProgress(progress);
            } else if (value >= 200 && value < 300) {
                if (System.currentTimeMillis() - lastSeekbar2SendTime < echoIgnoreMillis)
                    return;
                int progress = value - 200 - 1;
                bassSeekbar.setProgress(progress);
            } else if (value >= 300 && value < 400) {
                int result = value - 300;
                // Any reported 3D or bass-boost value brings back the switch row that
                // applyDeviceMode hid.
                setModeLayoutVisible(true);
                if (result == 0) {
                    sound3dSwitch.setChecked(false);
                } else if (result > 0) {
                    sound3dSwitch.setChecked(true);
                }
            } else if (value >= 400) {
                int result = value - 400;
                setModeLayoutVisible(true);
                if (result == 0) {
                    bassBoostSwitch.setChecked(false);
                } else if (result > 0) {
                    bassBoostSwitch.setChecked(true);
                }
            }

        } else if (event.getCommand().equals("MCU+PAS+S")) {
            // The set button and its layout are shown even when the code matches no preset. The
            // test below compares code strings, so a cast preset with code "010" does not unlock
            // the dials.
            setSetButtonEnabled(true);
            setNoEqVisible(false);
            setSeekbarLayoutVisible(true);
            EqPreset preset = findPresetByCode(event.getValue());
            if (preset == null) {
                return;
            }
            if (preset.code.equals("10")) {
                // 打开更改Settings1、Settings2区域的触摸功能
                setEqControlsEnabled(true);
            } else {
                // 关闭更改Settings1、Settings2区域的触摸功能
                setEqControlsEnabled(false);
            }
            if (setButton != null) {
                setButton.setText(preset.name + ">");
                selectedPreset = preset.id;
            }

        } else if (event.getCommand().equals("MCU+EQS+")) {
            // Only the label, selection and visibility change here; unlike the branch above, dial
            // and reset state are left alone.
            setSetButtonEnabled(true);
            setSeekbarLayoutVisible(true);
            setNoEqVisible(false);
            EqPreset preset = findPresetByCode(event.getValue());
            if (preset == null) {
                return;
            }
            if (setButton != null) {
                setButton.setText(preset.name + ">");
                selectedPreset = preset.id;
            }
        }

    }

}
