/*
 * Shows the light settings list for the selected device: an on/off switch row, then three rows
 * that open sub-pages for adjustment, lighting mode and scheduling. buildItems fills a shared list
 * of LightItem rows, and the inner LightSettingAdapter draws them, giving the switch row a tinted
 * toggle and the other rows a title, optional description and arrow. While the page is resumed it
 * is registered with EventBus, asks the device for its light status, and sets the switch row from
 * incoming BrightnessEvent messages. A press on the switch flips the stored state, redraws the
 * list through the handler and sends an on/off command to the device.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zentalia.uart.client.PlayerClient;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.BrightnessEvent;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IotLightCommands;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;

import config.ThemeColors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * 灯具的灯光设置
 *
 */
public class FragIOT4NormalLightSetting extends FragTabBackBase {
    /**
     * Read once from the selected device on the first initViews call and kept after that, even if
     * another device is selected later.
     */
    private DeviceItem device = null;
    private View header;
    private TextView title;
    private Button backButton;
    private ListView listView;
    private LightSettingAdapter adapter;

    /**
     * One list object shared by buildItems, the switch listener, the handler and onEventMessage.
     * The adapter holds this same reference, so a change to an item shows up after
     * notifyDataSetChanged.
     */
    List<LightItem> items;

    /**
     * Chooses which branch of getView draws a row. A row with any other type value is returned
     * without being filled in.
     */
    private final int typeSwitch = 0;   // 灯光开关
    private final int typeItem = 1;     // 普通子项

    /**
     * Rows are identified by these keys in the click handler. The titles shown come from skin
     * strings and are never compared.
     */
    private final String keyLight = "Light";         // 灯光开关
    private final String keyLightAdjust = "Light Adjustment";        // 灯光调节
    private final String keyLightingMode = "Lighting Mode";      // 氛围灯模式
    private final String keyTimeLightSwitch = "Time Light Switch";  // 时间灯开关



    public FragIOT4NormalLightSetting(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates the layout. Every call still runs initViews, which creates
        // a new adapter and rebuilds the items, so the switch row shows off until the next status
        // event arrives.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot4normal_light_setting, null);
        }
        initViews();
        bindListeners();
        setupTheme();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register in EventBus
        EventBus.getDefault().register(this);
        // 请求设备状态
        queryLightStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister in EventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews() {
        if(device == null)
            device = WAApplication.instance.selectedDevice;

        header = rootView.findViewById(R.id.vheader);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new LightSettingAdapter(getActivity());
        adapter.setItems(buildItems());

        listView.setAdapter(adapter);

        String lightSettingLabel =  SkinStrings.getString("iot_Light_Settings");
        title.setText(lightSettingLabel);

        initPageView(rootView);
    }

    /**
     * The one list is cleared and refilled rather than replaced, so the adapter's reference stays
     * valid. The add order fixes the row order: switch at position 0, then adjustment, lighting
     * mode and scheduling.
     */
    private List<LightItem> buildItems(){
        if(items == null){
            items = new ArrayList<>();
        }
        items.clear();
        // 开关
        LightItem item;
        item = new LightItem();
        item.type = typeSwitch;
        item.key = keyLight;
        item.title = SkinStrings.getString("iot_Light_On_Off");
        items.add(item);
        // 灯光调节
        item = new LightItem();
        item.type = typeItem;
        item.key = keyLightAdjust;
        item.title = SkinStrings.getString("iot_Adjustment");
        item.description = SkinStrings.getString("iot_Adjust_the_color_and_brightness_of_your_light");
        items.add(item);
        // 氛围灯
        item = new LightItem();
        item.type = typeItem;
        item.key = keyLightingMode;
        item.title = SkinStrings.getString("iot_Lighting_Mode");
        // This row has no description, so getView hides its description line.
        items.add(item);
        // 时间灯开关
        item = new LightItem();
        item.type = typeItem;
        item.key = keyTimeLightSwitch;
        item.title = SkinStrings.getString("iot_Scheduling");
        item.description = SkinStrings.getString("iot_Set_a_schedule_for_your_light_to_turn_on_off_during_the_day");
        items.add(item);
        return items;
    }

