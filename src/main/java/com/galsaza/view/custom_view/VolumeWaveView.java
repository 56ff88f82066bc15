/*
 * Draws a horizontally centered filled bar whose width follows either a volume percentage or a
 * timer-driven animation, with each edge softened by half of a bitmap stretched over an 80-pixel
 * strip. setVolume switches to volume mode; updateAnim starts a Timer that steps perIndex out to
 * PointCount-1 and back, counting each return to zero, and stopAnim ends it after TotalAnimCount
 * cycles. The timer runs off the UI thread and shares perIndex, bAnim and the flags with onDraw,
 * so it requests redraws through postInvalidate.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeWaveView extends View{

	Paint mPaintV = new Paint();
	Paint mPaintF = new Paint();
	int mPaintColor = 0x00000000;
	
	int mVolume = 0;
	
	
	boolean bAnim = false;
	
	
	Timer mTimer = null;
	int mRefreshTime = 30;
	int deltWidth = 0;
	final static int PointCount = 11;
	int perIndex;
	int leftV;
	int rightV;
	boolean bBack = false;
	boolean bStop = false;
	
	int mAnimCount = 0;
	int TotalAnimCount = 3;
	
	boolean bSendVolume = false; //是否是音量大小焦点，默认是固定间隔动画
	
	public VolumeWaveView(Context context) {
		super(context);
	}

	public VolumeWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VolumeWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public void setVolume(int nVolume){
		mVolume = nVolume;
		bSendVolume = true;
		
		invalidate();
	}
	
	public void setPaintColor(int nColor){
		mPaintColor = nColor;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mPaintV.setColor(mPaintColor);
		mPaintV.setAlpha(0xFF);
		mPaintV.setTypeface(Typeface.DEFAULT);
		mPaintV.setAntiAlias(true);
		
		int nWidth = getWidth();
		int nHeight = getHeight();
		
		if (bAnim) {
			// The bar width is perIndex steps of deltWidth; on a 500-pixel view deltWidth is 50,
			// so perIndex 4 gives 200 pixels from 150 to 350.
			leftV = (nWidth - perIndex*deltWidth)/2;
			rightV = leftV+ perIndex*deltWidth;
			
			canvas.drawRect(leftV, 0, rightV, nHeight, mPaintV);
			drawMohu(canvas, leftV, rightV);
		}else {
			if (bSendVolume) {
				// mVolume is read as a percent of the view width; 40 on a 500-pixel view gives a
				// 200-pixel bar from 150 to 350.
				int left = (nWidth - ((mVolume*nWidth)/100))/2;
				int right = left+ ((mVolume*nWidth)/100);
				
				canvas.drawRect(left, 0, right, nHeight, mPaintV);
				drawMohu(canvas, left, right);
			}else {
				canvas.drawRect(0, 0, 0, 0, mPaintV);
			}
		}
		
		
	}
	
	Bitmap mBitmap;
	private void drawMohu(Canvas canvas, int left, int right){
		int nWidth = getWidth();
		int nHeight = getHeight();
		int mid = (nWidth)/2;
		// A zero-width bar centered on the midpoint gets no edge strips.
		if (left == mid && right == mid) {
			return;
		}
		
		// The bitmap is loaded once and reused on later draws.
		if (mBitmap == null) {
			mBitmap = ((BitmapDrawable)(WAApplication.instance.getResources().getDrawable(R.drawable.jam_i_alexa))).getBitmap();
		}
		
		Rect rectSrcL = new Rect(0, 0, mBitmap.getWidth()/2, mBitmap.getHeight());
		Rect rectDesL = new Rect(left-80,0,left,nHeight);
		
		Rect rectSrcR = new Rect(mBitmap.getWidth()/2, 0, mBitmap.getWidth(), mBitmap.getHeight());
		Rect rectDesR = new Rect(right,0,right+80,nHeight);
		
		canvas.drawBitmap(mBitmap, rectSrcL, rectDesL, mPaintV);
		canvas.drawBitmap(mBitmap, rectSrcR, rectDesR, mPaintV);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}
	
	public void updateAnim(boolean bStopOperate){
		bAnim = true;
		bSendVolume = false;
		bStop = bStopOperate;
		
		// Cancelling the previous timer keeps only one task stepping perIndex.
		if (mTimer!=null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		deltWidth = getWidth()/(PointCount-1);
		mAnimCount = 0;
		// Stop mode keeps the current perIndex and shrinks it once to zero; otherwise three full
		// grow-and-shrink cycles start from zero.
		if (bStop) {
			TotalAnimCount = 1;
		}else {
			TotalAnimCount = 3;
			bBack = false;
			perIndex = 0;
		}
		
		
		
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				postInvalidate();
				
				if (bStop) {
					perIndex--;
				}else {
					if (bBack) {
						perIndex--;
					}else {
						perIndex++;
					}
				}
				
				// Clamps at the last step and reverses; reaching zero counts one completed cycle.
				if (perIndex >= PointCount) {
					perIndex = PointCount-1;
					bBack = true;
				}else if (perIndex <= 0){
					perIndex = 0;
					mAnimCount++;
					bBack = false;
				}
				
				if (mAnimCount >= TotalAnimCount) {
					 stopAnim();
				}
				
			}
		},0, mRefreshTime);
	}
	
	private void stopAnim(){
		bAnim = false;
		bSendVolume = false;
		if (mTimer!=null) {
			mTimer.cancel();
			mTimer = null;
		}
		postInvalidate();
	}

	
}
