package com.galsaza.view.pagesmsccontent.radiotune;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import config.AppConfig;

public class FragTabTuneInBase extends FragTabBackBase {

	@Override
	public void initPageView(View container) {
		super.initPageView(container);
		
		if(AppConfig.leftAlignedHeader) {
            View view = container.findViewById(R.id.rl_back);
            if (view != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                view.setLayoutParams(params);
            }


            View titleView = container.findViewById(R.id.vtitle);

            if(titleView != null) {
                RelativeLayout.LayoutParams textviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textviewParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textviewParams.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                textviewParams.addRule(RelativeLayout.RIGHT_OF, R.id.rl_back);
                titleView.setLayoutParams(textviewParams);
            }

        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
