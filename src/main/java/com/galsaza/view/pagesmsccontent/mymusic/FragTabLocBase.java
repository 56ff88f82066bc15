package com.galsaza.view.pagesmsccontent.mymusic;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import config.AppConfig;

/**
 * Tab base that can left-align the title bar and builds its song option menu from the skin's
 * "song_options" key list.
 */
public class FragTabLocBase extends FragTabBackBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initPageView(View v) {
        super.initPageView(v);
        if (AppConfig.titleAlignLeft){
            RelativeLayout.LayoutParams rl = null;
            View vv = v.findViewById(R.id.rl_back);
            if (vv != null) {
                // New params replace the ones from the layout file, so any rules set there are
                // dropped. The back button is pinned to the left edge and centred vertically.
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                vv.setLayoutParams(rl);
            }

            View vvTitle = v.findViewById(R.id.vtitle);
            vv = vvTitle;
            if (vv != null) {
                rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                // The title sits right after the back button, with a width_10 gap. The button
                // itself keeps a width_5 left margin.
                rl.addRule(RelativeLayout.RIGHT_OF, R.id.rl_back);
                vv.setLayoutParams(rl);
            }
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadSongOptions() {
        String keyArray[] = SkinStrings.getStringArray("song_options");
        songOptionKeys = keyArray;
        // A missing key list returns before the clear, so the previous option items are left as
        // they were.
        if(songOptionKeys == null)
            return;

        if (songOptionItems != null) {
            songOptionItems.clear();
        }
        // The option type equals the index in the skin's option list; unlisted indices stay hidden and disabled.
        for (int i = 0; i < keyArray.length; i++) {
            SongOptionItem item = new SongOptionItem();
            String key = keyArray[i];
            item.strTitle = SkinStrings.getString(key);
            switch (i) {
            case 0:
            	item.bVisible = false;
            	item.bEnable = true;
            	item.option_Type = 0;
            	item.icon_ID = R.drawable.icon_option0;
            	break;
            case 3:
            	item.bVisible = true;
            	item.bEnable = true;
            	item.option_Type = 3;
            	item.icon_ID = R.drawable.icon_option1;
            	break;
            case 4:
            	item.bVisible = true;
            	item.bEnable = true;
            	item.option_Type = 4;
            	item.icon_ID = R.drawable.icon_option2;
            	break;
            case 5:
            	item.bVisible = true;
            	item.bEnable = true;
            	item.option_Type = 5;
            	item.icon_ID = R.drawable.icon_option3;
            	break;
            case 6:
            	item.bVisible = true;
            	item.bEnable = true;
            	// This flag only hides options 6 and 7; they stay enabled.
            	if (AppConfig.hideLocalExtraOptions) {
                    item.bVisible = false;
                }
            	item.option_Type = 6;
            	item.icon_ID = R.drawable.icon_option4; 
            	break;
            case 7:
            	item.bVisible = true;
            	item.bEnable = true;
            	if (AppConfig.hideLocalExtraOptions) {
            		item.bVisible = false;
            		}
            	item.option_Type = 7;
            	item.icon_ID = R.drawable.icon_option5;
            	break;
            case 8:
            	// Like option 0, options 8 and 9 are hidden but still enabled.
            	item.bVisible = false;
            	item.bEnable = true;
            	item.option_Type = 8;
            	item.icon_ID = R.drawable.icon_option7_an;
            	break;
            case 9:
            	item.bVisible = false;
            	item.bEnable = true;
            	item.option_Type = 9;
            	item.icon_ID = R.drawable.icon_option6_an;
            	break;
            default:
            	item.bVisible = false;
            	item.bEnable = false;
            	item.option_Type = -1;
            	item.icon_ID = 0;
            	break;
            }

            // Every key adds one item, hidden or disabled ones included, so an item's position
            // always matches its key's index. For example, key 3 becomes item 3.
            songOptionItems.add(item);
        }
    }
    
   
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogItemSelected(CusDialogProgItem item) {
        super.onDialogItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume2() {
        super.onResume2();
    }
    
}
