/*
 * Draws a row of vertically centered bars whose heights climb and fall in a zigzag, redrawn on a
 * timer while the animation runs. startAnim resets the start height and schedules postInvalidate
 * every refreshInterval ms. onDraw paints only while bStartAnim is set, and stopAnim clears it and
 * cancels the timer. preHeight carries over between frames, so the wave shifts on each redraw.
 */
package com.galsaza.view.pageintercomview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

import java.util.Timer;
import java.util.TimerTask;

public class MyVoiceAnimView extends View {
	private int lineColor =  WAApplication.instance.getResources().getColor(R.color.blue);   //设置画笔颜色
	private Timer animTimer = null;
	
	private boolean bStartAnim = false;
	
	private int spaceWidth = 15;     //设置间隔宽度
	private int lineWidth = 15;  //设置线宽
	
	private final int ABS_HEIGHT = 70;      //设置基本高度
	private int LINE_COUNT = 5;             //线数
	private final int WU_CHA = 10;
	
	private int preHeight = 0;
	private int refreshInterval = 280;
	
	private boolean normal = true;
	
	public MyVoiceAnimView(Context context) {
		super(context);
	}
	
	public MyVoiceAnimView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * This constructor, also reached from the two-argument one, reads the styled attributes. The
	 * one-argument constructor keeps the field defaults: blue, width 15, 5 lines, 280 ms.
	 */
	public MyVoiceAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Attributes are read by their position in the styleable array; any attribute left unset
		// keeps the same default as the field initializers.
		TypedArray mobj = context.obtainStyledAttributes(attrs, R.styleable.MyVoiceAnimView, defStyle, 0);
		lineColor = mobj.getColor(0, WAApplication.instance.getResources().getColor(R.color.blue));
		lineWidth = mobj.getInteger(3, 15);
		LINE_COUNT = mobj.getInteger(1, 5);
		refreshInterval = mobj.getInt(2, 280);
		
		mobj.recycle();
	}
	
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int myHeight = getHeight();
		// The bar count comes from the width: 300 px with width 15 and gap 15 gives 10 bars.
		int runNum = getWidth()/(lineWidth + spaceWidth);
		int absHeight = myHeight - ABS_HEIGHT;
		// absHeight is the height minus 70, so the step is 70/(LINE_COUNT-1), which is 17 px with
		// 5 lines.
		int heightUnit =  (myHeight - absHeight)/(LINE_COUNT-1);
		
		int startXd = 0;
		if (bStartAnim) {
			Paint mpain = new Paint();
			mpain.setColor(lineColor); 
			for (int i=0; i<runNum; i++) {
				// 循环画线条
				float startX = startXd;
				float stopX = startXd + lineWidth;
				
				// With height 100 and step 17, the bars run 30, 47, 64, 81, 98. At 115 the height
				// drops to 83 and shrinks by 17 per bar until it falls below 30, then restarts at
				// 47 and grows again.
				if (preHeight > myHeight) {
					preHeight = myHeight - heightUnit;
					normal = false;
				}
				
				if (preHeight < absHeight || preHeight + WU_CHA < absHeight) {
					preHeight = absHeight + heightUnit;
					normal = true; 
				}
				
				float startY = 0;
				float stopY = 0;
				
				if (normal) {
					startY = (myHeight - preHeight)/2;	
					stopY = startY + preHeight;
					preHeight = preHeight + heightUnit;
				} else {
					startY = (myHeight - preHeight)/2;	
					stopY = startY + preHeight;
					preHeight = preHeight - heightUnit;
				}
				
				startXd = startXd + lineWidth + spaceWidth;
				
				canvas.drawRect(startX, startY, stopX, stopY, mpain);
			}
		}
	}
	
	public void startAnim() {
		bStartAnim = true;
		// Before layout, getHeight() is 0 and this start value is negative; onDraw's lower-bound
		// check raises it on the first bar.
		preHeight = getHeight() - ABS_HEIGHT;
		
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
		animTimer = new Timer();
		animTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the redraw is requested with
				// postInvalidate.
				postInvalidate();
			}
		}, 0, refreshInterval);
	}
	
	public void stopAnim() {
		bStartAnim = false;
		
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
	}
}
