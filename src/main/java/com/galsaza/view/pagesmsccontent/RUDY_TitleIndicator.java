/*
 * Horizontal tab strip kept in step with a ViewPager. init inflates one child per TabInfo and
 * gives it the id TAB_ID_BASE plus its position, so a click turns the id back into a position.
 * setCurrentTab is the one path that changes selection: it moves selected state and text size from
 * old to new child and moves the pager. The pager's owner reports scroll offsets through
 * onScrolled and page changes through onSwitched, and onDraw turns them into a filled bar under
 * the tabs that slides with the scroll. AppConfig.muzoMode switches layouts, tip icon handling and
 * a double-tap action.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galsaza.AudioCast.R;
import com.galsaza.model.menuslide.MenuSlideManager;

import java.util.List;

import config.AppConfig;

public class RUDY_TitleIndicator extends LinearLayout implements View.OnClickListener,
														 View.OnFocusChangeListener {
	private static final String TAG = "TitleFlowIndicator";
	private boolean DEBUG = false;
	private static final float FOOTER_LINE_HEIGHT = 4.0f;
	private static final int FOOTER_COLOR = 0xFFFFC445;
	private static final float FOOTER_TRIANGLE_HEIGHT = 10f;
	private int mCurrentScroll = 0;
	private int mPerItemWidth;
	private Path mPath = new Path();
	private Paint mPaintFooterLine;
	private Paint mPaintFooterTriangle;
	private LayoutInflater mInflater;
	private int mSelectedTab = 0;
	/**
	 * In muzoMode, counts consecutive taps on the same tab; it resets to 1 once it reaches 2.
	 */
	public int mMenuSelectedCount = 1;
	/**
	 * Starts at 1, so with the count at 1 a first tap on tab 1 already counts as a second tap,
	 * which then matches no action.
	 */
	private int mLastSelectIndex = 1;
	private final int TAB_ID_BASE = 0xffff00;

	// text scale when not selected
	private float mTextSizeNormal;
	// text scale when selected
	private float mTextSizeSelected;
	// footer line height
	private float mFooterLineHeight;
	// footer triangle height
	private float mFooterTriangleHeight;

	private Context mContext;
	private ViewPager mViewPager;
	private List<RUDY_IndicatorFragmentActivity.TabInfo> mTabs;
	private boolean mChangeOnClick = true;
	private int mCurrID = 0;
	private int mTotal = 0;
	
	 private String getTitle(int position) {
		 // Fallback label when the list is missing or shorter than position, e.g. "title 3".
		 String res = "title " + position;
		 if(mTabs != null && mTabs.size() > position) {
			 res = mTabs.get(position).getLabel();
		 }
		 return res;
	 }
	 
	 private int getIcon(int position) {
		 // Zero means no icon; add only sets a drawable when the id is positive.
		 int res = 0;
		 if(mTabs != null && mTabs.size() > position) {
			 res = mTabs.get(position).getIconRes();
		 }
		 return res;
	 }

	private boolean hasTips(int index) {
		 return mTabs != null && mTabs.size() > index && mTabs.get(index).hasTips;
	 }
	
	public void onScrolled(int xOffset) {
		// Raw pager scroll in pixels; onDraw divides it by the tab count to move the bar.
		mCurrentScroll = xOffset;
		invalidate();
	}
	
	public synchronized void onSwitched(int position) {
		// Skipping an already selected position avoids moving the pager again while it is settling
		// on that page.
		if( this.mSelectedTab == position ) return;
		setCurrentTab(position);		
		invalidate();
	}
	
	public void init(int startPosition, List<RUDY_IndicatorFragmentActivity.TabInfo> list, ViewPager viewpager) {
		// clear all items
		removeAllViews();
		// Resetting the counter makes the child ids match their positions again after
		// removeAllViews.
		mCurrID = 0;

		mViewPager = viewpager;
		mTabs = list;
		// The list must be non-null; an empty list leaves no tabs, and setCurrentTab then ignores
		// any start position.
		mTotal = mTabs.size();
		for(int index = 0; index < mTotal; index++) 
			add(index, getTitle(index), getIcon(index), hasTips(index));
		
		setCurrentTab(startPosition);
		// re-draw
		invalidate();		
	}

	public void updateChildTips(int index, boolean bhas) {
		// index must name an existing child; the tips view is looked up without a null check.
		View v = getChildAt(index);
		ImageView tips = (ImageView) v.findViewById(R.id.tab_title_tips);
		if (bhas)
			tips.setVisibility(View.VISIBLE);
		else
			tips.setVisibility(View.GONE);
	}
	
	protected void add(int index, String text, int resourceId, boolean hastips) {
		// inflate layout
		View v = null;
		// muzoMode uses one layout for every tab; otherwise the first two tabs use one layout and
		// later tabs another.
		if (AppConfig.muzoMode)
			v = mInflater.inflate(R.layout.title_flow_indicator_muzo2, this, false);
		else if (index < 2)
			v = mInflater.inflate(R.layout.title_flow_indicator, this, false);
		else
			v = mInflater.inflate(R.layout.title_flow_indicator_v2, this, false);

		TextView title = (TextView)v.findViewById(R.id.tab_title);
		ImageView tips = (ImageView) v.findViewById(R.id.tab_title_tips);

		if (mTextSizeNormal > 0) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeNormal);
		}
		title.setText(text);
		if (AppConfig.muzoMode) {
			// In muzoMode the icon becomes the background of the always-visible tips image instead
			// of a drawable above the text.
			tips.setVisibility(View.VISIBLE);
			tips.setBackgroundResource(resourceId);
		} else {
			if (resourceId > 0) {
				title.setCompoundDrawablesWithIntrinsicBounds(0, resourceId, 0, 0);
			}
			if (hastips)
				tips.setVisibility(View.VISIBLE);
			else
				tips.setVisibility(View.GONE);
		}
		// bind auto id
		v.setId(TAB_ID_BASE+(mCurrID++));
		v.setOnClickListener(this);
		// ly-vertical-gravity
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
		// Inflating with this as parent but not attaching yields LinearLayout params, so the cast
		// holds and the gravity is kept when addView attaches it.
		lp.gravity = Gravity.CENTER_VERTICAL;
		
		addView(v);
	}
	
	public void setDisplayedPage(int position) {
		// Only records the index: no child changes state and the pager is not moved.
		this.mSelectedTab = position;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float offset;
		if (mTotal != 0) {
			// Example: width 800, 4 tabs, margin 0, tab 1 selected, scroll 1000: each slot is 200,
			// currentPadding is 800, offset (1000 - 800) / 4 = 50 in integer division, so the bar
			// spans 250 to 450.
			mPerItemWidth = getWidth() / mTotal;
			// m is pagemargin
			int m = mViewPager.getPageMargin();
			int currentPadding = mSelectedTab * (getWidth() + m);
			offset = (mCurrentScroll - currentPadding) / mTotal;
		} else {
			mPerItemWidth = getWidth();
			offset = mCurrentScroll;
		}

		mPath.rewind();
		// left-->0
		float left = 0f + mSelectedTab * mPerItemWidth + offset;
		// right-->0
		float right = (mSelectedTab + 1) * mPerItemWidth - 0f + offset;
		// The bar fills the band from the triangle height above the footer line down to the line,
		// shifted one pixel down.
		float top = getHeight() - mFooterLineHeight - mFooterTriangleHeight;
		float bottom = getHeight() - mFooterLineHeight;

		mPath.moveTo(left, top+1);
		mPath.lineTo(right, top+1);
		mPath.lineTo(right, bottom+1);
		mPath.lineTo(left, bottom+1);
		mPath.close();
		canvas.drawPath(mPath, mPaintFooterTriangle);
	}
	
	public RUDY_TitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setOnFocusChangeListener(this);

		mContext = context;
		
		TypedArray a;
        a = mContext.obtainStyledAttributes(attrs, R.styleable.RUDY_TitleIndicator);
        // Styleable entries are read by index: 1 color, 2 line height, 3 triangle height, 4 normal
        // text size, 5 selected text size, which defaults to the normal size.
        int color = a.getColor(1, FOOTER_COLOR);
        mTextSizeNormal = a.getDimension(4, 0);
        mTextSizeSelected = a.getDimension(5, mTextSizeNormal);
        mFooterLineHeight = a.getDimension(2, FOOTER_LINE_HEIGHT);
        mFooterTriangleHeight = a.getDimension(3, FOOTER_TRIANGLE_HEIGHT);

        initDraw(mFooterLineHeight,
        		color);
        
        a.recycle();
	}

	public RUDY_TitleIndicator(Context context) {
		super(context);
		mContext = context;

		initDraw(FOOTER_LINE_HEIGHT,
				FOOTER_COLOR);
	}
	
	private void initDraw(float footerLineHeight, int footerColor) {

		mPaintFooterLine = new Paint();
		mPaintFooterLine.setStyle(Style.FILL_AND_STROKE);
		mPaintFooterLine.setStrokeWidth(footerLineHeight);
		mPaintFooterLine.setColor(footerColor);

		mPaintFooterTriangle = new Paint();
		mPaintFooterTriangle.setStyle(Style.FILL_AND_STROKE);
		mPaintFooterTriangle.setColor(footerColor);

		// The inflater is created here, so add works only after one of the constructors ran
		// initDraw.
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setChangeOnClick(boolean change) {
		mChangeOnClick = change;
	}
	
	public boolean getChangeOnClick() {
		return mChangeOnClick;
	}
	
	@Override
	public void onClick(View v) {
		if ( AppConfig.muzoMode )
		{
			// In muzoMode, taps are ignored unless the activity's sFirstRun flag is set.
			if( !RUDY_IndicatorFragmentActivity.sFirstRun)
			{
				return;
			}
		}
		// the id of each tab view is assigned automatically from mCurrID,
		// so (v.getId() - TAB_ID_BASE) gives the position of the clicked item
		int index = v.getId() - TAB_ID_BASE;
		if (AppConfig.muzoMode) {
			// Example: last index 0, tap 0 raises the count to 2 and triggers the action below;
			// tap 2 resets it to 1 and remembers 2.
			if (index == mLastSelectIndex) {
				mMenuSelectedCount++;
			} else {
				mMenuSelectedCount = 1;
				mLastSelectIndex = index;
			}
		}

		// Selection changes before the double-tap check, so the pager already shows the tapped
		// page when the action runs.
		setCurrentTab(index);

		if (AppConfig.muzoMode && mMenuSelectedCount == 2) {

			mMenuSelectedCount = 1;
			// Only position 0 has a double-tap action: local music is refreshed and the activity's
			// back stack cleared through its static instance.
			switch (index) {
				case 0:
					FragMenuContentLT.sMenuSelectable = true;
					MenuSlideManager.getInstance().refreshLocalMusic();
					MusicContentPagersActivity.sInstance.clearBackStack();
					break;
				default:
					break;
			}
		}
	}

	public int getTabCount() {
		return this.getChildCount();
	}
	
	/**
	 * first set the current page, and then, hook up with the view page by 
	 * mViewPager.setCurrentItem(current)
	 * 
	 * if current index is more than count, it will be ignored.
	 * 
	 * @param current
	 */
	public synchronized void setCurrentTab(int current) {
		// Out-of-range positions are ignored, so the caller cannot select a missing tab.
		if (current < 0 || current >= this.getTabCount())
			return;

		View old = this.getChildAt(mSelectedTab);
		if (old != null) {
			old.setSelected(false);
			setTabTextSize(old, false);
		}

		this.mSelectedTab = current;

		View vnew = this.getChildAt(mSelectedTab);
		vnew.setSelected(true);
		setTabTextSize(vnew, true);

		if (AppConfig.muzoMode)
		{
			ImageView tips = (ImageView) vnew.findViewById(R.id.tab_title_tips);
			tips.setVisibility(View.VISIBLE);

			// muzoMode jumps to the page without smooth scrolling and then updates which tip image
			// is enabled.
			mViewPager.setCurrentItem(mSelectedTab, false);
			setCurrBtnClick();
		} else {
			ImageView tips = (ImageView) vnew.findViewById(R.id.tab_title_tips);
			// Outside muzoMode the selected tab hides its tip and setCurrentItem moves the pager.
			tips.setVisibility(View.GONE);
			mViewPager.setCurrentItem(mSelectedTab);
		}
		this.invalidate();
	}
	
	public void setCurrBtnClick()
	{
		// Disables the tip image of the first four tabs, where present, then enables only the
		// selected tab's one.
		View home = getChildAt(0);
		if( home != null )
		{
			ImageView tips = (ImageView) home.findViewById(R.id.tab_title_tips);
			tips.setEnabled(false);	
		}
		View spotify = getChildAt(1);
		if( spotify != null )
		{
			ImageView imgspotify = (ImageView) spotify.findViewById(R.id.tab_title_tips);
			imgspotify.setEnabled(false);	
		}
		View tuneIn = getChildAt(2);
		if( tuneIn != null )
		{
			ImageView imgTuneIn = (ImageView) tuneIn.findViewById(R.id.tab_title_tips);
			imgTuneIn.setEnabled(false);	
		}
		View amazon = getChildAt(3);
		if( amazon != null )
		{
			ImageView imgamazon = (ImageView) amazon.findViewById(R.id.tab_title_tips);
			imgamazon.setEnabled(false);	
		}
		View current = getChildAt(mSelectedTab);
		if( current != null )
		{
			ImageView img = (ImageView) current.findViewById(R.id.tab_title_tips);
			img.setEnabled(true);	
		}
	}
	private void setTabTextSize(View foo, boolean selected) {
		TextView bar = (TextView)foo.findViewById(R.id.tab_title);
		bar.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected? mTextSizeSelected: mTextSizeNormal);
	}

	/**
	 * hack : 
	 * -----------------------------------------------
	 * this class can possibly gain focus when user 
	 * click-navigate through viewpager's children,
	 * when clicked, i need to set viewpager's current 
	 * item to the particular.
	 * 
	 * if some other child obtain focus, for instance, 
	 * installed app -> play item, then swtich to local mediastrage,
	 * and i would like to restore the focus to current one.
	 * 
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == this && hasFocus && getTabCount() > 0)
		{
			// When the strip itself gains focus, focus moves on to the selected tab; when v is one
			// of the tabs, that tab is selected instead.
			this.getChildAt(mSelectedTab).requestFocus();
		}
		else if (hasFocus)
		{
			int childCount = getTabCount();
			for (int i=0; i<childCount; i++)
			{
				if (getChildAt(i) == v)
				{
					setCurrentTab(i);
					break;
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Before any scroll is reported, this derives the scroll of the selected page so onDraw
		// places the bar under it; e.g. tab 2, width 800, margin 20 gives 1640, and the offset
		// becomes 0.
		if (mCurrentScroll == 0 && mSelectedTab != 0) {
			// m is pagemargin
			int m = mViewPager.getPageMargin();
			mCurrentScroll = mSelectedTab * (getWidth() + m);
		}
	}
}
