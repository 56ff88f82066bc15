/*
 * Starts Splash2Activity from onCreate and finishes itself in onResume, so it only hands off to
 * the second splash screen.
 */
package com.galsaza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galsaza.action.log.LogHelper;

/**
 * Splash page 1
 */
public class SplashActivity extends Activity  {
    
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent spl2 = new Intent(getApplicationContext(), Splash2Activity.class);
		startActivity(spl2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogHelper.AppLogger.debug("MUZO-UI", "SplashActivity onResume");
		// Runs on every resume, so this activity never stays behind the second splash in the back
		// stack.
		finish();
		return;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogHelper.AppLogger.debug("MUZO-UI", "SplashActivity onDestroy");
	}

	
}
