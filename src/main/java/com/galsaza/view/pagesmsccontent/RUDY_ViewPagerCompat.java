package com.galsaza.view.pagesmsccontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;

import java.util.List;

import config.AppConfig;

/**
 * ViewPager that can be kept from moving its current item while it is
 * controlled from a view.
 */
public class RUDY_ViewPagerCompat extends ViewPager {
	private boolean mViewTouchMode = false;

	/**
	 * Static, so it gates swiping for every instance at once. While it is false, touches are
	 * neither intercepted nor handled.
	 */
	public static boolean bScrollLeftRight;
	
	/**
	 * The isFakeDragging checks keep a fake drag from being started twice or ended when none is
	 * running.
	 */
	public void setViewTouchMode(boolean enabled) {
		if (enabled && !isFakeDragging())
			beginFakeDrag();
		else if (!enabled && isFakeDragging())
			endFakeDrag();
		mViewTouchMode = enabled;
	}
	
	public RUDY_ViewPagerCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Interception is refused by, in order: this flag, muzo mode, no current device, canMove,
		// and view touch mode.
		if( !RUDY_ViewPagerCompat.bScrollLeftRight)
		{
			return false;
		}
		
		if ( AppConfig.muzoMode )
			return false;
		
		if( WAApplication.instance.currentDevice == null )
		{
			return false;
		}

		if( !canMove() )
		{
			return false;
		}
		
        if (mViewTouchMode) {
            // We don't want the pager to intercept touch events if we're
            // being controlled from the view.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

	
    @Override
	public boolean onTouchEvent(MotionEvent e)
    {
    	if( !RUDY_ViewPagerCompat.bScrollLeftRight)
    	{
    		return false;
    	}
		
		// Unlike interception, this does not check muzo mode. Exceptions from the base handler are
		// reported as unhandled.
		if( WAApplication.instance.currentDevice == null )
		{
			return false;
		}

		if( !canMove() )
		{
			return false;
		}
    	
        try {
            return super.onTouchEvent(e);
        } catch (Exception ex) {
            return false;
        }
    }
    
    
    @Override
    public boolean arrowScroll (int direction){
        if (mViewTouchMode) {
            // We don't want the pager to handle arrow scrolling when it's
            // supposed to be controlled from the view.
            return false;
        }

        // Only left and right focus moves reach the base class.
        switch (direction) {
            case FOCUS_LEFT:
            case FOCUS_RIGHT:
                break;
            default:
                // Ignore any other kind of scrolling.
                return false;
        }

        return super.arrowScroll(direction);
    }
    
    /**
     * Returns false only when there is exactly one master device and it is building a backup or
     * still loading.
     */
    private boolean canMove()
	{
		List<DeviceItem> listMaster = UpnpDeviceManager.getInstance().getMasterDevices();
		if( listMaster.size() == 1 )
		{
			DeviceItem item = listMaster.get(0);
			if( item.devStatus.isBuildBackup() || item.needLoading )
			{
				return false; 
			}
		}
		return true;
	}
}
