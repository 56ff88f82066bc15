/*
 * Lets the user pick Alexa's language for a speaker. It lists the languages from
 * AlexaDeviceResources, asks the device for its current language and highlights that row. Tapping
 * the current language opens the AlexaOptions_Far page right away. Tapping any other language
 * first asks for confirmation, then sends the new code with AmazonActions.setAlexaLanguage and
 * opens the options page once that succeeds. The caller must pass a DataInfo through setDataInfo
 * before the page is shown; the device name, the fetch and the taps all depend on it.
 */
package com.zentalia.alexa;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alexa.AlexaLanguageItem;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.dlg.DialogBuilder.DialogCallback;
import com.galsaza.view.pagesmsccontent.amazon.AlexaDeviceResources;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;

public class AlexaLanguageChooseFragment extends BaseAlexaFragment {
    // Views
    private ListView listView;
    private TextView deviceNameText;
    private ImageView settingIcon;
    private TextView hintText;
    private TextView hintText2;
    private LanguageAdapter adapter;
    /**
     * Inflated once and kept, so a later onCreateView returns the same view. Binding, listeners,
     * layout, list loading and fonts still run each time, and the adapter is rebuilt.
     */
    private View rootView2 = null;
    public Resources resources = null;

    /**
     * The code the device last reported. It stays empty until fetchCurrentLanguage succeeds, so
     * until then every tap goes to the confirmation dialog.
     */
    private String selectedLanguage = "";


    // Be sure to pass device item for the fragment
    DataInfo dataInfo = null;
    /**
     * Read by openOptions; in switch mode a null device item stops navigation.
     */
    private boolean switchMode = false;
    public void setDataInfo(DataInfo info) {
        this.dataInfo = info;
    }
    public void setSwitchMode(boolean flag) {
        this.switchMode = flag;
    }
    public boolean isSwitchMode() {
        return switchMode;
    }

