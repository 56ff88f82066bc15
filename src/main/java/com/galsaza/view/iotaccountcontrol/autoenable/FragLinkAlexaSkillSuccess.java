/*
 * Shows the page confirming that a skill was linked: a title built from the skill name, an
 * optional device-name hint, and the example phrases of the skill's first talk entry, one quoted
 * phrase per line. setSkillInfo, and setDataInfo when AppConfig.showDeviceNameTip is on, must be
 * called before the view is created, because initViews reads both. The view is inflated once and
 * cached, so later onCreateView calls reuse the content already built. Done opens the
 * congratulations page with the same DataInfo, onMoreAction finishes the activity, and
 * onBackAction pops the fragment back stack.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceProperty;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;

import config.AppConfig;
import config.ThemeColors;

public class FragLinkAlexaSkillSuccess extends FragIOTAccountLoginBase{
    /**
     * Cached so that setup runs only on the first onCreateView.
     */
    private View rootView = null;
    private ImageView skillIcon;
    private TextView titleLabel;
    private TextView phraseLabel;
    private Button doneButton;
    private LPIoTSkillInfo skillInfo;
    private LinearLayout linkLayout;
    /**
     * Read for the device project when the name tip is shown, then handed to the congratulations
     * page.
     */
    DataInfo dataInfo = null;
    
    public void setDataInfo(DataInfo item) {
        this.dataInfo = item;
    }
    public void setSkillInfo(LPIoTSkillInfo skillInfo) {
        this.skillInfo = skillInfo;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run first: setListeners and applyColors use the views it finds.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_alexa_skill_success, null);
            
            initViews();
            setListeners();
            setupContent();
            bindClickListeners(rootView);
        }
        return rootView;
    }
    
    public void initViews() {
        skillIcon = (ImageView)this.rootView.findViewById(R.id.iv_icon);
        titleLabel = (TextView)this.rootView.findViewById(R.id.tv_label1);
        phraseLabel = (TextView)this.rootView.findViewById(R.id.tv_label2);
        doneButton = (Button)this.rootView.findViewById(R.id.btn_link);
        linkLayout = (LinearLayout)this.rootView.findViewById(R.id.tv_layout2);
        // Header: back hidden, side button shown as "Skip" with gray text and no background.
        setBackVisible(this.rootView, false);
        setButtonVisible(this.rootView, true);
        setTitleText(this.rootView, SkinStrings.getString("Link alexa skill"));
        setButtonText(this.rootView, SkinStrings.getString("Skip"));
        ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorSubText, ThemeColors.colorGray);
        setButtonTextColor(this.rootView, csl);
        setButtonBackground(this.rootView, (Drawable) null);
        // For skillName Foo this shows "Foo" in quotes, then a newline, then the looked-up "linked
        // successfully" text.
        titleLabel.setText("\""+skillInfo.skillName+"\""+"\n"+SkinStrings.getString("linked successfully"));
        StringBuffer sb = new StringBuffer();
        if(AppConfig.showDeviceNameTip)
        {
            // Inserts MIRROR when the device project is an Ax model and BATHROOM otherwise.
            String tips = String.format("If your device named as %s, You can say:", DeviceProperty.AxModel.isAxModel(dataInfo.deviceItem.project) ? "MIRROR" : "BATHROOM");
            sb.append(tips);
        }
        // Added even when the hint is off, so the text then begins with two blank lines before the
        // phrases.
        sb.append("\n\n");
        // Only the first talk entry is used. With no entries the label holds just the hint and
        // blank lines.
        if(skillInfo!=null && skillInfo.skillAlexaTalks != null && skillInfo.skillAlexaTalks.size()>0)
        {
            SkillAlexaTalks Talks = skillInfo.skillAlexaTalks.get(0);
            // Phrases are split on ';', so "turn on;turn off" becomes two quoted lines. An empty
            // string splits into one empty element and yields a line holding only two quotes.
            String []ps = Talks.examplePhrases.split(";");
            for(int i = 0; i< ps.length;i++)
            {
                sb.append("\""+ps[i]+"\"");
                sb.append("\n");
            }
        }
        phraseLabel.setText(sb.toString());
        // Only the label is set here; setupContent later restyles this button through applyColors.
        doneButton.setText(SkinStrings.getString("Done"));
    }
    
    public void setListeners() {
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new congratulations fragment is built on every tap, carrying the same
                // DataInfo.
                FragLinkAlexaSkillCongratulations frag = new FragLinkAlexaSkillCongratulations();
                frag.setDataInfo(dataInfo);
                ((AccountLoginActivity)getActivity()).showFragment(frag, true);
            }
        });
    }
    
    /**
     * Runs after setListeners and only themes the page and loads the icon.
     */
    public void setupContent() {  
        loadSkillIcon();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Passing false makes the link layout visible on every resume.
        this.setLinkLayoutVisible(false);
    }
    
    // true hides the layout, false shows it
    private void setLinkLayoutVisible(boolean isShow) {
        // Skips the call until initViews has found the layout.
        if (linkLayout == null) return;
        
        if (isShow) {
            linkLayout.setVisibility(View.GONE);
        } else {
            linkLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void loadSkillIcon() {
        // The base theme is applied first, so the label and button colors set in applyColors come
        // after it.
        applyTheme(rootView);
        applyColors();
        
        if ((skillIcon != null)) {
            // The icon is looked up by name and tinted with colorTint. If the lookup returns null,
            // the layout's own image stays.
            Drawable iconDrawable = SkinStrings.getTintedDrawable("deviceaddflow_alternateaddsucess_001_2", ThemeColors.colorTint);
            if (iconDrawable != null) skillIcon.setImageDrawable(iconDrawable);
        }
    }
    
    @Override
    public void onMoreAction() {
        super.onMoreAction();
        // When the fragment is detached there is no activity, and nothing happens.
        if(getActivity() != null)
            getActivity().finish();
    }
    @Override
    public void onBackAction() {
        super.onBackAction();
        // Pops the top entry, returning to the previous page of the flow.
        if(getActivity() != null)
            getActivity().getSupportFragmentManager().popBackStack();
    }
    private void applyColors() {
        // Null checks let this run even if a view was not found.
        if ((titleLabel != null)) titleLabel.setTextColor(ThemeColors.colorBlack);
        if ((phraseLabel != null)) phraseLabel.setTextColor(ThemeColors.colorBlack);
        
        // Apply background color to the button
        Drawable bgDrawable = SkinStrings.tintDrawable(
            SkinStrings.getDrawableByName("btn_background"), 
            SkinStrings.createColorStateList(
                ThemeColors.colorActive, 
                ThemeColors.colorSelected));
                
        // Text color and background change together, only when the drawable was found; otherwise
        // the button keeps its layout styling.
        if ((doneButton != null) && (bgDrawable != null)) {
            doneButton.setTextColor(ThemeColors.colorSurface);
            doneButton.setBackground(bgDrawable);
        }
    }
}