    @Override
    public void bindListeners() {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Back closes the whole activity, not just this fragment.
                    getActivity().finish();
                }
            });
        }
        if (adapter != null){
            adapter.setListener(new OnSwitchChangeListener() {
                @Override
                public void onItemSwitchChanged(boolean bChecked, LightItem item) {
                    // 更新开关状态
                    item.checked = !item.checked;
                    // Message 1 makes the handler hand the list to the adapter again and redraw
                    // it, which repaints the switch track for the new state.
                    handler.sendEmptyMessage(1);
                    // 发送开关命令
                    sendLightSwitch(bChecked);
                }
            });
        }

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes straight into the adapter list. The switch row returns
                    // early because it is changed through the switch itself, not by a row click.
                    String key = adapter.getItemAt(position).key;
                    if(StringUtils.isEmpty(key))
                        return;
                    if(key.equals(keyLight)){
                        return;
                    }
                    else if(key.equals(keyLightAdjust)){
                        FragIOT4NormalLightingAdjust fragLighting = new FragIOT4NormalLightingAdjust();
                        FragmentSwitcher.addFragment(getActivity(), R.id.activity_container, fragLighting, true);
                    }else if(key.equals(keyLightingMode)){
                        FragIOT4NormalSituationalMode fragIOT4NormalSituationalMode = new FragIOT4NormalSituationalMode();
                        FragmentSwitcher.addFragment(getActivity(), R.id.activity_container, fragIOT4NormalSituationalMode, true);
                    }else if(key.equals(keyTimeLightSwitch)) {
                        // 计时灯
                        FragIOT4NormalTimeLightSwitch fiotntls = new FragIOT4NormalTimeLightSwitch();
                        FragmentSwitcher.addFragment(getActivity(), R.id.activity_container, fiotntls, true);
                    }
                }
            });
        }
    }

    public void setupTheme() {
        applyTheme();
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1 is acted on; any other message is ignored.
            if(msg.what == 1){
                if(adapter != null){
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            }

        }
    };

    // 查询灯状态
    private void queryLightStatus(){
        // If the device, provider or client is missing, nothing is sent and nothing is reported.
        // sendLightSwitch follows the same chain.
        if(device == null)
            return;
        DlnaServiceProvider provider = ServiceManager.getInstance().getProvider(device.uuid);
        if (provider != null) {
            PlayerClient client = provider.getCancelHandler();
            if (client != null) {
                client.sendCommand(IotLightCommands.buildLightStatusCommand());
            }
        }
    }

    // 开关灯
    private void sendLightSwitch(boolean bOn){
        if(device == null)
            return;
        DlnaServiceProvider provider = ServiceManager.getInstance().getProvider(device.uuid);
        if (provider != null) {
            PlayerClient client = provider.getCancelHandler();
            if (client != null) {
                client.sendCommand(IotLightCommands.buildLightOnOffCommand(bOn));
            }
        }
    }

    /**
     * Fired by the adapter only for switch changes made by a press, with the new checked value and
     * the row's item.
     */
    interface OnSwitchChangeListener{
        void onItemSwitchChanged(boolean bChecked, LightItem item);
    }
    /**
     * Cached child views of one recycled row view, stored as that view's tag.
     */
    class ViewHolder {
        public RelativeLayout root;
        public TextView name;
        private LinearLayout contentLayout;
        public TextView content;
        public ImageView moreIcon;
        public Switch onOffSwitch;
        public TextView description;
    }

    /**
     * Fields start as -1, false and empty strings. An empty description makes getView hide that
     * line, and type -1 matches neither branch.
     */
    class LightItem{
        public int type = -1;
        public boolean checked = false;
        public String key = "";
        public String title = "";
        public String subtitle = "";
        public String description = "";
    }

    class LightSettingAdapter extends BaseAdapter{
        private Context context;
        /**
         * Overwritten on each getView call and used only within that call.
         */
        private ViewHolder holder;
        private List<LightItem> items = new ArrayList<>();
        private OnSwitchChangeListener listener;

        public LightSettingAdapter(Context context){
            this.context = context;
        }

        public void setItems(List<LightItem> items){
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public LightItem getItemAt(int position){
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled. Each branch sets every visibility it depends on, because a
            // recycled view may last have shown the other row type.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.frag_iot_light_setting_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.vName);
                holder.content = (TextView) convertView.findViewById(R.id.vContent);
                holder.moreIcon = (ImageView) convertView.findViewById(R.id.vMore);
                holder.onOffSwitch = (Switch) convertView.findViewById(R.id.onOff);
                holder.root = (RelativeLayout) convertView;
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.line_content);
                holder.description = (TextView) convertView.findViewById(R.id.tv_desc1);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            final LightItem item = items.get(position);
            if(item.type == typeSwitch){
                holder.name.setText(item.title);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.onOffSwitch.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                holder.moreIcon.setVisibility(View.GONE);
                holder.description.setVisibility(View.GONE);
                Drawable d_toggle = SkinStrings.getSkinDrawable(WAApplication.instance,
                        0, "global_switch_track");
                // The same color is passed for both checked states, so the track color follows
                // only the stored item.checked: accent when on, secondary when off.
                int trackColor;
                if (item.checked) {
                    trackColor = ThemeColors.colorAccent;
                }
                else {
                    trackColor = ThemeColors.colorSecondary;
                }
                ColorStateList cList = SkinStrings.createCheckedColorList(trackColor, trackColor);
                if (cList != null) {
                    d_toggle = SkinStrings.tintDrawable(d_toggle, cList);
                }
                if (d_toggle != null) {
                    holder.onOffSwitch.setTrackDrawable(d_toggle);
                }
                // setChecked can fire a listener left from an earlier binding of this view. The
                // isPressed check below stops such calls from sending a command.
                holder.onOffSwitch.setChecked(item.checked);
                holder.name.setTextColor(ThemeColors.colorBlack);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, SkinStrings.getSkinDimension(
                        WAApplication.instance, 0, "font_16"));
                if (holder.onOffSwitch.getVisibility() == View.VISIBLE) {
                    holder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only a user press passes. Changes from setChecked, including ones
                            // caused by onEventMessage, do not, so a status reply is not sent back
                            // as a command.
                            if (!buttonView.isPressed())
                                return;
                            if(listener != null)
                                listener.onItemSwitchChanged(isChecked, item);
                        }
                    });
                }
            }
            else if(item.type == typeItem){
                holder.name.setText(item.title);
                holder.content.setText(item.subtitle);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.onOffSwitch.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.moreIcon.setVisibility(View.VISIBLE);
                // Items without a description hide the line so the row stays compact.
                if(!StringUtils.isEmpty(item.description)){
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(item.description);
                } else {
                    holder.description.setVisibility(View.GONE);
                }
                holder.description.setTextColor(ThemeColors.colorBlack);
                holder.name.setTextColor(ThemeColors.colorBlack);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, SkinStrings.getSkinDimension(
                        WAApplication.instance, 0, "font_16"));
            }
            return convertView;
        }

        public void setListener(OnSwitchChangeListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Delivered on the main thread, so items and the adapter are changed on the same thread that
     * draws them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(BrightnessEvent brightness) {
        if (items == null || items.size() == 0)
            return;
        int cmd = brightness.getCommand();
        // Events with any other command value leave the list untouched.
        if(cmd != 1)    // 只对开关状态做响应
            return;
        // Only the first switch-type row is updated. buildItems creates exactly one.
        for(int i =0;i< items.size();i++){
            LightItem item = items.get(i);
            if(item.type == typeSwitch){
                item.checked = brightness.isOn();
                break;
            }
        }
        if(adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    protected void applyTheme(){
        applyThemeColors();
    }

    /**
     * Colors are read from ThemeColors at call time. The back icon is tinted with the title color,
     * and with the secondary color while pressed.
     */
    private void applyThemeColors() {
        if (header != null) {
            header.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (title != null) {
            title.setTextColor(ThemeColors.colorTitle);
        }
        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }
        Drawable d_back = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.select_icon_menu_back)),
                SkinStrings.createPressedColorList(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if (d_back != null && backButton != null) {
            backButton.setBackground(d_back);
        }
    }

}