    /** Whether the page is shown while a new speaker is set up. */
    private boolean fromSetup = false;

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView2 == null) {
            rootView2 = inflater.inflate(R.layout.frag_amazon_chooselanguage, null);
        }

        // bindViews must run first because the later steps use the views it finds.
        // loadLanguageList creates the adapter that the click listener and fetchCurrentLanguage
        // rely on.
        bindViews();
        setupListeners();
        setupLayout();
        loadLanguageList();
        setupFonts();

        return rootView2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the adapter already exists when the success callback
        // calls setSelectedLanguage.
        fetchCurrentLanguage();
    }

    // bind views
    public void bindViews() {
        // Also used by the adapter for the checked text color, so it must be set before any row is
        // drawn.
        resources = WAApplication.instance.getResources();

        listView = rootView2.findViewById(R.id.vlist_lan);
        hintText = rootView2.findViewById(R.id.txt_hint);
        hintText2 = rootView2.findViewById(R.id.txt_hint_2);

        deviceNameText = rootView2.findViewById(R.id.device_name);
        settingIcon = rootView2.findViewById(R.id.alexa_setting);

        hintText.setText(SkinStrings.getString("alexa_Please_choose_your_preferred_language_for_Alexa_"));
        hintText2.setText(SkinStrings.getString("alexa_You_can_change_the_language_later_in___Amazon_Alexa_Settings___"));
        // The name shown is the device's Name, or its ssidName when Name is empty, in upper case.
        if (dataInfo != null && dataInfo.deviceItem != null) {
            String name = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(name)) {
                name = dataInfo.deviceItem.ssidName;
            }

            if (deviceNameText != null) {
                SkinViews.setText(deviceNameText, name.toUpperCase(), 0);
            }
        }
    }

    public void setupListeners() {
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up by position in the adapter, and anything that is not an
                // AlexaLanguageItem is ignored.
                Object object = adapter.getItem(position);
                if (object != null && object instanceof AlexaLanguageItem) {
                    final AlexaLanguageItem language = (AlexaLanguageItem) object;
                    onLanguageSelected(language);
                }
            }
        });
    }

    public void setupLayout() {
        applyTheme();

        // Centres the device-name block within its parent, whose layout params are cast to
        // RelativeLayout.LayoutParams.
        LinearLayout llLayout = rootView2.findViewById(R.id.ll_devname);
        if (llLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            llLayout.setLayoutParams(params);
        }
    }

    private void applyTheme() {
        Drawable drawable = null;
        // The background is either the flat theme content color or the launch image, depending on
        // AppConfig.useColorBackground.
        if (AppConfig.useColorBackground) {
            drawable = new ColorDrawable(ThemeColors.colorContentBg);
        } else {
            drawable = WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        }
        if (drawable != null) {
            rootView2.setBackground(drawable);
        }
        if (deviceNameText != null) {
            deviceNameText.setTextColor(ThemeColors.colorOverlay);
        }
        if (hintText2 != null) {
            hintText2.setTextColor(ThemeColors.colorSecondary);
        }
        if (settingIcon != null) {
            settingIcon.setVisibility(View.GONE);
        }
        if (hintText != null) {
            hintText.setTextColor(ThemeColors.colorOverlay);
        }
    }

    public void setupFonts() {
        LPFontUtils.getInstance().applyTitleStyle(deviceNameText);
        LPFontUtils.getInstance().applyBodyTitleStyle(hintText);
        LPFontUtils.getInstance().applyTitleStyle(hintText2);
    }

    private void fetchCurrentLanguage() {
        if (dataInfo == null) return;
        // Shows the loading dialog; both callbacks hide it before doing anything else.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, "");
        AmazonActions.getAlexaLanguage(dataInfo.deviceItem, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // A null result or null body leaves the selection as it was.
                if (result == null) return;
                HttpResponse res = (HttpResponse) result;
                if (res == null) return;
                String lan = res.body;
                if (lan == null) return;
                // Both are updated. The field decides whether a tap needs confirmation, and the
                // adapter decides which row is highlighted.
                selectedLanguage = lan;
                adapter.setSelectedLanguage(lan);
            }

            @Override
            public void onFailure(Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    private void onLanguageSelected(final AlexaLanguageItem item) {
        if (getActivity() == null) return;

        if (dataInfo == null) {
            return;
        }
        final String languageCode = item.code;
        final String lanName = item.displayName;

        // Choosing the language the device already uses skips the dialog and goes straight to the
        // options page.
        if (languageCode.equals(selectedLanguage)) {
            openOptions(dataInfo.deviceItem);
        } else {
            DialogBuilder dlg = new DialogBuilder(getActivity());

            dlg.setTitle( SkinStrings.getString("adddevice_Are_you_sure_"));
            dlg.setMessage(lanName);
            dlg.setButtons(SkinStrings.getString("alexa_Cancel"),
                    SkinStrings.getString("adddevice_Yes__change"));
            dlg.setCallback(new DialogCallback() {
                @Override
                public void onConfirm(Dialog dlg) {
                    // With an empty code no request is sent and the dialog just closes.
                    if (!TextUtils.isEmpty(languageCode)) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), true,
                                SkinStrings.getString("adddevice_Setting____"));
                        AmazonActions.setAlexaLanguage(dataInfo.deviceItem, languageCode,
                                new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true,
                                                SkinStrings.getString("adddevice_Successfully_Set"));
                                        // On success the options page opens with the same
                                        // dataInfo.
                                        openOptions(dataInfo.deviceItem);
                                    }

                                    @Override
                                    public void onFailure(Exception error) {
                                        // On failure the user stays on this page after a toast and
                                        // can pick again.
                                        WAApplication.instance.showToast(getActivity(), true,
                                                SkinStrings.getString("adddevice_Set_fail"));
                                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                    }
                                });
                    }
                    // Dismissed as soon as the request starts; the result arrives later through
                    // the callback.
                    dlg.dismiss();
                }

                @Override
                public void onCancel(Dialog dlg) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
    }

    private void openOptions(DeviceItem item) {
        // In switch mode a null device item ends here without opening the options page. Otherwise
        // AlexaOptions_Far is given the same dataInfo and added through addFragment.
        if (isSwitchMode()) {
            if (item == null) return;
            AlexaOptions_Far far = new AlexaOptions_Far();
            far.setDataInfo(dataInfo);
            addFragment(far, false);
        } else {
            AlexaOptions_Far far = new AlexaOptions_Far();
            far.setDataInfo(dataInfo);
            addFragment(far, false);
        }
    }

    private void loadLanguageList() {
        List<AlexaLanguageItem> list = AlexaDeviceResources.getLanguages();
        adapter = new LanguageAdapter();
        // The adapter is attached before the data is set, so the notifyDataSetChanged in
        // setLanguages reaches the list view.
        listView.setAdapter (adapter);
        adapter.setLanguages(list);
    }

    class LanguageAdapter extends BaseAdapter {
        private List<AlexaLanguageItem> languages;
        /**
         * Empty at first, so no row is highlighted until the device's language is known.
         */
        private String selectedCode = "";

        public void setSelectedLanguage(String lan) {
            this.selectedCode = lan;
            notifyDataSetChanged();
        }

        public void setLanguages(List<AlexaLanguageItem> languages) {
            this.languages = languages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handling uses positions only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView tv = null;
            // A new row stores its text view as its tag, and recycled rows read it back from the
            // tag instead of calling findViewById.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_alexa_language, null);
                tv = view.findViewById(R.id.txt_lan);
                view.setTag(tv);
            } else {
                tv = (TextView) view.getTag();
            }

            AlexaLanguageItem item = languages.get(position);
            tv.setText(item.displayName);
            LPFontUtils.getInstance().applyTitleStyle (tv);

            // Both branches set the background and text color, so a recycled row never keeps the
            // highlight of the row it showed before. Only the row whose code equals selectedCode
            // is drawn checked.
            if (item.code.equals(selectedCode)) {
                tv.setBackground(checkedBackground());
                tv.setTextColor(checkedTextColor());
            } else {
                tv.setBackground(uncheckedBackground());
                tv.setTextColor(uncheckedTextColor());
            }
            return view;
        }

        private Drawable uncheckedBackground() {
            // The drawable is tinted through SkinStrings so it follows the current skin.
            return SkinStrings.getTintedDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.bg_ble3_device_uncheck_item));
        }

        private Drawable checkedBackground() {
            return SkinStrings.getTintedDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.bg_ble3_device_item));
        }

        private int uncheckedTextColor() {
            return ThemeColors.colorPrimary;
        }

        private int checkedTextColor() {
            // Uses the resources field set in bindViews, so bindViews must run before any row is
            // drawn.
            return resources.getColor(R.color.white);
        }
    }

}
