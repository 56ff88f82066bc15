/*
 * Activity that shows either an impressum or a declaration screen, chosen by the integer intent
 * extra "type", which defaults to 1 when absent. onCreate sets the matching layout, initViews
 * fills the title and detail text from SkinStrings keys for that type, initBackListener makes the
 * back button close the activity, and onViewsReady is an empty hook that runs last.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;

public class ImpressumAndDeclarationInfo extends Activity {
    private Button backButton;
    private TextView titleView;
    private TextView titleBarTitle; // 标题栏标题
    private TextView detailView;
    private int infoType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only 1 and 2 choose a layout, and initViews later uses the same value to pick which
        // strings it writes.
        infoType = this.getIntent().getIntExtra("type", 1);
        if (infoType == 1)
            this.setContentView(R.layout.layout_impressum); // IMPRESSUM
        else if (infoType == 2)
            this.setContentView(R.layout.layout_declaration); // DECLARATION
        // The order matters: the back listener and the hook need the views that initViews finds,
        // and those lookups need the content view set above.
        initViews();
        initBackListener();
        onViewsReady();
    }

    public void initViews() {
        backButton = (Button) this.findViewById(R.id.vback);
        titleView = (TextView) this.findViewById(R.id.vtitle);
        // This id comes from the com.jaltalor.platform resource class, and only the impressum branch
        // sets its text.
        titleBarTitle = (TextView) this
                .findViewById(com.jaltalor.platform.R.id.title);
        detailView = (TextView) this.findViewById(R.id.detail);

        if (infoType == 1) {
            titleView.setText(SkinStrings.get("setting_IMPRESSUM_001"));
            titleBarTitle.setText(SkinStrings.get("setting_IMPRESSUM_001"));
            detailView.setText(SkinStrings.get("setting_IMPRESSUM_002"));
        } else if (infoType == 2) {
            titleView.setText(SkinStrings.get("setting_DECLARATION_001"));
            detailView.setText(SkinStrings.get("setting_DECLARATION_002"));
        }
    }

    public void initBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImpressumAndDeclarationInfo.this.finish();
            }
        });
    }

    public void onViewsReady() {

    }
}
