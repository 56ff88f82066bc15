/*
 * Shows the confirmation screen after a device rename, filling in the selected device's name each
 * time the screen resumes. The back key, the back icon and the next icon all just close the
 * activity.
 */
package com.galsaza.view.pagesdevcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

public class AliasSuccessActivity extends Activity {
    private TextView titleView = null;

    private ImageView backIcon, nextIcon;
    private TextView successText = null;
    /**
     * Static, so it is shared across instances; it is overwritten from the application's selected
     * device on every resume.
     */
    public static DeviceItem currentDevice;
    private TextView label1View;
    private TextView label2View;
    private TextView label3View;

    /**
     * Stays empty unless the launching intent carries a fromWPS extra.
     */
    String wpsSource = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_rename_success);
        initViews();
        bindListeners();
        placeholder();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("fromWPS")) {
                wpsSource = intent.getStringExtra("fromWPS");
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume so the text follows the currently selected device. With no device
        // selected, the success text is left unchanged.
        currentDevice = WAApplication.instance.selectedDevice;
        if (currentDevice != null) {
            // The device name is substituted into the skinned format string.
            successText.setText(String.format(SkinStrings.getString("rename_success_and_added"),
                    currentDevice.Name));
        }
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.vtitle);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        nextIcon = (ImageView) findViewById(R.id.iv_next);
        successText = (TextView) findViewById(R.id.tv_suc_txt);

        label1View = (TextView) findViewById(R.id.vtxt_label1);
        label2View = (TextView) findViewById(R.id.vtxt_label2);
        label3View = (TextView) findViewById(R.id.vtxt_label3);

        titleView.setText(SkinStrings.getString("adddevice_Name_Device"));

        // Each label view is optional in the layout, so its text is set only when it is found.
        if (label1View != null) {
              label1View.setText(SkinStrings.getString("BETTER DESIGN"));
        }

        if (label2View != null) {
            label2View.setText(SkinStrings.getString("BETTER EXPERIENCE"));
        }

        if (label3View != null) {
            label3View.setText(SkinStrings.getString("BETTER VALUE"));
        }

    }

    public void bindListeners() {
        backIcon.setOnClickListener(clickListener);
        nextIcon.setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //返回键
                finish();
                // Returning false after finish keeps the key from also reaching the default
                // handling.
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One listener serves both icons, and either one simply closes the screen.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backIcon) {
                finish();
            } else if (v == nextIcon) {
                finish();
            }
        }
    };

    public void placeholder() {

    }
}
