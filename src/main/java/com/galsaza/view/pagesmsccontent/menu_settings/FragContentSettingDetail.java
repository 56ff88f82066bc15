/*
 * Builds the settings navigation page. loadItems fills three fixed rows (app version, feedback and
 * FAQ), the adapter shows them, and a row click pushes the matching detail fragment into the
 * vfrag_setting container and hides the activity's header. onCreateView builds the adapter in
 * initViews before setListeners registers the click handler on it, then applies theme colors and
 * the page background.
 */
package com.galsaza.view.pagesmsccontent.menu_settings;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesdevcenter.local.FAQFragment;
import com.galsaza.view.pagesdevcenter.local.FragSendDebugLogH5;
import com.galsaza.view.pagesdevcenter.local.LogoFragment;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**内容模式设置nav界面
 *
 *
 */
public class FragContentSettingDetail extends FragTabBackBase {

    View rootView;

    RecyclerView recyclerView;

    View headerView;

    private Button backButton;

    private TextView titleView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_content_setting_detail, null);

        // The order matters: setListeners uses the adapter that initViews creates, and applyTheme
        // uses views that initViews finds.
        initViews();
        setListeners();

        applyTheme();

        return rootView;
    }

    List<ContentSettingItem> settingItems = new ArrayList<>();

    ContentSettingAdapter adapter;

    /**
     * Rebuilds the list in place when it already exists, so an adapter that holds this list object
     * sees the new rows. Only the version row has a subtitle and no arrow; the other two rows show
     * the named arrow icon and an empty subtitle, which the adapter hides.
     */
    private void loadItems() {
        if (settingItems == null) {
            settingItems = new ArrayList<>();
        } else {
            settingItems.clear();
        }

        ContentSettingItem item = new ContentSettingItem();
        item.title = SkinStrings.getString("setting_Ver");
        item.sub_desc = WAApplication.instance.getAppVersion();
        item.bvisibleMore = false;
        item.item_type = ContentSettingItem.SETTING_ITEM_TYPE.VER_TYPE;

        settingItems.add(item);

        item = new ContentSettingItem();
        item.title = SkinStrings.getString("setting_Send_us_feedback");
        item.sub_desc = "";
        item.bvisibleMore = true;
        item.item_type = ContentSettingItem.SETTING_ITEM_TYPE.FEEDBACK_TYPE;
        item.icon_more_name = "global_next_highlighted";
        settingItems.add(item);

        item = new ContentSettingItem();
        item.title = SkinStrings.getString("setting_FAQ");
        item.sub_desc = "";
        item.bvisibleMore = true;
        item.item_type = ContentSettingItem.SETTING_ITEM_TYPE.FAQ_TYPE;
        item.icon_more_name = "global_next_highlighted";
        settingItems.add(item);
    }

    @Override
    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        // The back button is hidden on this top-level page.
        backButton.setVisibility(View.GONE);
        titleView.setText(SkinStrings.getString("content_Settings"));

        loadItems();

        adapter = new ContentSettingAdapter(getActivity());
        // The items are handed over before setAdapter because setItems does not notify the
        // adapter.
        adapter.setItems(settingItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void hideTabBar() {
        // Acts only when the page is hosted by MusicContentPagersActivity; in any other activity
        // the call has no effect.
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).setHeaderVisible(false);
        }
    }

    @Override
    public void setListeners() {

        adapter.setOnItemClickListener(new ContentSettingAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int position, ContentSettingItem item) {
                if (item.item_type.equals(ContentSettingItem.SETTING_ITEM_TYPE.VER_TYPE)) {
                    LogoFragment logoFragment = new LogoFragment();
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag_setting, logoFragment, true);
                } else if (item.item_type.equals(ContentSettingItem.SETTING_ITEM_TYPE.FEEDBACK_TYPE)) {
                    // When H5 feedback is enabled the web form needs a network, so an offline user
                    // only gets a toast. Otherwise the native log sender opens without any network
                    // check.
                    if (AppConfig.useH5Feedback) {
                        if (NetworkUtils2.isNetworkAvailable()) {
                            FragSendDebugLogH5 fragSendDebugLog = new FragSendDebugLogH5();
                            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag_setting, fragSendDebugLog, true);
                        } else {
                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("setting_Please_make_sure_you_are_connected_to_the_internet"));
                        }
                    } else {
                        SendDebugLogFragment sendDebugLogFragment = new SendDebugLogFragment();
                        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag_setting, sendDebugLogFragment, true);
                    }
                } else if (item.item_type.equals(ContentSettingItem.SETTING_ITEM_TYPE.FAQ_TYPE)) {
                    // The FAQ page gets the upper-cased FAQ string as its title and a fixed
                    // support address.
                    String strTitle = SkinStrings.getString("setting_FAQ").toUpperCase();
                    FAQFragment faqFragment = new FAQFragment();
                    faqFragment.setTitle(strTitle);
                    faqFragment.setUrl("https://support.example:5679/");
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag_setting, faqFragment, true);
                }

                // Runs after every row click, including the offline feedback case where no
                // fragment was pushed.
                hideTabBar();
            }
        });
    }

    @Override
    public void applyTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorIcon);
        }

        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorDark);
        }

        Drawable drawable;
        // The background is either a solid theme color or the launch image, depending on
        // AppConfig.useColorBackground.
        if (AppConfig.useColorBackground) {
            drawable = new ColorDrawable(ThemeColors.colorContentBg);
        } else {
            drawable = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
        }
        if (drawable != null) {
            rootView.setBackground(drawable);
        }
    }
}
