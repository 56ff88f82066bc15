/*
 * Shared base for the TuneIn pages. It can move the header's back control and title to the left,
 * calls refreshContent on every resume and keeps a page-loaded flag. refreshPlayState walks
 * rootView recursively and notifies each list's adapter, so a playback change redraws the rows
 * without rebuilding any adapter.
 */
package com.galsaza.view.pagesmsccontent.radiotune;


import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import config.AppConfig;

public class FragTabTuneInBase extends FragTabRadioBase {

	@Override
	public void initPageView(View container) {
		super.initPageView(container);
		
		// The new params replace whatever the layout XML set, so only these rules apply. The back
		// control is centred vertically at the left edge with a width_5 margin. The title is
		// centred vertically to its right with a width_10 margin.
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


    /** Loads or reloads the page's content; called each time the page is resumed. */
    public void refreshContent() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the superclass resume on every resume, so a subclass that overrides
        // refreshContent reloads each time the page comes back.
        refreshContent();
    }

    /** Whether the page's list has been loaded. */
    protected boolean pageLoaded = false;

    protected void setPageLoaded(boolean loaded) {
        pageLoaded = loaded;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /** Redraws the page's lists, so that the mark of the playing item follows playback. */
    protected void refreshPlayState() {
        refreshLists(rootView);
    }

    private static void refreshLists(View view) {
        if (view instanceof android.widget.AdapterView) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) view).getAdapter();
            // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter;
            // unwrapping it reaches the adapter the page installed.
            if (adapter instanceof android.widget.HeaderViewListAdapter) {
                adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            // Adapters that are not BaseAdapter subclasses are left as they are. The children of
            // an AdapterView are not walked further, since they are rows its adapter draws.
            if (adapter instanceof android.widget.BaseAdapter) {
                ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshLists(group.getChildAt(i));
            }
        }
    }
}
