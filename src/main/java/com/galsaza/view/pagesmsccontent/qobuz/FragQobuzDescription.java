/*
 * Shows a read-only description page for one album release: its title, artist, a hi-res badge
 * area, a bit-depth and sampling-rate line, the release date with record label, the genre and an
 * optional digital-booklet link. A caller must hand in the release item through setReleaseItem
 * before the view is first created, because initViews reads it with no null check; the album info
 * is optional. The view tree is built once and cached in rootView. The back button pops the
 * fragment stack, and the booklet label opens the booklet URL through a view intent.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailAlbumInfoItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.TimeUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;

import java.util.Observable;

public class FragQobuzDescription extends FragQobuzBase{
	private Resources resources;
	private Handler handler = new Handler();
	private TextView titleView = null;
	private Button backButton = null;
	private Button moreButton = null;
	
	private RelativeLayout labelLayout = null;
	private TextView label1 = null;
	private TextView label2 = null;
	private TextView label3 = null;
	private TextView label4 = null;
	private TextView label5 = null;
	private TextView label6 = null;
	private TextView label7 = null;
	
    private QobuzNewReleasesItem releaseItem = null;
    private NewReleaseDetailAlbumInfoItem albumInfo = null;
    
    /**
     * Optional. When it is null, initViews hides the booklet link and the link's click handler
     * returns early. It is read only when the view is first built.
     */
    public void setAlbumInfo(NewReleaseDetailAlbumInfoItem aInfo)
    {
    	albumInfo = aInfo;
    }
    
    /**
     * Required before onCreateView. initViews dereferences this item directly, so a null here
     * fails on the first view creation.
     */
    public void setReleaseItem(QobuzNewReleasesItem rItem)
    {
    	releaseItem = rItem;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	// The inflated tree is kept across calls, so initViews runs only once. Setting new items
    	// after that does not refresh the labels.
    	if(rootView == null) {
    		rootView = inflater.inflate(R.layout.frag_qobuz_description, null); 
    		initViews(); 
    		bindListeners(); 
    		applySkin(); 
    	}
		
    	return rootView;
    }
 
    @Override 
    public void onResume()
    {
    	super.onResume(); 
    }    
    
    /**
	 * UI绑定成员变量
	 */
    @Override
	public void initViews()
	{
    	resources = WAApplication.instance.getResources();
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		backButton = (Button)rootView.findViewById(R.id.vback);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		label1 = (TextView)rootView.findViewById(R.id.vlabel1);
		label2 = (TextView)rootView.findViewById(R.id.vlabel2);
		label3 = (TextView)rootView.findViewById(R.id.vlabel3);
		label4 = (TextView)rootView.findViewById(R.id.vlabel4);
		label5 = (TextView)rootView.findViewById(R.id.vlabel5);
		label6 = (TextView)rootView.findViewById(R.id.vlabel6);
		label7 = (TextView)rootView.findViewById(R.id.vlabel7);
		labelLayout = (RelativeLayout)rootView.findViewById(R.id.vlabellayout);
		label3.setText(SkinStrings.getString("HI-RES"));
		 
		
		String title = releaseItem.title;
		titleView.setText(title.toUpperCase());
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		label7.setText(SkinStrings.getString("qobuz_See_digital_booklet"));
		// A missing album info is mapped to an empty string, so the booklet link is hidden both
		// when there is no album info and when its URL is empty.
		if (StringUtils.isEmpty(albumInfo == null ? "":albumInfo.goodies_original_url))
		{
			label7.setVisibility(View.GONE);
		}else {
			label7.setVisibility(View.VISIBLE);
		}
		
		label1.setText(releaseItem.title);
		label2.setText(releaseItem.artist_name);
		String channel = SkinStrings.getString("qobuz_Stereo");
		
		// Example: a depth of 24 and a rate of 96 give "24 bits / 96 kHz - " followed by the
		// skin's stereo text. The channel part is always the stereo string.
		String infoText = releaseItem.maximum_bit_depth +" bits / " +releaseItem.maximum_sampling_rate+" kHz - " + channel;
		label4.setText(infoText);
		
		boolean hiRes = releaseItem.hires;
		// The layout holding the hi-res badge is shown only for hi-res releases and is removed
		// from layout otherwise.
		if (hiRes) {
			labelLayout.setVisibility(View.VISIBLE);
		}else {
			labelLayout.setVisibility(View.GONE);
		}
		
		
		
		String string = SkinStrings.getString("qobuz_Released");

        String date = TimeUtils.formatDate(releaseItem.released_at, resources);
        String labelName = releaseItem.label_name == null ? "" : releaseItem.label_name;
        infoText = string + " "+ date +"\nat "+labelName;
        label5.setText(infoText);
        // The span starts at the first match of the label name anywhere in the text and runs to
        // the end. With label "Acme" it covers "Acme". If the same text also appears earlier, in
        // the date or the prefix, the span starts there instead.
        int start = label5.getText().toString().indexOf(labelName);
        int end = label5.getText().toString().length();
        SpannableString ss = new SpannableString(label5.getText().toString());
        // Clicking does nothing; the span only recolours the label name dark gray and removes the
        // default link underline.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(resources.getColor(R.color.dark_gray));       //设置字体颜色
                ds.setUnderlineText(false);      //设置没有下划线
            }
        };
        // An empty label name would make indexOf return 0 and colour the whole text, so the span
        // is applied only when a name exists.
        if (!StringUtils.isEmpty(labelName)) {
            ss.setSpan(cs,start,end , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		label5.setText(ss);
        
		label6.setText(releaseItem.genre_name);
		
		moreButton.setVisibility(View.INVISIBLE);
		 
		initPageView(rootView);
	}
    
    /**
     * 绑定事件
     */
	@Override
	public void bindListeners()
	{
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click can arrive after the fragment has been detached, when there is no
				// activity to pop the stack on.
				if(getActivity() != null) {
					if (AppConfig.useCustomLoadingDialog) {
						onRefreshData();
					}
					FragmentSwitcher.popBackStack(getActivity());
				}
			}
		});
		
		label7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link is shown only when the URL is non-empty, so a null album info is the
				// only case checked here.
				if (albumInfo == null) {
					return;
				}
				Uri uri = Uri.parse(albumInfo.goodies_original_url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	
	
	@Override
    public void update(Observable observable, Object data0)
	{     
		super.update(observable, data0);	
	}

	public void applySkin() {
	}
 
 
 
}
