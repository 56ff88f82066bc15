/*
 * Shows the settings list and opens the screen behind each row. buildSettingItems turns AppConfig
 * flags into rows, each tagged with a key string in mCompareTxt, and the adapter's click listener
 * routes the row to onSettingItemClicked, which dispatches on that key by string equality. Most
 * targets are fragments added to R.id.vcontent through FragmentSwitcher; the impressum and
 * declaration rows and product support start activities instead. Theme colours are applied once,
 * after the views and listeners are set up.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesdevcenter.local.iperf.IperfFragment;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ImpressumAndDeclarationInfo;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class LocalSettingActivity extends FragmentActivity{
	private TextView titleText = null;
	private Button backButton =null;
	private Button moreButton =null;
	ListView settingsList;
	SettingsAdapter settingsAdapter;
	View headerView;
	RelativeLayout containerLayout;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_local_settings);
        initViews();
        bindListeners();
        refreshTheme();
    }
    
    public void initViews()
    {
    	titleText = (TextView) findViewById(R.id.vtitle);
		backButton = (Button) findViewById(R.id.vback);
		moreButton = (Button) findViewById(R.id.vmore);
		headerView = findViewById(R.id.vheader);
		settingsList = (ListView) findViewById(R.id.vlist);
		containerLayout = (RelativeLayout) findViewById(R.id.rl_container);
		
		// INVISIBLE rather than GONE keeps the button's space so the header layout does not shift.
		moreButton.setVisibility(View.INVISIBLE);
		String title = SkinStrings.getString("content_Settings");
		// Beta builds get "(BETA)" appended, e.g. "Settings(BETA)".
		titleText.setText(title+(AppConfig.isBetaVersion?"(BETA)":""));
		
		// The adapter gets the application context, so it does not hold a reference to this
		// activity.
		settingsAdapter = new SettingsAdapter(getApplicationContext());
		settingsAdapter.setItems(buildSettingItems());
		settingsList.setAdapter(settingsAdapter);
    }
    
    /**
     * Row order is version, optional feedback, FAQ or About, impressum, declaration, then optional
     * Iperf. Keys here must match the strings compared in onSettingItemClicked.
     */
    private List<SettingActItem> buildSettingItems()
    {
    	List<SettingActItem> mList = new ArrayList<SettingActItem>();
		SettingActItem item = new SettingActItem();
		item.mTitle = SkinStrings.getString("setting_Ver");
		item.mDiscription = WAApplication.instance.getAppVersion();
		item.mCompareTxt = "compare ver";
		mList.add(item);
		
		if(AppConfig.feedbackEnabled)
		{
			item = new SettingActItem();
			// Both titles share the "compare feedback" key; openFeedback reads the same flags
			// again to pick the screen.
			if(AppConfig.submitRequestEnabled)
			{
				item.mTitle = SkinStrings.getString("setting_Submit_a_request");
			}else{
				item.mTitle = SkinStrings.getString("setting_Send_us_feedback");
			}
			item.mDiscription = "";
			item.mCompareTxt = "compare feedback";
			mList.add(item);
		}
		
		if(AppConfig.faqEnabled)
		{
			item = new SettingActItem();
			item.mTitle = SkinStrings.getString("setting_FAQ");
			item.mDiscription = "";
			item.mCompareTxt = "compare faq";
			item.moreVisible = true;
			mList.add(item);
		}else{
			// The About row reuses the "compare faq" key; onSettingItemClicked checks faqEnabled
			// to choose between the FAQ URL and the about-note URL.
			item = new SettingActItem();
			item.mTitle = String.format(SkinStrings.getString("setting_About___"), SkinStrings.getString("app_title"));
			item.mDiscription = "";
			item.mCompareTxt = "compare faq";
			item.moreVisible = true;
			mList.add(item);
		}
		
		// Produces the keys "compare IMPRESSUM" and "compare DECLARATION" with title keys such as
		// setting_IMPRESSUM_001; mDiscription is left at its default.
		for (String key : new String[] {"IMPRESSUM", "DECLARATION"}) {
			item = new SettingActItem();
			item.mTitle = SkinStrings.getString("setting_" + key + "_001");
			item.mCompareTxt = "compare " + key;
			item.moreVisible = true;
			mList.add(item);
		}

		if(AppConfig.iperfEnabled)
		{
			item = new SettingActItem();
			item.mTitle =  SkinStrings.getString("Iperf");
			item.mDiscription = "";
			item.mCompareTxt = "COMPARE_IPERF";
			mList.add(item);
		}
			
		return mList;
    }
    
    public void bindListeners()
    {
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	settingsAdapter.setOnSettingClickListener(new SettingsAdapter.OnSettingClickListener() {
			@Override
			public void onSettingItemClicked(int pos, SettingActItem item) {
				LocalSettingActivity.this.onSettingItemClicked(pos, item);
			}
		});
    }
    
    private void onSettingItemClicked(int pos, SettingActItem item)
    {
    	// A row whose mCompareTxt is null would throw NullPointerException on the first comparison
    	// below.
    	if(item == null)
			return;
    	
    	// Keys are tested in order and the first equal one wins; a key matching no branch does
    	// nothing.
    	if(item.mCompareTxt.equals("compare about")) {
			
		}else if(item.mCompareTxt.equals("compare ver"))
		{
			openLogo();
		}else if(item.mCompareTxt.equals("compare feedback"))
		{
			openFeedback();
		}else if(item.mCompareTxt.equals("compare eula"))
		{
			openEula();
		}else if (item.mCompareTxt.equals("compare faq"))
		{
			// The FAQ row shows an upper-cased FAQ title; the About row keeps its own formatted
			// title with the about-note URL.
			String title = SkinStrings.getString("setting_FAQ").toUpperCase();
			String url;
			if(AppConfig.faqEnabled){
				url = SkinStrings.getString("homewerks_faq_url");
			}else {
				title = item.mTitle;
				url = SkinStrings.getString("audiocast_about_note_url");
			}
			openWebPage(title, url);
		}else if(item.mCompareTxt.equals("compare network module"))
		{
		}else if(item.mCompareTxt.equals("compare eula"))
		{
			openEula();
		}else if(item.mCompareTxt.equals("product support"))
		{
			openProductSupport();
		}else if(item.mCompareTxt.equals("COMPARE_OPEN_SOURCE_LICENSES"))
		{
			openOpenSourceLicenses();
		}else if(item.mCompareTxt.equals("COMPARE_PRIVACY"))
		{
			openWebPage(item.mTitle, SkinStrings.getString("sansi_privacy_url"));
		}else if(item.mCompareTxt.equals("COMPARE_TERMS_OF_USE"))
		{
			openWebPage(item.mTitle, SkinStrings.getString("sansi_terms_url"));
		}else if(item.mCompareTxt.equals("compare IMPRESSUM") || item.mCompareTxt.equals("compare DECLARATION"))
		{
			// The type extra is 1 for impressum and 2 for declaration.
			startActivity(new Intent(this, ImpressumAndDeclarationInfo.class).putExtra("type", item.mCompareTxt.equals("compare IMPRESSUM") ? 1 : 2));
		}else if(item.mCompareTxt.equals("COMPARE_IPERF"))
		{
			openIperf();
		}
    }
    
    private void openIperf()
    {
    	IperfFragment iperf = new IperfFragment();
		FragmentSwitcher.addFragment(this, R.id.vcontent, iperf, true);
    }
    
    public void refreshTheme()
    {
    	applyTheme();
    }
    
    private void openOpenSourceLicenses(){
    }
    
    private void openLogo()
    {
    	LogoFragment logo = new LogoFragment();
    	FragmentSwitcher.addFragment(this, R.id.vcontent, logo, true);
    	
    }

    private void openEula(){
    	
    }
    
    public void openProductSupport()
    {
    	Intent intent = new Intent();
    	intent.setAction("android.intent.action.VIEW");
    	// A fixed page is opened through ACTION_VIEW; startActivity throws
    	// ActivityNotFoundException if no app can handle the URI.
    	Uri support_uri = Uri.parse("http://vendor.example/productsupport.html");
    	intent.setData(support_uri);
    	startActivity(intent);
    }
    
    private void openFeedback()
    {
    	// Precedence is submitRequestEnabled first, then h5FeedbackEnabled with a connectivity
    	// check, then the native SendDebugLogFragment.
    	if(AppConfig.submitRequestEnabled) {
			SendDebugLogFragment subF = new SendDebugLogFragment();
			FragmentSwitcher.addFragment(this, R.id.vcontent, subF, true);
			return;
		}

		if(AppConfig.h5FeedbackEnabled) {
			// Connectivity is checked only when the screen opens; without it a toast is shown and
			// no fragment is added.
			boolean isInternet = NetworkUtils2.isInternetAvailable();
			if(isInternet) {
				FragSendDebugLogH5 webf = new FragSendDebugLogH5();
				FragmentSwitcher.addFragment(this, R.id.vcontent, webf, true);
			} else {
				String prompt = SkinStrings.getString("setting_Please_make_sure_you_are_connected_to_the_internet");
				WAApplication.instance.showToast(this, true, prompt);
			}

		} else {
			SendDebugLogFragment sendDLogF = new SendDebugLogFragment();
			FragmentSwitcher.addFragment(this, R.id.vcontent, sendDLogF,true);
		}
     	
    }
    
    private void openWebPage(String title, String url)
    {
    	// Every web row goes through FAQFragment, which receives its title and URL before it is
    	// added.
    	FAQFragment webf = new FAQFragment();
    	webf.setTitle(title);
    	webf.setUrl(url);
    	FragmentSwitcher.addFragment(this, R.id.vcontent, webf, true);
    }
    
    private void applyThemeColors() {
    	if (headerView != null) {
			headerView.setBackgroundColor(ThemeColors.colorBackdrop);
		}
		if (titleText != null) {
			titleText.setTextColor(ThemeColors.colorTitle);
		}
		if(containerLayout != null) {
			containerLayout.setBackgroundColor(ThemeColors.colorSubtitle);
		}
		Drawable backDrawable = SkinStrings.wrapDrawable(
				WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
		
		// The back button state list is built from the indicator and track colours, unlike the
		// fragment, which uses title and secondary.
		ColorStateList stateList = SkinStrings.createColorStateList(ThemeColors.colorIndicator, ThemeColors.colorTrack);
		
		if (stateList != null) {
			if (backDrawable != null) {
				backDrawable = SkinStrings.tintDrawable(backDrawable, stateList);
				backButton.setTextColor(stateList);
				backButton.setBackground(backDrawable);
			}
		}
    }
    
    private void applyTheme()
    {
    	applyThemeColors();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key event goes straight to the default FragmentActivity handling, and its result is
		// returned unchanged.
		boolean eventConsumed = super.onKeyDown(keyCode, event);
		return eventConsumed;
	}

}
