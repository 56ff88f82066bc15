/*
 * Shows a settings screen whose rows come from the skin-string array "list_setting". Tapping the
 * first or second row replaces the vcontent area with LogoFragment or FragQualityChooser. onCreate
 * sets the layout first, then initViews builds settingItems and the adapter, and only then does
 * initListeners attach the click handlers, because they need listView to be set. The activity is
 * added to AppManager on creation and finished through it from the back button. As an Observer, it
 * passes skin-change events on to onSkinChanged.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinApplier;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.app.AppManager;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LocalSettingActivity_tibo extends FragmentActivity implements Observer {
    private ImageView backButton=null;
    private RelativeLayout headerLayout;
    TextView titleText;
    private ListView listView;
    /**
     * Keys, not display text, each translated through SkinStrings; its length drives both the row
     * loop in initViews and getCount, so the two stay the same size.
     */
    private String[] settingNames;
    private BaseAdapter adapter;
    /**
     * One map per row: "setting" holds the translated label and "image" a drawable id; getView
     * reads only "setting".
     */
    List<Map<String, Object>> settingItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, since every findViewById below depends on this layout.
        setContentView(R.layout.act_local_settings_tibo);
        initViews();
        // Must follow initViews, which assigns the listView this method dereferences.
        initListeners();
        initData();
        AppManager.getInstance().addActivity(this);
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.vback);
        settingNames = SkinStrings.getStringArray("list_setting");
        headerLayout = (RelativeLayout) findViewById(R.id.vheader);
        titleText = (TextView) findViewById(R.id.vtitle);
        // If the layout has no vtitle view, the title is simply left unset.
        if (titleText != null) {
            titleText.setText(SkinStrings.getString("setting_Settings"));
        }

        int size = settingNames.length;

        listView = (ListView) findViewById(R.id.vlist);
        // One map per key, in order, so row i shows key i; for example three keys give three rows
        // at positions 0, 1 and 2.
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("setting", SkinStrings.getString(settingNames[i]));
            item.put("image", R.drawable.icon_local_more_n);
            settingItems.add(item);
        }
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    public void initListeners() {
        findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes through the same AppManager the activity was added to in onCreate.
                AppManager.getInstance().finishActivity(LocalSettingActivity_tibo.this);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0 and 1 react; a tap on any later row does nothing.
                if (position == 0) {
                    LogoFragment logoFragment = new LogoFragment();
                    FragmentSwitcher.replaceFragment(LocalSettingActivity_tibo.this, R.id.vcontent,
                            logoFragment, true);

                } else if (position == 1) {
                    FragQualityChooser quality = new FragQualityChooser();
                    FragmentSwitcher.replaceFragment(LocalSettingActivity_tibo.this, R.id.vcontent,
                            quality, true);
                }
            }
        });
    }

    private BaseAdapter createAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Matches settingItems' size because initViews adds exactly one map per key.
                return settingNames.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when given one and inflates a new one only when none is
                // available.
                if (convertView == null) {
                    convertView = LayoutInflater.from(LocalSettingActivity_tibo.this).inflate(R.layout.item_setting_layout, null);
                }
                TextView item_text = (TextView) convertView.findViewById(R.id.item_setting_text);
                item_text.setText((String) settingItems.get(position).get("setting"));

                // Skin styling runs on every bind, so recycled rows also get the current skin.
                SkinApplier.applySkin(convertView);
                SkinApplier.applySkin(item_text);
                ViewUtils.applyStyle((ViewGroup) convertView);
                return convertView;
            }
        };
        return adapter;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other notification data is ignored.
        if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    public void initData() {
    }

    public void onSkinChanged() {
    }
}
