/*
 * Hosts a light-control page whose layout is act_light_ctrl. It registers itself with AppManager
 * in onCreate, so FragLightLumisound's back button can close it through finishActivity with this
 * class. The init hooks called in onCreate are empty here.
 */
package com.galsaza.view.pagesmsccontent.lightctrl;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.app.AppManager;

public class LightCtrlActivity extends FragmentActivity
{
    FragLightControllerBase fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_light_ctrl);
        AppManager.getInstance().addActivity(this);

        initViews();
        initData();
        initListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    public void initViews()
    {

    }

    public void initData()
    {

    }

    public void initListeners()
    {

    }

}
