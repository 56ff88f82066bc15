/*
 * Base for the alarm setting fragments that applies theme colours and drawables to a page and its
 * header. initPageView chooses the page background from AppConfig flags, then styles the vheader
 * view and its vback, vtitle and vmore children. It can also re-lay the rl_back and vtitle views
 * so they are left-aligned. Title formatting reads the text currently shown, so callers set the
 * title text before calling initPageView, as both chooser fragments do.
 */
package com.galsaza.view.alarm;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import config.AppConfig;
import config.ThemeColors;

public class FragTabAlarmBase extends FragTabBackBase {
	
	@Override
	public void initPageView(View v)
	{
		// A null view is ignored; a page with no vheader gets only its background.
		if(v==null)
			return;
		
		if (AppConfig.skinThemeEnabled)
		{
			Drawable dd = null;
			
			// A solid content colour or a full-page image drawable is used, chosen by
			// AppConfig.solidColorBackground.
			if (AppConfig.solidColorBackground)
			{
				dd = new ColorDrawable(ThemeColors.colorContentBg);
			}
			else
			{
				dd = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
			}
			if (dd != null)
			{
				v.setBackground(dd);
			}
		}
		else
		{
			v.setBackgroundColor(ThemeColors.colorSubtitle);
		}
		
		View vh = v.findViewById(R.id.vheader);
		
		if(vh==null)
			return;
		
		if (AppConfig.skinThemeEnabled)
		{
			vh.setBackgroundColor(ThemeColors.colorDark);
		}
		else
		{
			vh.setBackgroundColor(ThemeColors.colorBackdrop);
		}
		
		View vb = vh.findViewById(R.id.vback);
		
		// Views of another type are skipped, and the button is left unstyled if SkinStrings
		// returns a null drawable or colour list.
		if(vb!=null&&vb instanceof Button)
		{
			Drawable dd = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
			dd = SkinStrings.wrapDrawable(dd);
			ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorIndicator, ThemeColors.colorTrack);

			if (csl != null && dd != null) {
				((Button)vb).setTextColor(csl);
				Drawable dm = SkinStrings.tintDrawable(dd,csl);
                ((Button)vb).setBackground(dm);
    		}
		}
		
		View vtitle = vh.findViewById(R.id.vtitle);
		
		if(vtitle!=null&&vtitle instanceof TextView)
		{
			((TextView)vtitle).setTextColor(ThemeColors.colorTitle);
			
			// The text currently displayed is formatted, so it must already be set, and calling
			// this again formats the already formatted text.
			if(AppConfig.formatTitleText)
			{
				String sTitle =((TextView)vtitle).getText().toString();
				sTitle = SkinStrings.formatTitle(sTitle);
				((TextView)vtitle).setText(sTitle);
								
			}
			
			// With the skin theme enabled, colorIcon replaces the colorTitle set above.
			if (AppConfig.skinThemeEnabled)
			{
				((TextView)vtitle).setTextColor(ThemeColors.colorIcon);
			}
		}
		
		View vm = vh.findViewById(R.id.vmore);
		
		if(vm!=null&&vm instanceof Button)
		{
			// vmore gets a tinted search icon as its background; fragments that show text on it
			// clear this background afterwards.
			Drawable dd = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_navigation_search);
			dd = SkinStrings.wrapDrawable(dd);
			ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary);
			
			if (csl != null && dd != null) {
				dd = SkinStrings.tintDrawable(dd,csl);
				((Button)vm).setTextColor(csl);
				((Button)vm).setBackground(dd);
    		}
		}
		
		// New layout params replace the XML ones entirely. rl_back is pinned left with a width_5
		// margin, and vtitle sits right of rl_back with a width_10 margin, both centred
		// vertically.
		if (AppConfig.leftAlignTitle)
		{
			View v1 = v.findViewById(R.id.rl_back);
			if (v1 != null) {
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_VERTICAL);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlp.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
				v1.setLayoutParams(rlp);
			}
			
			View v2 = v.findViewById(R.id.vtitle);
			if (v2 != null) {
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_VERTICAL);
				rlp.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
				rlp.addRule(RelativeLayout.RIGHT_OF,R.id.rl_back);
				v2.setLayoutParams(rlp);
			}
		}
	}
	
	/**
	 * Gives a list the theme's content background, with no dividers and no selection colour.
	 */
	protected void setupListView(ListView listView) {
		if (listView == null)
			return;
		listView.setBackgroundColor(ThemeColors.colorContentBg);
		// A transparent cache hint and selector, with no divider, keep the list showing only the
		// content background colour.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(android.R.color.transparent);
		listView.setDivider(null);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
